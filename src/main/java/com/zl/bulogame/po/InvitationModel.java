/*
 * Mutable holder for one floor of a post, filled through setters and read through getters; it has
 * no parser and no table mapping. content is a CharSequence rather than a String, so styled text
 * can be stored as it is. subComment and functions hold loosely typed maps whose keys this class
 * never checks.
 */
package com.zl.bulogame.po;

import java.util.List;
import java.util.Map;

/**
 * 帖子详情中的一层楼。content 为已转换表情的文字；subComment 为所引用的楼层（nickname, floor,
 * content）；functions 为投票项。
 */
public class InvitationModel {

	private int discuzId;

	private int topicId;// 楼层id

	private int floor;

	private int userId;

	private String nickname;

	private String face;

	private int gender;

	private int level;

	private int nutritionLevel;

	private String nutritionLevelIcon;

	private int rank;

	private int state;

	private int platform;

	private String location;

	/**
	 * The setter stores the reference it gets, so a mutable CharSequence passed in stays shared
	 * with the caller.
	 */
	private CharSequence content;

	private String picture;

	/**
	 * width and height stay 0 when never set, for example when there is no picture.
	 */
	private int width;

	private int height;

	private String audio;

	private int audioDuration;// 秒

	private long time;

	/**
	 * A plain counter with no bounds check; after a change, callers must set the new value
	 * themselves.
	 */
	private int praiseCount;

	/**
	 * Values are typed Object, so readers must cast them; stays null when setSubComment is never
	 * called.
	 */
	private Map<String, Object> subComment;

	/**
	 * Each map is one vote option; the list is kept by reference.
	 */
	private List<Map<String, Object>> functions;

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getNutritionLevel() {
		return nutritionLevel;
	}

	public void setNutritionLevel(int nutritionLevel) {
		this.nutritionLevel = nutritionLevel;
	}

	public void setNutritionLevelIcon(String nutritionLevelIcon) {
		this.nutritionLevelIcon = nutritionLevelIcon;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public CharSequence getContent() {
		return content;
	}

	public void setContent(CharSequence content) {
		this.content = content;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public int getAudioDuration() {
		return audioDuration;
	}

	public void setAudioDuration(int audioDuration) {
		this.audioDuration = audioDuration;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public Map<String, Object> getSubComment() {
		return subComment;
	}

	/**
	 * Stores the caller's map itself, so later changes to that map show through getSubComment.
	 */
	public void setSubComment(Map<String, Object> subComment) {
		this.subComment = subComment;
	}

	public void setFunctions(List<Map<String, Object>> functions) {
		this.functions = functions;
	}
}
