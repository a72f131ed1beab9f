/*
 * Caches one community board per row, holding its counters, its latest post and a list of user
 * entries named darens. Each entry is a map keyed face, uid and gender. Only darensJson is
 * persisted, so encodeDarenJson must run before saving and decodeDarenJson after loading to
 * rebuild the list. Both directions use the same three static keys, so the map layout and the JSON
 * layout match.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版块列表缓存类
 */
@Table(name = "tb_my_community")
public class CommunityModel {
	@Id
	private int id;
	@Property
	private String discuzName;// 版块名称
	@Property
	private String discuzIcon;// 版块icon
	@Property
	private int discuzId;// 版块ID
	@Property
	private int topicNum;// 帖子数
	@Property
	private String discuzMood;// 心情
	@Property
	private int latestInvitationId;
	@Property
	private String latestInvitationTitle = "";
	@Property
	private int type;
	@Transient
	private static final String USER_ICON = "face";
	@Transient
	private static final String USER_ID = "uid";
	@Transient
	private static final String GENDER = "gender";
	/**
	 * Not persisted, so it is empty after a load until decodeDarenJson runs.
	 */
	@Transient
	private List darens = new ArrayList();
	/**
	 * Defaults to empty so that decodeDarenJson does nothing on a fresh model.
	 */
	@Property
	private String darensJson = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDiscuzName() {
		return discuzName;
	}

	public void setDiscuzName(String discuzName) {
		this.discuzName = discuzName;
	}

	public String getDiscuzIcon() {
		return discuzIcon;
	}

	public void setDiscuzIcon(String discuzIcon) {
		this.discuzIcon = discuzIcon;
	}

	public List getDarens() {
		return darens;
	}

	/**
	 * Adds one map to the list rather than replacing it, first recreating the list if it is null.
	 */
	public void setDarens(Map darens) {
		if (this.darens == null) {
			this.darens = new ArrayList();
		}
		this.darens.add(darens);
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public String getDiscuzMood() {
		return discuzMood;
	}

	public void setDiscuzMood(String discuzMood) {
		this.discuzMood = discuzMood;
	}

	public int getLatestInvitationId() {
		return latestInvitationId;
	}

	public void setLatestInvitationId(int latestInvitationId) {
		this.latestInvitationId = latestInvitationId;
	}

	public String getLatestInvitationTitle() {
		return latestInvitationTitle;
	}

	public void setLatestInvitationTitle(String latestInvitationTitle) {
		this.latestInvitationTitle = latestInvitationTitle;
	}

	public String getDarensJson() {
		return darensJson;
	}

	public void setDarensJson(String darensJson) {
		this.darensJson = darensJson;
	}

	/**
	 * Appends each entry to darens without clearing it, so decoding twice duplicates users; face,
	 * uid and gender are all required, and a missing one throws JSONException.
	 */
	public void decodeDarenJson() throws JSONException {
		if (darensJson != null && !"".equals(darensJson)) {
			JSONArray jsonArray = new JSONArray(darensJson);
			if (jsonArray.length() > 0) {
				
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				Map map = new HashMap();
				map.put(USER_ICON, json.getString("face"));
				map.put(USER_ID, json.getInt("uid"));
				map.put(GENDER, json.getInt("gender"));
				darens.add(map);
			}

		}
	}

	/**
	 * Overwrites darensJson with the whole list. Each map needs Integer uid and gender values,
	 * because unboxing a missing one throws NullPointerException. For example, one map with face
	 * a.png, uid 5 and gender 1 becomes an array holding one object with those three fields.
	 */
	public void encodeDarenJson() throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (Iterator iter = darens.iterator(); iter.hasNext();) {
			Map map = (Map) iter.next();
			int uid = (Integer) map.get(USER_ID);
			int gender = (Integer) map.get(GENDER);
			String icon = (String) map.get(USER_ICON);
			JSONObject json = new JSONObject();
			json.put("uid", uid);
			json.put("face", icon);
			json.put("gender", gender);
			jsonArray.put(json);
		}
		this.darensJson = jsonArray.toString();
	}

	public int getTopicNum() {
		return topicNum;
	}

	public void setTopicNum(int topicNum) {
		this.topicNum = topicNum;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
