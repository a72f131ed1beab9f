/*
 * Holds one hot-recommendation item for tb_community_recommend and turns a server JSON array into
 * a list of them. parseArray copies each key into a fresh object. There are no setters, so values
 * come only from parsing or from rows the ORM loads.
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
 * 社区首页的热门推荐。type 1 时 recommendaddr 为 "discuzId||topicId"，否则为网页地址。
 */
@Table(name = "tb_community_recommend")
public class CommunityRecommendModel {

	/**
	 * Table row key; parseArray leaves it unset.
	 */
	@Id
	private int id;

	@Property
	private String title;

	@Property
	private String description;

	@Property
	private String img;

	@Property
	private long ctime;

	@Property
	private int type;

	@Property
	private String recommendaddr;

	@Property
	private int discuz_id;

	@Property
	private String discuzName;

	@Property
	private String discuz_icon;

	@Property
	private String board_mood;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImg() {
		return img;
	}

	public long getCtime() {
		return ctime;
	}

	public int getType() {
		return type;
	}

	public String getRecommendaddr() {
		return recommendaddr;
	}

	public int getDiscuz_id() {
		return discuz_id;
	}

	public String getDiscuzName() {
		return discuzName;
	}

	public String getDiscuz_icon() {
		return discuz_icon;
	}

	public String getBoard_mood() {
		return board_mood;
	}

	public static List<CommunityRecommendModel> parseArray(JSONArray array) throws JSONException {
		List<CommunityRecommendModel> list = new ArrayList<CommunityRecommendModel>();
		// A null array returns an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CommunityRecommendModel model = new CommunityRecommendModel();
			// Each key is required; one missing key makes getString or getInt throw JSONException,
			// and the whole list is lost.
			model.title = object.getString("title");
			model.description = object.getString("description");
			model.img = object.getString("img");
			// Read as long, so values beyond int range are kept.
			model.ctime = object.getLong("ctime");
			model.type = object.getInt("type");
			// Stored as raw text whatever type is; this method neither checks type nor splits the
			// address.
			model.recommendaddr = object.getString("recommendaddr");
			model.discuz_id = object.getInt("discuz_id");
			// The JSON key is discuz_name while the field is discuzName; the other keys match
			// their field names.
			model.discuzName = object.getString("discuz_name");
			model.discuz_icon = object.getString("discuz_icon");
			model.board_mood = object.getString("board_mood");
			list.add(model);
		}
		return list;
	}
}
