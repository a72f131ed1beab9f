/*
 * Table row keyed by user: uid is written through setUid, and isFirst is read and written as a
 * flag.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 记录某个用户是否已进入过应用：isFirst 为 1 表示已进入过。
 */
@Table(name = "tb_first_enter_tag")
public class FirstEnterAppTag {

	@Id
	private int id;

	@Property
	private int uid;

	/**
	 * Stays 0 until set, so a new object reads as not yet entered under the class's own rule.
	 */
	@Property
	private int isFirst;

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getIsFirst() {
		return isFirst;
	}

	public void setIsFirst(int isFirst) {
		this.isFirst = isFirst;
	}
}
