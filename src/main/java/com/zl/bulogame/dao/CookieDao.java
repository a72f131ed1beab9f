/*
 * Keeps the login cookie as a single CookieInfo row and reads its value, uid or user type back.
 * Each method opens its own FinalDb from the given context.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.CookieInfo;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class CookieDao {
	/**
	 * 存储cookiebean
	 */
	public static void saveCookie(Context context,CookieInfo cookieInfo){
		FinalDb db = FinalDb.create(context);
		// Every existing row is deleted before saving, so the table holds only the latest cookie
		// written here and the loaders can read index 0.
		db.deleteAll(CookieInfo.class);
		db.save(cookieInfo);
	}
	/**
	 * 删除Cookie
	 */
	public static void clearCookie(Context context) {
		FinalDb db = FinalDb.create(context);
		db.deleteAll(CookieInfo.class);
	}
	/**
	 * 获取Cookie值
	 */
	public static String loadCookieValue(Context context) {
		FinalDb db = FinalDb.create(context);
		List<CookieInfo>list = db.findAll(CookieInfo.class);
		if (list!=null&&list.size()>0) {
			return list.get(0).getCookieValue();
		}
		// With no stored cookie, this falls back to an empty string.
		return "";
	}
	
	public static int loadCookieUid(Context context){
		FinalDb db = FinalDb.create(context);
		List<CookieInfo>list = db.findAll(CookieInfo.class);
		if (list!=null&&list.size()>0) {
			return list.get(0).getUid();
		}
		// With no stored cookie, the uid falls back to 0.
		return 0;
	}
	
	public static int loadUserType(Context context){
		FinalDb db = FinalDb.create(context);
		List<CookieInfo>list = db.findAll(CookieInfo.class);
		if (list!=null&&list.size()>0) {
			return list.get(0).getUserType();
		}
		// With no stored cookie, this returns -1, unlike the 0 returned by loadCookieUid.
		return -1;
	}

}
