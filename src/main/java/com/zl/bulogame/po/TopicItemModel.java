/*
 * Stores one topic entry in the SQLite table tb_topic_item through afinal's annotations. Every
 * field except editable maps to a column, while editable lives only in memory. The class has no
 * logic of its own: it holds values for whatever code reads and writes the table.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * 主题数据实体
 * 
 */
@Table(name = "tb_topic_item")
public class TopicItemModel {
	/**
	 * Primary key column; topicId is kept as a separate column for looking up the topic's content.
	 */
	@Id
	private int id;
	@Property
	private int fuid;
	@Property
	private int tieType;
	@Property
	private int lastId;// 第一条主题的ID 这个ID可能是广播的ID，也可能是我们应用的主题ID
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
	private int extras;
	/**
	 * A long, so it is not narrowed to int when written or read.
	 */
	@Property
	private long dateline;
	@Property
	private int replyCount;
	@Property
	private String content; // 内容
	@Property
	private int topicId;//和id对应 以便获取主题内容 
	/**
	 * Transient, so it is never stored; each object read back from the table starts with false
	 * until setEditable is called.
	 */
	@Transient
	private boolean editable;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public int getTieType() {
		return tieType;
	}

	public void setTieType(int tieType) {
		this.tieType = tieType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFuid() {
		return fuid;
	}

	public void setFuid(int fuid) {
		this.fuid = fuid;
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

	public int getType() {
		return type;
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

	public int getExtras() {
		return extras;
	}

	public void setExtras(int extras) {
		this.extras = extras;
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

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

}
