/*
 * Holds one consultation-record post as a row of tb_seek_record, tagged with the logged-in user's
 * id. The row stores the server's lastId, the discuzId and topicId pair, text, an optional picture
 * with its size, the level, a time and the replier's face and nickname. Values are passed only
 * through setters and getters.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 咨询记录中的一个帖子，按当前用户 currentId 缓存；dataLine 为秒数的文本。
 */
@Table(name = "tb_seek_record")
public class SeekRecordInfo {

	@Id
	private int id;

	/**
	 * An unset currentId stays 0 from the int default, so set it before the row is saved.
	 */
	@Property
	private int currentId;

	@Property
	private int lastId;

	@Property
	private int discuzId;

	@Property
	private int topicId;

	@Property
	private String title;

	@Property
	private String content;

	@Property
	private String picture;

	@Property
	private int width;

	@Property
	private int height;

	@Property
	private int level;

	/**
	 * Kept as text, so any database ordering on this column compares strings: "99" sorts after
	 * "100".
	 */
	@Property
	private String dataLine;

	@Property
	private int replyNum;

	@Property
	private String face;

	@Property
	private String nickName;

	public void setCurrentId(int currentId) {
		this.currentId = currentId;
	}

	public int getLastId() {
		return lastId;
	}

	public void setLastId(int lastId) {
		this.lastId = lastId;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getDataLine() {
		return dataLine;
	}

	public void setDataLine(String dataLine) {
		this.dataLine = dataLine;
	}

	public int getReplyNum() {
		return replyNum;
	}

	public void setReplyNum(int replyNum) {
		this.replyNum = replyNum;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
