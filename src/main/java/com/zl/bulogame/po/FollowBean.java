/*
 * Table row for one feed entry in tb_follow, with no parser: every field is set from outside
 * through setters and read back through getters. @Property names no column, so each field name
 * serves as the column name, and renaming a field changes the stored schema. CommentBean extends
 * this class and adds tieType.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 好友圈中关注的人的一条动态（mtype 1 为帖子）。reply 为被回复内容的 JSON 文本；temp 为 1 的是本地添加的
 * 系统欢迎动态。
 */
@Table(name = "tb_follow")
public class FollowBean {

	/**
	 * Local row key, separate from the server's topic id, which is kept in topic_id.
	 */
	@Id
	private int id;

	@Property
	private int mtype;

	@Property
	private int uid;

	@Property
	private String nickname;

	@Property
	private String face;

	@Property
	private int gender;

	@Property
	private int level;

	@Property
	private int score;

	@Property
	private int topic_id;

	@Property
	private String title;

	@Property
	private String content;

	@Property
	private String pic;

	@Property
	private int width;

	@Property
	private int height;

	@Property
	private long dateline;

	@Property
	private int discuz_id;

	@Property
	private String discuz_name;

	/**
	 * Spelled replay_count; it is both the column name and the accessor name, so the spelling must
	 * stay as it is.
	 */
	@Property
	private int replay_count;

	@Property
	private int floor;

	/**
	 * Stored as plain text; this class never parses it, so callers convert it to JSON themselves.
	 */
	@Property
	private String reply;

	/**
	 * Stays 0 unless set, so rows built from server data read as not locally added.
	 */
	@Property
	private int temp;

	public int getMtype() {
		return mtype;
	}

	public void setMtype(int mtype) {
		this.mtype = mtype;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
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

	public void setLevel(int level) {
		this.level = level;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getTopic_id() {
		return topic_id;
	}

	public void setTopic_id(int topic_id) {
		this.topic_id = topic_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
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

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public int getDiscuz_id() {
		return discuz_id;
	}

	public void setDiscuz_id(int discuz_id) {
		this.discuz_id = discuz_id;
	}

	public void setDiscuz_name(String discuz_name) {
		this.discuz_name = discuz_name;
	}

	public int getReplay_count() {
		return replay_count;
	}

	public void setReplay_count(int replay_count) {
		this.replay_count = replay_count;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public int getTemp() {
		return temp;
	}

	public void setTemp(int temp) {
		this.temp = temp;
	}
}
