/*
 * Maps one column category to tb_column_category and builds category objects from a server JSON
 * array, each with its label list. parse reads the three stored fields, then hands each label
 * object plus the category's id to ColumnCategoriesLabelModel.parse, so every label records its
 * owner.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专栏分类。labels 不存进本表，而是作为 ColumnCategoriesLabelModel 的行按 categoryId 存取。
 */
@Table(name = "tb_column_category")
public class ColumnCategoriesModelV2 {

	/**
	 * Table row key; parse never fills it, so freshly parsed objects keep 0.
	 */
	@Id
	private int id;

	@Property
	private int categoryId;

	@Property
	private String categoryName;

	@Property
	private String icon;

	/**
	 * Has no initializer and is skipped by the ORM, so a category loaded from the table has null
	 * labels until setLabels is called.
	 */
	@Transient
	private List<ColumnCategoriesLabelModel> labels;

	public int getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getIcon() {
		return icon;
	}

	public List<ColumnCategoriesLabelModel> getLabels() {
		return labels;
	}

	public void setLabels(List<ColumnCategoriesLabelModel> labels) {
		this.labels = labels;
	}

	/**
	 * 解析分类列表，每个分类带着它的标签。
	 */
	public static List<ColumnCategoriesModelV2> parse(JSONArray array) throws JSONException {
		List<ColumnCategoriesModelV2> categories = new ArrayList<ColumnCategoriesModelV2>();
		// A null array yields an empty list; the null test sits in the loop condition instead of
		// throwing.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			ColumnCategoriesModelV2 category = new ColumnCategoriesModelV2();
			// Every key is required: getInt and getString throw JSONException on a missing key,
			// which aborts the whole parse, not only this entry.
			category.categoryId = object.getInt("category_id");
			category.categoryName = object.getString("category_name");
			category.icon = object.getString("icon");
			category.labels = new ArrayList<ColumnCategoriesLabelModel>();
			// An empty labels array still leaves a non-null, empty list.
			JSONArray labelArray = object.getJSONArray("labels");
			for (int j = 0; j < labelArray.length(); j++) {
				// categoryId is assigned above before this loop, so each label gets its owner's
				// id.
				category.labels.add(ColumnCategoriesLabelModel.parse(labelArray.getJSONObject(j),
						category.categoryId));
			}
			categories.add(category);
		}
		return categories;
	}
}
