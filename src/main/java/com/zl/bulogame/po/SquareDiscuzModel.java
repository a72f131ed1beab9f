/*
 * Caches one discussion board in tb_discuz and holds its list of featured users twice: as the
 * transient daren list of maps for use in code and as the darenJson string that is stored.
 * encodeDarenJson turns the list into JSON before saving, and decodeDarenJson rebuilds the list
 * after loading. Each map carries a "uid" Integer and a "face" String.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 模型描述： 官方吧缓存数据模型
 * 
 *
 */
@Table(name = "tb_discuz")
public class SquareDiscuzModel {
	@Id
	private int id;
	@Property
	private int discuzId;
	@Property
	private int categoryId;
	@Property
	private String name;
	@Property
	private String icon;
	@Property
	private int tieCounts;
	@Property
	private int singinCounts;
	@Property
	private String darenJson;
	/**
	 * This list is not stored; decodeDarenJson rebuilds it from darenJson. It starts empty, so
	 * decoding into a fresh object needs no null check.
	 */
	@Transient
	private List daren = new ArrayList<Map<String, Object>>();

	@Transient
	private String tag = "SquareDiscuzModel";

	@Transient
	private static final String USER_ID = "uid";

	@Transient
	private static final String USER_ICON = "face";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getTieCounts() {
		return tieCounts;
	}

	public void setTieCounts(int tieCounts) {
		this.tieCounts = tieCounts;
	}

	public int getSinginCounts() {
		return singinCounts;
	}

	public void setSinginCounts(int singinCounts) {
		this.singinCounts = singinCounts;
	}

	

	public List getDaren() {
		return daren;
	}

	public void setDaren(List daren) {
		this.daren = daren;
	}

	public String getDarenJson() {
		return darenJson;
	}

	public void setDarenJson(String darenJson) {
		this.darenJson = darenJson;
	}

	/**
	 * Parses darenJson as a JSON array and appends one map per element to daren without clearing
	 * it, so decoding twice duplicates the entries. Malformed darenJson, or an element lacking
	 * face or uid, throws JSONException.
	 */
	public void decodeDarenJson() throws JSONException {
		JSONArray arrayData = new JSONArray(this.darenJson);
		if (arrayData.length() > 0) {

		}
		Map<String, Object> item;
		JSONObject entry = null;
		for (int i = 0; i < arrayData.length(); i++) {
			entry = arrayData.getJSONObject(i);
			item = new HashMap<String, Object>();
			item.put(USER_ICON, entry.getString(USER_ICON));
			item.put(USER_ID, entry.getInt(USER_ID));
			this.daren.add(item);
		}
	}

	/**
	 * Rebuilds darenJson from daren. Each map must hold uid as an Integer and face as a String, or
	 * the casts throw ClassCastException. An empty list gives "[]".
	 */
	public void encodeDarenJson() throws JSONException {
		JSONArray jsonArray = new JSONArray();

		List<Map<String, Object>> darens = this.daren;
		for (Map<String, Object> darenItem : darens) {
			int uid = (Integer) darenItem.get(USER_ID);
			String url = (String) darenItem.get(USER_ICON);
			JSONObject o = new JSONObject();
			o.put(USER_ID, uid);
			o.put(USER_ICON, url);
			jsonArray.put(o);
		}

		this.darenJson = jsonArray.toString();
	}
}
