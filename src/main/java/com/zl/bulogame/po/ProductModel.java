/*
 * Represents a product of a brand activity, stored in tb_product, where the label list lives only
 * as text in the labelsJson column. parseArray fills the fields from server JSON, copies the
 * labels array as text and calls decode, so labels is ready at once. encode goes the other way and
 * must run before a save, or the column keeps stale text. labels is never null: it starts empty,
 * and decodeLabels returns a new empty array on every failure path.
 */
package com.zl.bulogame.po;

import android.text.TextUtils;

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
 * 品牌活动下的商品，按 brandId 缓存。labels 不是列：保存前 encode()，读出后 decode()。
 */
@Table(name = "tb_product")
public class ProductModel {

	@Id
	private int id;

	@Property
	private int brandId;

	@Property
	private int productId;

	@Property
	private int shopId;

	@Property
	private String productIcon;

	@Property
	private String productIntro;

	@Property
	private double originalCost;

	@Property
	private double currentCost;

	@Property
	private int saleNum;

	@Property
	private String labelsJson;

	@Transient
	private String[] labels = new String[0];

	public int getProductId() {
		return productId;
	}

	public int getShopId() {
		return shopId;
	}

	public String getProductIcon() {
		return productIcon;
	}

	public String getProductIntro() {
		return productIntro;
	}

	public double getOriginalCost() {
		return originalCost;
	}

	public double getCurrentCost() {
		return currentCost;
	}

	public int getSaleNum() {
		return saleNum;
	}

	public String[] getLabels() {
		return labels;
	}

	/** labels 写入 labelsJson，如 ["包邮","赠品"]。 */
	public void encode() {
		JSONArray array = new JSONArray();
		for (String label : labels) {
			array.put(label);
		}
		// An empty labels array writes "[]", which decodeLabels later turns back into a length-0
		// array.
		labelsJson = array.toString();
	}

	/** 由 labelsJson 还原 labels。 */
	public void decode() {
		labels = decodeLabels(labelsJson);
	}

	/**
	 * JSON 字符串数组转为 String[]；为空或不是 JSON 数组时返回空数组。
	 */
	static String[] decodeLabels(String json) {
		// Null or empty text skips parsing. Text that is not a JSON array, for example "abc",
		// lands in the catch. Both return a length-0 array instead of throwing.
		if (TextUtils.isEmpty(json)) {
			return new String[0];
		}
		try {
			JSONArray array = new JSONArray(json);
			String[] result = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				result[i] = array.getString(i);
			}
			return result;
		} catch (JSONException e) {
			return new String[0];
		}
	}

	/**
	 * 解析某个品牌活动的商品列表，每项记下 brandId。
	 */
	public static List<ProductModel> parseArray(JSONArray array, int brandId) throws JSONException {
		List<ProductModel> list = new ArrayList<ProductModel>();
		// A null array gives an empty list; a missing key or wrong type throws and drops the whole
		// list.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			ProductModel model = new ProductModel();
			model.brandId = brandId;
			model.productId = object.getInt("product_id");
			model.shopId = object.getInt("shop_id");
			// The server's pic key fills productIcon, and product_title fills productIntro.
			model.productIcon = object.getString("pic");
			model.productIntro = object.getString("product_title");
			model.originalCost = object.getDouble("tag_price");
			model.currentCost = object.getDouble("sale_price");
			model.saleNum = object.getInt("sale_num");
			// getJSONArray throws if labels is missing. The array is kept as text, and decode
			// rebuilds the String[] from that same text.
			model.labelsJson = object.getJSONArray("labels").toString();
			model.decode();
			list.add(model);
		}
		return list;
	}
}
