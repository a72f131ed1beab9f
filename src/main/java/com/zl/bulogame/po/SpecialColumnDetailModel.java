/*
 * Holds one article under a column tag, both as a row of tb_special_column_detail and as a result
 * of parseArray. parseArray reads eleven keys from each JSON object but never sets tag_id. Callers
 * must therefore call setTag_id on each item before saving, or the row keeps 0 and is cached under
 * no tag.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专栏标签下的一篇文章，按标签 tag_id 缓存。type 1 时 recommendaddr 为 "discuzId||topicId"，
 * 其中 tieType 4 为资讯帖（content 为 base64 的 "...|url"）；其他 type 的 recommendaddr 为网页地址。
 */
@Table(name = "tb_special_column_detail")
public class SpecialColumnDetailModel {

	@Id
	private int id;

	@Property
	private int tag_id;

	@Property
	private String title;

	@Property
	private String description;

	@Property
	private long ctime;

	@Property
	private String img;

	@Property
	private int width;

	@Property
	private int height;

	@Property
	private int type;

	@Property
	private String recommendaddr;

	@Property
	private int tieType;

	@Property
	private String content;

	@Property
	private int tieCount;

	public void setTag_id(int tag_id) {
		this.tag_id = tag_id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public long getCtime() {
		return ctime;
	}

	public String getImg() {
		return img;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getType() {
		return type;
	}

	public String getRecommendaddr() {
		return recommendaddr;
	}

	public int getTieType() {
		return tieType;
	}

	public String getContent() {
		return content;
	}

	public int getTieCount() {
		return tieCount;
	}

	/**
	 * Returns an ArrayList rather than List, so callers can use it directly where an ArrayList is
	 * required.
	 */
	public static ArrayList<SpecialColumnDetailModel> parseArray(JSONArray array) throws JSONException {
		ArrayList<SpecialColumnDetailModel> list = new ArrayList<SpecialColumnDetailModel>();
		// A null array gives an empty list; a missing key or wrong type throws and drops the whole
		// list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			SpecialColumnDetailModel model = new SpecialColumnDetailModel();
			model.title = object.getString("title");
			model.description = object.getString("description");
			model.ctime = object.getLong("ctime");
			model.img = object.getString("img");
			model.width = object.getInt("width");
			model.height = object.getInt("height");
			model.type = object.getInt("type");
			model.recommendaddr = object.getString("recommendaddr");
			// The server keys tie_type and tie_count are snake case, unlike the field names.
			model.tieType = object.getInt("tie_type");
			model.content = object.getString("content");
			model.tieCount = object.getInt("tie_count");
			list.add(model);
		}
		return list;
	}
}
