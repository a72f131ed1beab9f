/*
 * Read-only table row for one recommended doctor entry: with no setters and no parser, its values
 * arrive only from rows the ORM loads. The getters expose two link targets, the discussion-area
 * fields and the post fields, and linkType decides between them.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 首页的名医推荐。linkType 0 打开讨论区；否则打开帖子，type 0 为普通帖，其他为资讯帖
 * （content 为 "...|url"）。
 */
@Table(name = "tb_main_doctor")
public class MainDoctorInfo {

	@Id
	private int id;

	@Property
	private String face;

	@Property
	private String nickName;

	@Property
	private String subject;

	@Property
	private String discription;

	@Property
	private int linkType;

	@Property
	private int discuzId;

	@Property
	private String discuzName;

	/**
	 * Meaningful only together with tieId, when linkType is not 0.
	 */
	@Property
	private int type;

	/**
	 * Id of the post that is opened when linkType is not 0.
	 */
	@Property
	private int tieId;

	@Property
	private String title;

	@Property
	private String content;

	@Property
	private int replyCount;

	public String getFace() {
		return face;
	}

	public String getNickName() {
		return nickName;
	}

	public String getSubject() {
		return subject;
	}

	public String getDiscription() {
		return discription;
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

	public int getType() {
		return type;
	}

	public int getTieId() {
		return tieId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getReplyCount() {
		return replyCount;
	}
}
