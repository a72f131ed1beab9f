/*
 * Holds one hot-selling product as a table row and builds lists of them from a server JSON array.
 * Labels are kept twice: labelsJson is the stored form and labels the in-memory array, and decode
 * turns the first into the second through ProductModel.decodeLabels. parseArray fills both and
 * stamps each item with a uid read once from Global.
 */
package com.zl.bulogame.po;

import com.zl.bulogame.ui.Global;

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
 * 商城首页的热销商品，按 currentUID 缓存。labels 以 labelsJson 存储，读出后调用 decode()。
 */
@Table(name = "tb_hot_product")
public class HotProductModel {

	@Id
	private int id;

	@Property
	private int productId;

	@Property
	private int shopId;

	@Property
	private int brandId;

	@Property
	private String productTitle;

	@Property
	private String pic;

	@Property
	private double tagPrice;// 原价

	@Property
	private double salePrice;// 现价

	@Property
	private int saleNum;

	@Property
	private String labelsJson;

	@Property
	private int currentUID;

	@Transient
	private String[] labels = new String[0];

	public int getProductId() {
		return productId;
	}

	public int getShopId() {
		return shopId;
	}

	public int getBrandId() {
		return brandId;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public String getPic() {
		return pic;
	}

	public double getTagPrice() {
		return tagPrice;
	}

	public double getSalePrice() {
		return salePrice;
	}

	public int getSaleNum() {
		return saleNum;
	}

	public String[] getLabels() {
		return labels;
	}

	/**
	 * 由 labelsJson 还原 labels；为空或不是 JSON 数组时 labels 为空数组。
	 */
	public void decode() {
		labels = ProductModel.decodeLabels(labelsJson);
	}

	/**
	 * 解析热销商品，每项归当前登录用户。
	 */
	public static List<HotProductModel> parseArray(JSONArray array) throws JSONException {
		List<HotProductModel> list = new ArrayList<HotProductModel>();
		// Read once before the loop, so all items from one call share the same uid.
		int uid = Global.get().getUid();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			HotProductModel model = new HotProductModel();
			model.productId = object.getInt("product_id");
			model.shopId = object.getInt("shop_id");
			// The JSON key act_id is stored in brandId.
			model.brandId = object.getInt("act_id");
			model.productTitle = object.getString("product_title");
			model.pic = object.getString("pic");
			model.tagPrice = object.getDouble("tag_price");
			model.salePrice = object.getDouble("sale_price");
			model.saleNum = object.getInt("sale_num");
			// toString re-serializes the array, so the stored text is JSON written by org.json
			// rather than the raw server text; a missing labels key throws.
			model.labelsJson = object.getJSONArray("labels").toString();
			// decode runs right away, so returned items need no extra call before getLabels.
			model.decode();
			model.currentUID = uid;
			list.add(model);
		}
		return list;
	}
}
