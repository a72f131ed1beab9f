/*
 * Describes one product line of an order. parse builds instances from the server's JSON array, the
 * getters expose the values, and encodeJson turns one back into the four fields an order
 * submission needs. Instances are filled only by parse, since no setters exist.
 */
package com.zl.bulogame.po;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单确认或订单详情中的一件商品；随 OrderDetailModel 序列化传递。
 */
public class OrderProductInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the field set stays the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	private int productId;

	private int shopId;

	private int actId;

	private String productTitle;

	private String productIcon;

	private double price;

	private int buyNum;

	public int getProductId() {
		return productId;
	}

	public int getShopId() {
		return shopId;
	}

	public int getActId() {
		return actId;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public String getProductIcon() {
		return productIcon;
	}

	public double getPrice() {
		return price;
	}

	public int getBuyNum() {
		return buyNum;
	}

	/**
	 * 提交订单用的商品项：act_id, shop_id, product_id, num。
	 */
	public JSONObject encodeJson() {
		JSONObject object = new JSONObject();
		// A JSONException here is only printed, and the object is still returned, possibly without
		// the later keys.
		try {
			object.put("act_id", actId);
			object.put("shop_id", shopId);
			object.put("product_id", productId);
			object.put("num", buyNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static List<OrderProductInfo> parse(JSONArray array) throws JSONException {
		List<OrderProductInfo> list = new ArrayList<OrderProductInfo>();
		// A null array gives an empty list. An element missing any of the seven keys, or holding a
		// wrong type, makes the getter throw, and the items read so far are lost with it.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			OrderProductInfo info = new OrderProductInfo();
			info.productId = object.getInt("product_id");
			info.shopId = object.getInt("shop_id");
			info.actId = object.getInt("act_id");
			info.productTitle = object.getString("product_title");
			info.productIcon = object.getString("product_icon");
			info.price = object.getDouble("price");
			info.buyNum = object.getInt("buy_num");
			list.add(info);
		}
		return list;
	}
}
