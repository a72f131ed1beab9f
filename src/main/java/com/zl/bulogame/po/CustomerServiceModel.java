/*
 * Read-only record of one customer-service user. parse builds a list from a JSON array, copying
 * uid, nickname, gender and face from each element.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商城客服，点击后与其私信。
 */
public class CustomerServiceModel {

	private int uid;

	private String nickname;

	private int gender;

	private String face;

	public int getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public int getGender() {
		return gender;
	}

	public String getFace() {
		return face;
	}

	public static List<CustomerServiceModel> parse(JSONArray array) throws JSONException {
		List<CustomerServiceModel> list = new ArrayList<CustomerServiceModel>();
		// A null array returns an empty list; any missing key throws JSONException and nothing is
		// returned.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CustomerServiceModel model = new CustomerServiceModel();
			model.uid = object.getInt("uid");
			model.nickname = object.getString("nickname");
			// gender is kept as the raw integer from the server; no mapping is done here.
			model.gender = object.getInt("gender");
			model.face = object.getString("face");
			list.add(model);
		}
		return list;
	}
}
