/*
 * Caches the whole category label list as a single row: labels holds one map per category, and
 * labelJson is its stored JSON text. parse builds labels from the server array. encode must run
 * before saving to copy labels into labelJson, and decode refills labels from labelJson after
 * loading. Each map carries category_id, category_name, default_discuz and lists, with lists
 * already flattened to a pipe-separated string.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tb_community_label")
public class CommunityLabel {
	@Id
	private int id;
	@Property
	private String labelJson;
	@Transient
	private List labels = new ArrayList();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabelJson() {
		return labelJson;
	}

	public void setLabelJson(String labelJson) {
		this.labelJson = labelJson;
	}

	public List getLabels() {
		return labels;
	}

	public void setLabels(List labels) {
		this.labels = labels;
	}

	/**
	 * Appends to labels without clearing it, so calling decode twice duplicates every entry; a
	 * null or empty labelJson does nothing, and a missing key makes get throw.
	 */
	public void decode() throws JSONException {
		if (labelJson == null || "".equals(labelJson)) {
			return;
		}
		if (labels == null) {
			labels = new ArrayList();
		}

		JSONArray jsonArray = new JSONArray(labelJson);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			Map map = new HashMap();
			map.put("category_id", json.get("category_id"));
			map.put("category_name", json.get("category_name"));
			map.put("default_discuz", json.get("default_discuz"));
			// After an encode and decode round trip, lists is the pipe string that parse stored,
			// not a JSON array.
			map.put("lists", json.get("lists"));
			labels.add(map);
		}
	}

	public void encode() throws JSONException {

		if (labels != null) {
			JSONArray jsonArray = new JSONArray();

			for (Iterator iter = labels.iterator(); iter.hasNext();) {
				Map map = (Map) iter.next();
				JSONObject json = new JSONObject();
				json.put("category_id", map.get("category_id"));
				json.put("category_name", map.get("category_name"));
				json.put("default_discuz", map.get("default_discuz"));
				json.put("lists", map.get("lists"));
				jsonArray.put(json);
			}
			this.labelJson = jsonArray.toString();
		} else {
			// A null list is saved as the empty string, which decode treats as nothing to load.
			this.labelJson = "";
		}

	}

	/**
	 * A null array still returns a label object holding an empty list; unlike decode, this reads
	 * typed values, and category_icon is not read.
	 */
	public static CommunityLabel parse(JSONArray jsonArray) throws JSONException {
		CommunityLabel couponListModel = new CommunityLabel();
		List labels = new ArrayList();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
			
				Map map = new HashMap();
				map.put("category_id",  json.getInt("category_id"));
				map.put("category_name",   json.getString("category_name"));
				map.put("default_discuz",   json.getString("default_discuz"));
				StringBuilder sb = new StringBuilder();
				JSONArray lists = json.getJSONArray("lists");
				for (int l = 0; l < lists.length(); l++) {
					sb.append(lists.getInt(l)).append("|");
				}
				map.put("lists", sb.toString());
				labels.add(map);
			}
		}
		couponListModel.setLabels(labels);
		return couponListModel;
	}

}
