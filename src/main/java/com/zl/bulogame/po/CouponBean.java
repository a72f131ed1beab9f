/*
 * Plain in-memory holder for a prize entry, not mapped to any table; its only logic turns the
 * daoju text into a JSON array on demand.
 */
package com.zl.bulogame.po;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class CouponBean {
	/**
	 * Codes for the kind of prize given; prizeType is a plain int and is not limited to these
	 * three values.
	 */
	public static final int GOLD = 1; //发金币
	public static final int KEY = 2; //发钥匙
	public static final int GOLD_AND_KEY = 3; //金币, 钥匙
	
	private int prizeType;
	private int discuzId;
	private int hid;
	private int roomId;
	private int lastId;
	private int jinbi;
	/**
	 * Raw JSON array text, kept as a string and parsed only in getPropArray.
	 */
	private String daoju;
	private int type;
	private String title;
	private long dateline;
	public int getLastId() {
		return lastId;
	}
	public void setLastId(int lastId) {
		this.lastId = lastId;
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
	public long getDateline() {
		return dateline;
	}
	public void setDateline(long dateline) {
		this.dateline = dateline;
	}
	public int getPrizeType() {
		return prizeType;
	}
	public void setPrizeType(int prizeType) {
		this.prizeType = prizeType;
	}
	public int getDiscuzId() {
		return discuzId;
	}
	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}
	public int getHid() {
		return hid;
	}
	public void setHid(int hid) {
		this.hid = hid;
	}
	public int getRoomId() {
		return roomId;
	}
	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}
	public int getJinbi() {
		return jinbi;
	}
	public void setJinbi(int jinbi) {
		this.jinbi = jinbi;
	}
	
	public String getDaoju() {
		return daoju;
	}
	/**
	 * Parses daoju anew on each call, so edits to the returned array are not written back. It
	 * returns null when daoju is null, empty or not a valid JSON array; a parse error is only
	 * printed.
	 */
	public JSONArray getPropArray(){
		JSONArray array = null;
		if(!TextUtils.isEmpty(daoju)){
			try {
				array = new JSONArray(daoju);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}
	public void setDaoju(String daoju) {
		this.daoju = daoju;
	}
	
	
}
