/*
 * Stores one category of game profile data in tb_game_profile, with sort order, board id and
 * category name. The list of category items is transient, and only its JSON text in
 * categoryListJson is stored. Nothing here converts between the two, so callers must keep both in
 * step.
 */
package com.zl.bulogame.po;

import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * 游戏资料标签
 */
@Table(name = "tb_game_profile")
public class GameProfileModelV1 {

	@Id 
	private int id;
	
	/** 排序 */
	@Property
	private int orderId;
	/** 版块id */
	@Property
	private int discuzId;
	/** 分类名称 */
	@Property
	private String categoryName;
	/** 分类项 */
	@Transient
	private List categoryList;
	/** 分类项json串 */
	@Property
	private String categoryListJson;
	
	
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public int getOrderId() {
		return orderId;
	}
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}
	public int getDiscuzId() {
		return discuzId;
	}
	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}
	
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public String getCategoryListJson() {
		return categoryListJson;
	}
	public void setCategoryListJson(String categoryListJson) {
		this.categoryListJson = categoryListJson;
	}
	/**
	 * Null until setCategoryList is called, and still null after a load from sqlite, because the
	 * field is transient.
	 */
	public List getCategoryList() {
		return categoryList;
	}
	/**
	 * Keeps the given list itself, without copying it, and leaves categoryListJson as it was.
	 */
	public void setCategoryList(List categoryList) {
		this.categoryList = categoryList;
	}
	
}
