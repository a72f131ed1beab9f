/*
 * Table row for one mall activity entry, built from a JSON array by parse and read through getters
 * only.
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

/**
 * 商城首页的活动入口；activitiesId 即该活动的商品列表所用的 brandId。
 */
@Table(name = "tb_mall_activities")
public class MallActivities {

	@Id
	private int id;

	@Property
	private int activitiesId;

	@Property
	private String name;

	@Property
	private String picture;

	public int getActivitiesId() {
		return activitiesId;
	}

	public String getName() {
		return name;
	}

	public String getPicture() {
		return picture;
	}

	public static List<MallActivities> parse(JSONArray array) throws JSONException {
		List<MallActivities> list = new ArrayList<MallActivities>();
		// A null array returns an empty list; a missing key throws JSONException and drops the
		// whole result.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			MallActivities activities = new MallActivities();
			// The server key act_id goes into activitiesId, as HotProductModel stores the same key
			// in brandId.
			activities.activitiesId = object.getInt("act_id");
			activities.name = object.getString("name");
			// The JSON key is pic while the field is picture.
			activities.picture = object.getString("pic");
			list.add(activities);
		}
		return list;
	}
}
