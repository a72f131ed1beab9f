/*
 * Builds label objects from server JSON. parseArray walks a JSONArray and hands each object to
 * parse, which copies four scalar fields and, when a list entry has content, hands its items to
 * SpecialColumnDetailModel.parseArray. Any JSONException from a missing key or a wrong type
 * reaches the caller.
 */
package com.zl.bulogame.po;

import com.base.app.util.StringUtil;

import java.util.ArrayList;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专题二级标签数据类
 */
public class SecondaryLabel {
	@Id
    public int id;
	@Property
	public int tag_id;
	@Property
	public int tag_order;
	@Property
	public String tag_name;
	@Property
	public int is_show;
	@Property
	public ArrayList list;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getTag_id() {
		return tag_id;
	}
	public void setTag_id(int tag_id) {
		this.tag_id = tag_id;
	}
	public int getTag_order() {
		return tag_order;
	}
	public void setTag_order(int tag_order) {
		this.tag_order = tag_order;
	}
	public String getTag_name() {
		return tag_name;
	}
	public void setTag_name(String tag_name) {
		this.tag_name = tag_name;
	}
	public int getIs_show() {
		return is_show;
	}
	public void setIs_show(int is_show) {
		this.is_show = is_show;
	}
	public ArrayList getList() {
		return list;
	}
	public void setList(ArrayList list) {
		this.list = list;
	}
	
	public static SecondaryLabel parse(JSONObject json) throws JSONException{
		if (json == null) {
			return null;
		}
		SecondaryLabel label = new SecondaryLabel();
		// The JSON key "id" fills tag_id, and the id field stays 0 here.
		label.tag_id=json.getInt("id");
		label.tag_name=json.getString("tag_name");
		label.tag_order=json.getInt("tag_order");
		label.is_show=json.getInt("is_show");
		// The list is parsed only when the key exists and StringUtil finds its string form
		// non-empty; otherwise list stays null.
		if (json.has("list") && !StringUtil.isEmpty(json.getString("list"))) {
			label.list=SpecialColumnDetailModel.parseArray(json.getJSONArray("list"));
		}
		return label;
	}
	
	public static ArrayList parseArray(JSONArray json) throws JSONException{
		ArrayList arry = new ArrayList<SecondaryLabel>();
		// A null or empty array gives an empty list, never null, so callers can iterate without
		// checks.
		if (json == null || json.length() == 0) {
			return arry;
		}

		int count = json.length();
		for (int i = 0; i < count; i++) {
			SecondaryLabel label = SecondaryLabel.parse(json
					.getJSONObject(i));

			if (label != null) {
				arry.add(label);
			}
		}

		return arry;
	}
}
