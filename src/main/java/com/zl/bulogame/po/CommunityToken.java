/*
 * Plain afinal-persisted record keyed by id that holds a request code and three long timestamps
 * (list, content and local); it has no logic of its own, so how the stamps are compared or
 * refreshed is decided entirely by its callers.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "tb_wode_token")
public class CommunityToken {
	@Id
	private int id;
	@Property
	private int reqCode;
	@Property
	private long listTimeStamp;
	@Property
	private long contentTimeStamp;
	@Property
	private long localTimeStamp;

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

	public long getListTimeStamp() {
		return listTimeStamp;
	}

	public void setListTimeStamp(long listTimeStamp) {
		this.listTimeStamp = listTimeStamp;
	}

	public long getContentTimeStamp() {
		return contentTimeStamp;
	}

	public void setContentTimeStamp(long contentTimeStamp) {
		this.contentTimeStamp = contentTimeStamp;
	}

	public long getLocalTimeStamp() {
		return localTimeStamp;
	}

	public void setLocalTimeStamp(long localTimeStamp) {
		this.localTimeStamp = localTimeStamp;
	}
}
