/*
 * Holds one region row of tb_province, filled through setters. The key id is separate from the
 * server code cityId, and only cityId and name can be read back from this class.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 省、市或区县。pid 为上级的 cityId，省的 pid 为0；type 为级别。
 */
@Table(name = "tb_province")
public class ProvinceInfo {

	@Id
	private int id;

	@Property
	private int cityId;

	@Property
	private int pid;

	@Property
	private int type;

	@Property
	private String name;

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
