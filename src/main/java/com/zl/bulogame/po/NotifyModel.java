/*
 * Holds one system notification as a row of the afinal table tb_notify_model, written and read
 * only through its setters and getters, with no parsing or logic of its own. The local key id is
 * kept apart from nid, so the server's number for the notification is plain data. That leaves it
 * free to repeat or change without touching the row key.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 系统通知列表中的一条，按 nid 缓存。mtype 2 时 linkdata 为 {"url":..}，mtype 3 时为
 * {"discuz_id":..,"topic_id":..}；tieType 4 的 tieContent 为 base64 的 "...|url"。
 */
@Table(name = "tb_notify_model")
public class NotifyModel {

	/**
	 * Primary key of the row, set by the afinal mapping; this class defines no getter or setter
	 * for it.
	 */
	@Id
	private int id;

	/**
	 * Identifies the cached notification; an unset nid stays 0 from the int default.
	 */
	@Property
	private int nid;

	@Property
	private int mtype;

	@Property
	private String title;

	@Property
	private String content;

	@Property
	private String linkdata;

	@Property
	private String pic;

	@Property
	private int width;

	@Property
	private int height;

	@Property
	private long dateline;

	@Property
	private int tieType;

	@Property
	private int replyCount;

	@Property
	private String tieContent;

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}

	public int getMtype() {
		return mtype;
	}

	public void setMtype(int mtype) {
		this.mtype = mtype;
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

	public String getLinkdata() {
		return linkdata;
	}

	public void setLinkdata(String linkdata) {
		this.linkdata = linkdata;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setWidth(int width) {
		this.width = width;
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

	public int getTieType() {
		return tieType;
	}

	public void setTieType(int tieType) {
		this.tieType = tieType;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public String getTieContent() {
		return tieContent;
	}

	public void setTieContent(String tieContent) {
		this.tieContent = tieContent;
	}
}
