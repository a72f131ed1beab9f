/*
 * Holds one brand advert row stored by afinal, where the advert's link target depends on its type
 * and lives in a map keyed by field name. parseArray turns a server JSON array into models,
 * reading each item's linkurl object into valueMap. Only the valueMapJson string is persisted, so
 * encode must flatten valueMap into it before saving, and decode must rebuild valueMap after
 * loading. retriveIntent then reads the same map keys to open the screen for the advert. The map
 * keys (url, discuzId, topicId, brandId, brandName, productId, shopId) must stay identical across
 * parse, encode, decode and retriveIntent.
 */
package com.zl.bulogame.po;

import android.content.Context;
import android.content.Intent;

import com.zl.bulogame.ui.FragmentMallBrandedProductsActivity;
import com.zl.bulogame.ui.InvitationDetail;
import com.zl.bulogame.ui.NewsDetail;
import com.zl.bulogame.ui.ProductDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tb_brands_product_advert_model")
public class BrandsProductAdvertModel {

	@Id
	private int id;
	@Property
	private int brandId;// 品牌id
	@Property
	private int width;// ad_pic_width
	@Property
	private int height;// ad_pic_height
	@Property
	private int advertType;// ad_type
	@Property
	private String title;// ad_name
	@Property
	private String picture;// ad_pic
	/**
	 * Persisted form of valueMap; it uses the keys written by encode (for instance discuz_id), not
	 * the server's linkurl keys such as t_id or product_id.
	 */
	@Property
	private String valueMapJson;
	/**
	 * Not stored, so it is empty after a database load until decode runs; getValueMap and
	 * setValueMap share this map by reference.
	 */
	@Transient
	private Map valueMap = new HashMap<String, Object>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBrandId() {
		return brandId;
	}

	public void setBrandId(int brandId) {
		this.brandId = brandId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getAdvertType() {
		return advertType;
	}

	public void setAdvertType(int advertType) {
		this.advertType = advertType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getValueMapJson() {
		return valueMapJson;
	}

	public void setValueMapJson(String valueMapJson) {
		this.valueMapJson = valueMapJson;
	}

	public Map getValueMap() {
		return valueMap;
	}

	public void setValueMap(Map valueMap) {
		this.valueMap = valueMap;
	}

	/**
	 * Fills valueMap from valueMapJson for the current advertType, adding to or overwriting
	 * entries already in the map. Null or empty JSON leaves the map untouched, a missing key makes
	 * JSONObject.get throw, and any type other than 0, 1, 2 or 4 adds nothing.
	 */
	public void decode() throws JSONException {
		if (valueMapJson == null || "".equals(valueMapJson)) {
			return;
		}
		JSONObject json = new JSONObject(valueMapJson);
		switch (advertType) {
//		 * 0 - '网页'
//		 * 1- '帖子'
//		 * 2 - '专题'
//		 * 4 - '产品'
		case 0:
			valueMap.put("url", json.get("url"));
			break;
		case 1:
			valueMap.put("discuzId", json.get("discuz_id"));
			valueMap.put("topicId", json.get("topicId"));
			break;
		case 2:
			valueMap.put("brandId", json.get("brandId"));
			valueMap.put("brandName", json.get("brandName"));
			break;
		case 4:
			valueMap.put("productId", json.get("productId"));
			valueMap.put("shopId", json.get("shopId"));
			break;
		}

	}

	/**
	 * Rebuilds valueMapJson from valueMap using the same keys decode reads, so encode followed by
	 * decode round-trips the map. The casts throw ClassCastException if a value has another type,
	 * and for an unlisted type the result is the empty object {}.
	 */
	public void encode() throws JSONException {
		JSONObject json = new JSONObject();
		switch (advertType) {
		case 0:
			json.put("url", (String) valueMap.get("url"));
			break;
		case 1:
			json.put("discuz_id", (Integer) valueMap.get("discuzId"));
			json.put("topicId", (Integer) valueMap.get("topicId"));

			break;
		case 2:
			json.put("brandId", (Integer) valueMap.get("brandId"));
			json.put("brandName", (String) valueMap.get("brandName"));
			break;
		case 4:
			json.put("productId", (Integer) valueMap.get("productId"));
			json.put("shopId", (Integer) valueMap.get("shopId"));
			break;
		}
		valueMapJson = json.toString();
	}

	/**
	 * Chooses the target screen from the adType argument rather than the stored advertType, so
	 * callers must pass the matching type; an unlisted type returns an Intent with no component or
	 * extras.
	 */
	public Intent retriveIntent(Context context, int adType) {
		Intent intent = new Intent();
		switch (adType) {
		case 0:
			intent.setClass(context, NewsDetail.class);
			intent.putExtra("url", (String) valueMap.get("url"));
			break;
		case 1:
			intent.setClass(context, InvitationDetail.class);
			intent.putExtra("discuz_id", (Integer) valueMap.get("discuzId"));
			// The target screen receives the topic id under the extra name tie_id, not topicId.
			intent.putExtra("tie_id", (Integer) valueMap.get("topicId"));
			break;
		case 2:
			intent.setClass(context, FragmentMallBrandedProductsActivity.class);
			intent.putExtra("brandId", (Integer) valueMap.get("brandId"));
			intent.putExtra("name", (String) valueMap.get("brandName"));
			break;
		case 4:
			intent.setClass(context, ProductDetail.class);
			intent.putExtra("productId", (Integer) valueMap.get("productId"));
			intent.putExtra("shopId", (Integer) valueMap.get("shopId"));
			break;
		}
		return intent;
	}

	/**
	 * Builds one model from a server item; each get call throws JSONException when its field is
	 * missing, which aborts the whole parseArray call.
	 */
	private static BrandsProductAdvertModel parse(JSONObject json, int brandId)
			throws JSONException {
		if (json == null) {
			return null;
		}

		BrandsProductAdvertModel model = new BrandsProductAdvertModel();
		model.advertType = json.getInt("ad_type");
		model.height = json.getInt("ad_pic_height");
		model.width = json.getInt("ad_pic_width");
		model.picture = json.getString("ad_pic");
		model.title = json.getString("ad_name");
		// The argument names the owning brand; for type 2 the linked act_id goes into valueMap
		// under brandId instead and never touches this field.
		model.brandId = brandId;
		// linkurl must be present even for types the switch ignores, because getJSONObject throws
		// when it is absent.
		JSONObject subJson = json.getJSONObject("linkurl");
		switch (model.advertType) {
		case 0:
			model.valueMap.put("url", subJson.getString("url"));
			break;
		case 4:
			model.valueMap.put("shopId", subJson.getInt("shop_id"));
			model.valueMap.put("productId", subJson.getInt("product_id"));
			break;
		case 1:
			model.valueMap.put("discuzId", subJson.getInt("discuz_id"));
			model.valueMap.put("topicId", subJson.getInt("t_id"));
			break;
		case 2:
			model.valueMap.put("brandId", subJson.getInt("act_id"));
			model.valueMap.put("brandName", subJson.getString("act_name"));
			break;

		}
		return model;
	}

	/**
	 * Returns a raw list of models; a null or empty array yields an empty list, never null.
	 */
	public static ArrayList parseArray(JSONArray json, int brandId)
			throws JSONException {
		ArrayList result = new ArrayList();
		if (json == null || json.length() == 0) {
			return result;
		} else {

			for (int i = 0; i < json.length(); i++) {
				BrandsProductAdvertModel model = parse(
						json.getJSONObject(i), brandId);
				if (model != null) {
					result.add(model);
				}
			}
		}
		return result;
	}

}
