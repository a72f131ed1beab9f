/*
 * Parses the pay-method array into type and name pairs: a null array gives an empty list, and a
 * missing key throws JSONException.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单确认页可选的一种支付方式。
 */
public class PayInfo {

	private int type;

	private String name;

	public static List<PayInfo> parse(JSONArray array) throws JSONException {
		List<PayInfo> list = new ArrayList<PayInfo>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			PayInfo info = new PayInfo();
			info.type = object.getInt("type");
			info.name = object.getString("name");
			list.add(info);
		}
		return list;
	}
}
