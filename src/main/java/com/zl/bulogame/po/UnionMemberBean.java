/*
 * Builds community members from a JSON array. Each element must carry all six keys with the right
 * types or the whole parse throws, and a null array gives an empty list. The objects have getters
 * only, so they cannot be changed after parsing.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区成员列表中的一个用户；nutritionLevel 大于0的是营养师，显示营养师等级，否则显示 level。
 */
public class UnionMemberBean {

	private int uid;

	private String nickname;

	private String face;

	private String signature;

	private int level;

	private int nutritionLevel;

	public int getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getFace() {
		return face;
	}

	public String getSignature() {
		return signature;
	}

	public int getLevel() {
		return level;
	}

	public int getNutritionLevel() {
		return nutritionLevel;
	}

	public static List<UnionMemberBean> parseArray(JSONArray array) throws JSONException {
		List<UnionMemberBean> list = new ArrayList<UnionMemberBean>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			UnionMemberBean member = new UnionMemberBean();
			member.uid = object.getInt("uid");
			member.nickname = object.getString("nickname");
			member.face = object.getString("face");
			member.signature = object.getString("signature");
			member.level = object.getInt("level");
			member.nutritionLevel = object.getInt("nutrition_level");
			list.add(member);
		}
		return list;
	}
}
