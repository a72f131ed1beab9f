/*
 * One chat message as a row of tb_chat_message, with sender details, text, picture size, audio and
 * post-reply fields. The @Transient fields inShowTime, inMsgState and inUUID are list state that
 * afinal does not store. A loaded message therefore has them at false, 0 and null, and 0 reads as
 * sent. Equality and hash both come from lastid alone.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * 聊天室消息。roomid -10 为系统消息，-11 为回复我的帖子（extend 为 "discuzId,topicId"）。
 * dateline 为秒。
 */
@Table(name = "tb_chat_message")
public class ChatMessage {

	/**
	 * Local row key; comparisons between messages go by lastid, not this.
	 */
	@Id
	private int id;

	@Property
	private int roomid;

	@Property
	private int lastid;// 消息id

	@Property
	private int uid;

	@Property
	private int gender;

	@Property
	private String nickname;

	@Property
	private String face;

	@Property
	private String content;

	@Property
	private String picture;

	@Property
	private int width;

	@Property
	private int height;

	@Property
	private String audio;

	@Property
	private long dateline;

	@Property
	private int showType;// 1:文字 2:图片 3:语音

	@Property
	private boolean isComMsg;// true: 自己发出的消息

	@Property
	private int currentUID;

	@Property
	private String extend;

	@Property
	private String tieContent;

	@Property
	private int tieCount;

	@Property
	private String title;

	@Property
	private int tieType;

	/** 是否显示时间 */
	@Transient
	public boolean inShowTime;

	/** 0:已发送 1:发送中 2:发送失败 */
	@Transient
	public int inMsgState;

	/** 发送中的消息在列表里的标识 */
	@Transient
	public String inUUID;

	public int getRoomid() {
		return roomid;
	}

	public void setRoomid(int roomid) {
		this.roomid = roomid;
	}

	public int getLastid() {
		return lastid;
	}

	public void setLastid(int lastid) {
		this.lastid = lastid;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setGender(int gender) {
		this.gender = gender;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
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

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public int getShowType() {
		return showType;
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}

	public boolean isComMsg() {
		return isComMsg;
	}

	public void setComMsg(boolean isComMsg) {
		this.isComMsg = isComMsg;
	}

	public void setCurrentUID(int currentUID) {
		this.currentUID = currentUID;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public String getTieContent() {
		return tieContent;
	}

	public void setTieContent(String tieContent) {
		this.tieContent = tieContent;
	}

	public int getTieCount() {
		return tieCount;
	}

	public void setTieCount(int tieCount) {
		this.tieCount = tieCount;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTieType() {
		return tieType;
	}

	public void setTieType(int tieType) {
		this.tieType = tieType;
	}

	/**
	 * 同一房间里 lastid 唯一：推送来的消息与已在列表中的同 lastid 消息视为同一条。
	 */
	@Override
	public boolean equals(Object o) {
		// roomid and every other field are ignored: two messages from different rooms with the
		// same lastid compare equal, and a message whose lastid is still the default 0 equals any
		// other at 0.
		if (o instanceof ChatMessage) {
			return lastid == ((ChatMessage) o).lastid;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Matches equals, so HashSet and HashMap treat messages with the same lastid as one entry;
		// message 57 hashes to 57.
		return lastid;
	}
}
