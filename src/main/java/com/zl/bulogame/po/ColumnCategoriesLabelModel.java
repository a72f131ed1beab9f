/*
 * One label of a column category, built from server JSON by parse and stored as a row of
 * tb_column_category_label.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专栏分类下的一个标签，以 categoryId 挂在所属分类下。
 */
@Table(name = "tb_column_category_label")
public class ColumnCategoriesLabelModel {

	@Id
	private int id;

	@Property
	private int categoryId;

	@Property
	private int labelId;

	@Property
	private String labelName;

	public int getLabelId() {
		return labelId;
	}

	public String getLabelName() {
		return labelName;
	}

	/**
	 * categoryId comes from the caller, not the JSON. A missing label_id or label_name throws
	 * JSONException, and the row id stays 0.
	 */
	static ColumnCategoriesLabelModel parse(JSONObject object, int categoryId) throws JSONException {
		ColumnCategoriesLabelModel label = new ColumnCategoriesLabelModel();
		label.categoryId = categoryId;
		label.labelId = object.getInt("label_id");
		label.labelName = object.getString("label_name");
		return label;
	}
}
