/*
 * Stores community categories through afinal; parse maps each server item to one row, flattening
 * its integer lists array into a pipe-separated string because the table holds only scalar
 * columns.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tb_community_category")
public class CommunityCategory {
	@Id
	private int id;
	/**
	 * Server category_id, distinct from the table key id, which parse never sets.
	 */
	@Property
	private int categoriesId;
	@Property
	private String categoriesIcon;
	@Property
	private String categoriesName;
	@Property
	private String defaultDiscuz;
	@Property
	private String discuzList;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCategoriesId() {
		return categoriesId;
	}

	public void setCategoriesId(int categoriesId) {
		this.categoriesId = categoriesId;
	}

	public String getCategoriesIcon() {
		return categoriesIcon;
	}

	public void setCategoriesIcon(String categoriesIcon) {
		this.categoriesIcon = categoriesIcon;
	}

	public String getCategoriesName() {
		return categoriesName;
	}

	public void setCategoriesName(String categoriesName) {
		this.categoriesName = categoriesName;
	}

	public String getDefaultDiscuz() {
		return defaultDiscuz;
	}

	public void setDefaultDiscuz(String defaultDiscuz) {
		this.defaultDiscuz = defaultDiscuz;
	}

	public String getDiscuzList() {
		return discuzList;
	}

	public void setDiscuzList(String discuzList) {
		this.discuzList = discuzList;
	}

	/**
	 * Returns an empty list for a null array; a missing field or a non-integer list entry throws
	 * JSONException, and no partial list is returned.
	 */
	public static List parse(JSONArray jsonArray) throws JSONException {
		List result = new ArrayList();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				CommunityCategory model = new CommunityCategory();
				JSONObject json = jsonArray.getJSONObject(i);
				model.categoriesId = json.getInt("category_id");
				model.categoriesName = json.getString("category_name");
				model.defaultDiscuz = json.getString("default_discuz");
				model.categoriesIcon = json.getString("category_icon");
				StringBuilder sb = new StringBuilder();
				JSONArray lists = json.getJSONArray("lists");
				for (int l = 0; l < lists.length(); l++) {
					// Each id is followed by a pipe, so [3, 7] becomes "3|7|" with a trailing
					// separator and an empty array becomes ""; code splitting this string must
					// allow for that.
					sb.append(lists.getInt(l)).append("|");
				}
				model.discuzList = sb.toString();
				result.add(model);
			}
		}
		return result;
	}
}
