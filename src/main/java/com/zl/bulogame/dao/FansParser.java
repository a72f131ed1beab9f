/*
 * Turns follower JSON into FansBean objects, one at a time or as a list.
 */
package com.zl.bulogame.dao;

import com.zl.bulogame.po.FansBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansParser {
	/**
	 * A missing or mistyped key is printed and parsing stops there. The bean already exists, so a
	 * partly filled bean comes back rather than null.
	 */
	public FansBean parseFan(JSONObject json) {
		FansBean bean = null;
		try {
			bean = new FansBean();
			bean.setUid(json.getInt("uid"));
			bean.setGender(json.getInt("gender"));
			bean.setNickname(json.getString("nickname"));
			bean.setFace(json.getString("face"));
			bean.setSignature(json.getString("signature"));
			bean.setFans_num(json.getInt("fans_num"));
			bean.setFollows_num(json.getInt("follows_num"));
			bean.setLevel(json.getInt("level"));
			bean.setAstro(json.getInt("astro"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * An element that cannot be fetched as a JSON object is skipped without a trace. All others
	 * are added, even if partly filled.
	 */
	public List parseFans(JSONArray array) {
		int len = array.length();
		List infos = new ArrayList(len);
		FansBean info = null;
		for (int i = 0; i < len; ++i) {
			try {
				JSONObject tmp = array.getJSONObject(i);
				info = parseFan(tmp);
				infos.add(info);

			} catch (JSONException e) {
			}
		}
		return infos;
	}
}
