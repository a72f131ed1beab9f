/*
 * Stores one tag together with its category as a row of tb_special_column. Each row repeats its
 * category's id and name, so grouping means collecting rows with equal categoryId and taking the
 * name from any one of them.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 专栏页中的一个标签及其所属分类，按分类分组显示。
 */
@Table(name = "tb_special_column")
public class SpecialColumnModel {

	@Id
	private int id;

	@Property
	private int categoryId;

	@Property
	private String categoryName;

	@Property
	private int labelId;

	@Property
	private String labelName;

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getLabelId() {
		return labelId;
	}

	public void setLabelId(int labelId) {
		this.labelId = labelId;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}
}
