/*
 * Table row holding a saved cookie value with the uid and user type it belongs to. The
 * three-argument constructor builds it, and afterwards it is only read.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 登录后保存的 access_token cookie 值，以及登录的用户和登录方式。
 */
@Table(name = "tb_cookie")
public class CookieInfo {

	/**
	 * Row key assigned by the table, not by either constructor.
	 */
	@Id
	private int id;

	@Property
	private String cookieValue;

	@Property
	private int uid;

	@Property
	private int userType;

	/**
	 * No-argument constructor so the ORM can create instances when loading rows.
	 */
	public CookieInfo() {
	}

	public CookieInfo(String cookieValue, int uid, int userType) {
		this.cookieValue = cookieValue;
		this.uid = uid;
		this.userType = userType;
	}

	public String getCookieValue() {
		return cookieValue;
	}

	public int getUid() {
		return uid;
	}

	public int getUserType() {
		return userType;
	}
}
