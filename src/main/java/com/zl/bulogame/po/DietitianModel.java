/*
 * Maps a dietitian profile onto the tb_dietitian_model table through the afinal annotations and
 * fills it from server JSON. parseArray feeds each array element to parse, which writes the fields
 * directly. Server keys are renamed on the way: face becomes portrait, signature becomes intro,
 * nutritionist becomes level and topic_num becomes invitationCount. discuzId, topicId and
 * latestInvitation, the latest-post fields, are taken from the nested last_topic object only when
 * that object has any keys.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tb_dietitian_model")
public class DietitianModel {
	/**
	 * Database key; parse never assigns it, so a freshly parsed model holds 0.
	 */
	@Id
	private int id; // 数据库主键

	@Property
	private int userId; // uid

	@Property
	private String portrait; // 头像

	@Property
	private String nickname; // 昵称

	@Property
	private String intro;// 简介

	/**
	 * Together with topicId, points to the dietitian's latest post; both stay 0 when last_topic is
	 * empty.
	 */
	@Property
	private int discuzId;// 营养师论坛id

	@Property
	private int topicId;// 帖子id

	@Property
	private String latestInvitation;// 最新发帖

	@Property
	private int fans;// 粉丝数

	@Property
	private int hot;// 热门值

	// 等级
	@Property
	private int level;

	@Property
	private int invitationCount;// 帖子数

	@Property
	private int followNum;// 关注数

	@Property
	private int age;

	@Property
	private int gender;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getFans() {
		return fans;
	}

	public void setFans(int fans) {
		this.fans = fans;
	}

	public int getFollowNum() {
		return followNum;
	}

	public void setFollowNum(int followNum) {
		this.followNum = followNum;
	}

	public int getHot() {
		return hot;
	}

	public void setHot(int hot) {
		this.hot = hot;
	}

	public int getInvitationCount() {
		return invitationCount;
	}

	public void setInvitationCount(int invitationCount) {
		this.invitationCount = invitationCount;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public String getLatestInvitation() {
		return latestInvitation;
	}

	public void setLatestInvitation(String latestInvitation) {
		this.latestInvitation = latestInvitation;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	// 解析单个营养师信息
	public static DietitianModel parse(JSONObject jsonObject)
			throws JSONException {
		// Returns null only for null input; otherwise each key below is required, and a missing
		// one throws JSONException.
		if (jsonObject == null) {
			return null;
		}
		DietitianModel dietitianModel = new DietitianModel();
		dietitianModel.userId = jsonObject.getInt("uid");
		dietitianModel.gender = jsonObject.getInt("gender");
		dietitianModel.nickname = jsonObject.getString("nickname");
		dietitianModel.portrait = jsonObject.getString("face");
		dietitianModel.age = jsonObject.getInt("age");
		dietitianModel.intro = jsonObject.getString("signature");
		// level is filled from the nutritionist key, not from a key named level.
		dietitianModel.level = jsonObject.getInt("nutritionist");

		dietitianModel.followNum = jsonObject.getInt("follows_num");
		dietitianModel.fans = jsonObject.getInt("fans_num");
		dietitianModel.invitationCount = jsonObject.getInt("topic_num");

		// getJSONObject throws if last_topic is missing or is not an object (an empty array, for
		// example), so the payload has to carry an object here, possibly empty.
		JSONObject jsonObject1 = jsonObject.getJSONObject("last_topic");
		// An empty object means no latest post, and the three fields keep 0, 0 and null; if it has
		// any key, then discuz_id, topic_id and title are all required.
		if (jsonObject1.length() > 0) {
			dietitianModel.discuzId = jsonObject1.getInt("discuz_id");
			dietitianModel.topicId = jsonObject1.getInt("topic_id");
			dietitianModel.latestInvitation = jsonObject1.getString("title");
		}
		return dietitianModel;
	}

	// 解析营养师列表信息
	public static ArrayList parseArray(JSONArray array) throws JSONException {
		// Null or empty input yields an empty list; otherwise models are added in array order, so
		// two elements give a two-item list.
		ArrayList list = new ArrayList();
		if (array == null || array.length() == 0) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.getJSONObject(i);
			DietitianModel dietitianModel = DietitianModel.parse(jsonObject);
			if (dietitianModel != null) {
				list.add(dietitianModel);
			}
		}
		return list;
	}

}
