/*
 * Stores a request code with the time of that request as one row of tb_wode_token through the
 * afinal annotations. It only holds data and has no logic of its own.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 请求token
 */
@Table(name="tb_wode_token")
public class GameDiscuzToken {

	/**
	 * Primary key of the token row.
	 */
	@Id
	private int id;
	
	/** reqCode */
	@Property
	private int reqCode;
	/** 请求时间 */
	@Property
	private long reqTimeStamp;
	
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getReqCode() {
		return reqCode;
	}
	public void setReqCode(int reqCode) {
		this.reqCode = reqCode;
	}
	public long getReqTimeStamp() {
		return reqTimeStamp;
	}
	public void setReqTimeStamp(long reqTimeStamp) {
		this.reqTimeStamp = reqTimeStamp;
	}
}
