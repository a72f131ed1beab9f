/*
 * Plain afinal table row: each @Property field is a column of tb_advert_model and the @Id field is
 * its key. The fields only carry values and nothing checks them, so a type other than 0 or 1 is
 * stored as given.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 讨论区顶部广告，按所属讨论区 belongDiscuzId 缓存。type 1 打开帖子 (discuzId, invitationId)，
 * type 0 打开网页 linkUrl。
 */
@Table(name = "tb_advert_model")
public class AdvertModel {

	/**
	 * Local row key, separate from the board and post ids below.
	 */
	@Id
	private int id;

	@Property
	private int belongDiscuzId;// 广告所在的讨论区

	@Property
	private int type;// 0:网页 1:帖子

	@Property
	private int discuzId;

	@Property
	private int invitationId;

	@Property
	private String linkUrl;

	@Property
	private String pictureUrl;

	/**
	 * Size stored next to pictureUrl; this class only sets it.
	 */
	@Property
	private int pictureWidth;

	@Property
	private int pictureHeight;

	public void setBelongDiscuzId(int belongDiscuzId) {
		this.belongDiscuzId = belongDiscuzId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public int getInvitationId() {
		return invitationId;
	}

	public void setInvitationId(int invitationId) {
		this.invitationId = invitationId;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public void setPictureWidth(int pictureWidth) {
		this.pictureWidth = pictureWidth;
	}

	public void setPictureHeight(int pictureHeight) {
		this.pictureHeight = pictureHeight;
	}
}
