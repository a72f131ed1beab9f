/*
 * Stores one paging request per row in tb_request_token through afinal's annotations. id is the
 * key, reqCode tells request kinds apart, serverDatetime and localDatetime hold the server-side
 * and local last times, and more is a plain int flag. The class has only getters and setters, with
 * no logic or checks.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 分页的标志、数据缓存功能
 * 
 *
 */
@Table(name="tb_request_token")
public class RequestToken {
	/**
	 * 请求标志代码
	 */
	@Id
	private int id;
	/**
	 * 标识请求的方式
	 */
	@Property
	private int reqCode;
	/**
	 * 标识服务器返回最后一个数据集的时间
	 */
	@Property
	private long serverDatetime;
	
	/**
	 * 标识本地最后一次请求的时间
	 */
	@Property
	private long localDatetime;
	
	@Property
	private int more;	
	
	public int getMore() {
		return more;
	}
	public void setMore(int more) {
		this.more = more;
	}
	public long getServerDatetime() {
		return serverDatetime;
	}
	public void setServerDatetime(long serverDatetime) {
		this.serverDatetime = serverDatetime;
	}
	public long getLocalDatetime() {
		return localDatetime;
	}
	public void setLocalDatetime(long localDatetime) {
		this.localDatetime = localDatetime;
	}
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
}
