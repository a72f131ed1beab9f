/*
 * Table row pairing a followed uid with a dateline, with the ORM-assigned id exposed through
 * getId.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 关注的人的顺序（按最新动态时间降序保存），FollowDao 按 id 分页读取 uid。
 */
@Table(name = "tb_follow_seq")
public class FollowSeq {

	/**
	 * Assigned by the table on insert; the insertion order of rows therefore decides the id order.
	 */
	@Id
	private int id;

	@Property
	private int uid;

	@Property
	private long dateline;

	public int getId() {
		return id;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}
}
