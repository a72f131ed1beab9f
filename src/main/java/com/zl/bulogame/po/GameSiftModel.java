/*
 * Stores one game filter option, its id and display name, as a row of tb_game_sift through the
 * afinal annotations. It has only getters and setters.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 游戏筛选model
 */
@Table(name = "tb_game_sift")
public class GameSiftModel {

	@Id
	private int id;

	/**
	 * Id of the filter option itself, kept apart from the row's primary key id.
	 */
	@Property
	private int siftId;
	@Property
	private String siftName;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getSiftId() {
		return siftId;
	}
	public void setSiftId(int siftId) {
		this.siftId = siftId;
	}
	public String getSiftName() {
		return siftName;
	}
	public void setSiftName(String siftName) {
		this.siftName = siftName;
	}
}
