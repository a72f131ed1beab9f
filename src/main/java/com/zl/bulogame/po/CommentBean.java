package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 用户发布的帖子（个人主页的话题列表），按发帖人 uid 缓存。它是一条 mtype 1、floor 1 的动态，
 * 所以用 FollowAdapter 显示；另带 tieType（4 为资讯帖，content 为 "...|url"）。
 */
@Table(name = "tb_comment")
public class CommentBean extends FollowBean {

	@Property
	private int tieType;

	public int getTieType() {
		return tieType;
	}

	public void setTieType(int tieType) {
		this.tieType = tieType;
	}
}
