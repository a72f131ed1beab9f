/*
 * One favourite post stored as a tb_collection row: its board, title, time, topic and author
 * fields, plus currentUID for the user whose list holds it. The class only carries values, and
 * callers fill it field by field through the setters.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 我的收藏中的一个帖子，按 currentUID 缓存；lastId 为收藏记录id，用于分页和删除。
 */
@Table(name = "tb_collection")
public class CollectionModel {

	/**
	 * Local row key; paging and deleting go by lastId instead.
	 */
	@Id
	private int id;

	@Property
	private int lastId;

	@Property
	private int discuzId;

	@Property
	private String discuzName;

	@Property
	private String discuzIcon;

	@Property
	private int type;

	@Property
	private String title;

	@Property
	private long dateline;

	@Property
	private int topicId;

	@Property
	private int uid;

	@Property
	private String nickname;

	/**
	 * Rows of several users can share the table, and this column tells them apart.
	 */
	@Property
	private int currentUID;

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

	public void setDiscuzName(String discuzName) {
		this.discuzName = discuzName;
	}

	public String getDiscuzIcon() {
		return discuzIcon;
	}

	public void setDiscuzIcon(String discuzIcon) {
		this.discuzIcon = discuzIcon;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setCurrentUID(int currentUID) {
		this.currentUID = currentUID;
	}
}
