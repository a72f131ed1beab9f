/*
 * Holds one anonymous post as a row of tb_secret. It carries the poster's uid, nickname, gender
 * and face, the discuzId and topicId pair, the title and content, three counters, and an optional
 * picture with its size. Instances are filled and read only through setters and getters, and
 * nothing is derived here. Any link between these values and the server data is kept by the
 * callers that set them.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 悄悄话（匿名）帖子列表中的一条，lastid 为服务器上的id。
 */
@Table(name = "tb_secret")
public class SecretModel {

	/**
	 * Row key from the afinal mapping, kept apart from lastid, which carries the server's value.
	 */
	@Id
	private int id;

	@Property
	private int lastid;

	@Property
	private int uid;

	@Property
	private String nickname;

	@Property
	private int gender;

	@Property
	private String face;

	/**
	 * discuzId and topicId have both getters and setters and are read back together, unlike the
	 * poster fields, which can only be set.
	 */
	@Property
	private int discuzId;

	@Property
	private int topicId;

	@Property
	private String title;

	@Property
	private String content;

	/**
	 * The counters default to 0 until set, so a freshly built object shows zero likes, replies and
	 * collections.
	 */
	@Property
	private int zanCount;

	@Property
	private int replyCount;

	@Property
	private int collectCount;

	@Property
	private String picture;

	@Property
	private int width;

	@Property
	private int height;

	public int getLastid() {
		return lastid;
	}

	public void setLastid(int lastid) {
		this.lastid = lastid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setFace(String face) {
		this.face = face;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getZanCount() {
		return zanCount;
	}

	public void setZanCount(int zanCount) {
		this.zanCount = zanCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public int getCollectCount() {
		return collectCount;
	}

	public void setCollectCount(int collectCount) {
		this.collectCount = collectCount;
	}

	public String getPicture() {
		return picture;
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
}
