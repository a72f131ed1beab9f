/*
 * Read-only view of a cached home-page consultation. The class defines getters only, so its
 * private fields are set by the afinal mapping when a row of tb_today_seek is loaded. Each row is
 * tagged with currentUID and mainType.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 首页的今日咨询，按 currentUID 和 mainType 各缓存一条。linkType 0 打开讨论区；否则打开帖子，
 * tieType 0 为普通帖，其他为资讯帖（tieContent 为 "...|url"）。
 */
@Table(name = "tb_today_seek")
public class TodaySeekInfo {

	@Id
	private int id;

	@Property
	private int currentUID;

	@Property
	private int mainType;

	@Property
	private String title;

	@Property
	private String name;// 回答者

	@Property
	private int gender;

	@Property
	private String subject;

	@Property
	private String answer;

	/**
	 * linkType decides whether the discuz fields or the tie fields are used; the other group is
	 * left unread.
	 */
	@Property
	private int linkType;

	@Property
	private int discuzId;

	@Property
	private String discuzName;

	@Property
	private int tieId;

	@Property
	private int tieType;

	@Property
	private String tieTitle;

	@Property
	private String tieContent;

	@Property
	private int tieCount;

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public int getGender() {
		return gender;
	}

	public String getSubject() {
		return subject;
	}

	public String getAnswer() {
		return answer;
	}

	public int getLinkType() {
		return linkType;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public String getDiscuzName() {
		return discuzName;
	}

	public int getTieId() {
		return tieId;
	}

	public int getTieType() {
		return tieType;
	}

	/**
	 * Returns tieTitle under the accessor name getTieTile.
	 */
	public String getTieTile() {
		return tieTitle;
	}

	public String getTieContent() {
		return tieContent;
	}

	public int getTieCount() {
		return tieCount;
	}
}
