/*
 * Maps one row of the tb_dietitiandiscuz_model table onto a board record built from server JSON,
 * using the afinal SQLite annotations. parseArray walks a JSON array and hands each object to
 * parse. parse copies the flat board fields by key through the setters. Only when a non-empty
 * banzhu_info object is present does it also copy the moderator's uid, nickname, face, gender, age
 * and level. A board without moderator data keeps 0 and null in those six fields, and parse never
 * sets id.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name="tb_dietitiandiscuz_model")
public class DietitianDiscuzModel {
	/**
	 * Primary key column for the afinal table mapping; parse leaves it at 0.
	 */
	@Id
	private int id;// 数据库主键

	@Property
	private int discuzId;// 对应discuz_id

	@Property
	private String discuzName;// 论坛名

	@Property
	private String discuzIcon;// 图标

	@Property
	private int tieCounts;// 帖子数

	@Property
	private String lasttopicContent;// 最新发表

	/**
	 * Stored as the raw string from is_hot; no conversion to a flag is done here.
	 */
	@Property
	private String isHot;// 是否天天热门

	@Property
	private String hotRank;// 排行名称

	@Property
	private String boardMood;// 版核心情

	/**
	 * Kept as a string read with getString from discuz_status, while DiscuzModel keeps the same
	 * key as an int.
	 */
	@Property
	private String discuzStatus;// 关注用户状态

	@Property
	private int peopleNum;// 讨论人数

	@Property
	private int categoryId;// 所属类型id

	// 版主信息 banzhu_info
	@Property
	private int uid;

	@Property
	private String nickName;

	@Property
	private String face;

	@Property
	private int gender;

	@Property
	private int age;

	@Property
	private int level;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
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

	public int getTieCounts() {
		return tieCounts;
	}

	public void setTieCounts(int tieCounts) {
		this.tieCounts = tieCounts;
	}

	public String getLasttopicContent() {
		return lasttopicContent;
	}

	public void setLasttopicContent(String lasttopicContent) {
		this.lasttopicContent = lasttopicContent;
	}

	public String getIsHot() {
		return isHot;
	}

	public void setIsHot(String isHot) {
		this.isHot = isHot;
	}

	public String getHotRank() {
		return hotRank;
	}

	public void setHotRank(String hotRank) {
		this.hotRank = hotRank;
	}

	public String getBoardMood() {
		return boardMood;
	}

	public void setBoardMood(String boardMood) {
		this.boardMood = boardMood;
	}

	public String getDiscuzStatus() {
		return discuzStatus;
	}

	public void setDiscuzStatus(String discuzStatus) {
		this.discuzStatus = discuzStatus;
	}

	public int getPeopleNum() {
		return peopleNum;
	}

	public void setPeopleNum(int peopleNum) {
		this.peopleNum = peopleNum;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Joins all 18 fields, in declaration order, into one line.
	 */
	@Override
	public String toString() {
		return "DietitianDiscuzModel [" + "id=" + id + ", discuzId="
				+ discuzId + ", discuzName=" + discuzName + ", discuzIcon="
				+ discuzIcon + ", tieCounts=" + tieCounts
				+ ", lasttopicContent=" + lasttopicContent + ", isHot=" + isHot
				+ ", hotRank=" + hotRank + ", boardMood=" + boardMood
				+ ", discuzStatus=" + discuzStatus + ", peopleNum=" + peopleNum
				+ ", categoryId=" + categoryId + ", uid=" + uid + ", nickName="
				+ nickName + ", face=" + face + ", gender=" + gender + ", age="
				+ age + ", level=" + level + "]";
	}

	// 解析营养师论坛列表信息
	public static ArrayList parseArray(JSONArray array) throws JSONException {
		// A null or empty array gives an empty list rather than null, so the result can always be
		// iterated; for example, three board objects give three models in the same order.
		ArrayList list = new ArrayList();
		if (array == null || array.length() == 0) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			// getJSONObject throws JSONException if an element is not an object, which aborts the
			// whole list rather than skipping that element.
			JSONObject jsonObject = array.getJSONObject(i);
			DietitianDiscuzModel dietitianDiscuzModel = DietitianDiscuzModel
					.parse(jsonObject);
			if (dietitianDiscuzModel != null) {
				list.add(dietitianDiscuzModel);
			}
		}
		return list;
	}

	// 解析营养师论坛表信息
	public static DietitianDiscuzModel parse(JSONObject jsonObject)
			throws JSONException {
		// Every top-level key read here is required: a missing key or a value that cannot be
		// coerced makes getInt or getString throw, and no partial model is returned.
		if (jsonObject == null) {
			return null;
		}
		DietitianDiscuzModel DietitianDiscuzModel = new DietitianDiscuzModel();
		DietitianDiscuzModel.setDiscuzId(jsonObject.getInt("discuz_id"));
		DietitianDiscuzModel.setDiscuzName(jsonObject.getString("discuz_name"));
		DietitianDiscuzModel.setDiscuzIcon(jsonObject.getString("discuz_icon"));
		DietitianDiscuzModel.setTieCounts(jsonObject.getInt("tie_counts"));
		DietitianDiscuzModel.setLasttopicContent(jsonObject
				.getString("last_topic_content"));
		DietitianDiscuzModel.setIsHot(jsonObject.getString("is_hot"));
		DietitianDiscuzModel.setHotRank(jsonObject.getString("hot_rank"));
		DietitianDiscuzModel.setBoardMood(jsonObject.getString("board_mood"));
		DietitianDiscuzModel.setDiscuzStatus(jsonObject
				.getString("discuz_status"));
		DietitianDiscuzModel.setPeopleNum(jsonObject.getInt("people_num"));
		DietitianDiscuzModel.setCategoryId(jsonObject.getInt("category_id"));

		// isNull is true both when banzhu_info is absent and when it is JSON null, so either case
		// skips the moderator block.
		if (!jsonObject.isNull("banzhu_info")) {
			// An empty array may sit where an object is expected; getString turns the value into
			// its JSON text, so an empty array compares equal to "[]" and is skipped, while an
			// object falls through to getJSONObject.
			if (!"[]".equals(jsonObject.getString("banzhu_info"))) {
				JSONObject json = jsonObject.getJSONObject("banzhu_info");
				DietitianDiscuzModel.setUid(json.getInt("uid"));
				DietitianDiscuzModel.setNickName(json.getString("nickname"));
				DietitianDiscuzModel.setFace(json.getString("face"));
				DietitianDiscuzModel.setGender(json.getInt("gender"));
				DietitianDiscuzModel.setAge(json.getInt("age"));
				DietitianDiscuzModel.setLevel(json.getInt("level"));
			}
		}
		return DietitianDiscuzModel;
	}

}
