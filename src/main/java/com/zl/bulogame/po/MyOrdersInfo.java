/*
 * Parses the order list. Each JSON element becomes one order, with its product lines rebuilt as
 * ShoppingCartInfo objects through their setters. Outside parse, orders are read-only, but
 * getShoppingInfos hands out the live list, so callers that add or remove items change the order
 * itself.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单列表中的一个订单。status: 0未支付 1支付成功 2已发货 4交易成功 5交易失效 6交易取消；
 * isReturn: 0无 1退货 2换货，returnStatus 为其进度。createTime 为秒。
 */
public class MyOrdersInfo {

	private int orderId;

	private String orderNumber;

	private long createTime;

	private String receiverName;

	private double money;

	private int status;

	private int isReturn;

	private int returnStatus;

	/**
	 * Created with the object, so an order without products still gives an empty list, not null.
	 */
	private List<ShoppingCartInfo> shoppingInfos = new ArrayList<ShoppingCartInfo>();

	public int getOrderId() {
		return orderId;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public double getMoney() {
		return money;
	}

	public int getStatus() {
		return status;
	}

	public int getIsReturn() {
		return isReturn;
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	public List<ShoppingCartInfo> getShoppingInfos() {
		return shoppingInfos;
	}

	public static List<MyOrdersInfo> parse(JSONArray array) throws JSONException {
		List<MyOrdersInfo> list = new ArrayList<MyOrdersInfo>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			MyOrdersInfo info = new MyOrdersInfo();
			info.orderId = object.getInt("order_id");
			info.orderNumber = object.getString("sn");
			// The key is camel-case createTime, unlike the snake_case keys elsewhere in this
			// element.
			info.createTime = object.getLong("createTime");
			info.receiverName = object.getString("receiver");
			info.money = object.getDouble("money");
			// The keys ostatus and isReturns differ from the field names status and isReturn.
			info.status = object.getInt("ostatus");
			info.isReturn = object.getInt("isReturns");
			info.returnStatus = object.getInt("returnStatus");
			// 商品项与订单详情的 product_info 同样格式
			JSONArray products = object.getJSONArray("product_info");
			// product_info must be an array; a missing key throws, and the whole order list fails.
			for (int j = 0; j < products.length(); j++) {
				JSONObject productObject = products.getJSONObject(j);
				ShoppingCartInfo product = new ShoppingCartInfo();
				product.setProductId(productObject.getInt("product_id"));
				product.setShopId(productObject.getInt("shop_id"));
				product.setActId(productObject.getInt("act_id"));
				product.setProductTitle(productObject.getString("product_title"));
				product.setPic(productObject.getString("product_icon"));
				// The line's price goes into tagPrice; no sale price is read here.
				product.setTagPrice(productObject.getDouble("price"));
				product.setBuyNum(productObject.getInt("buy_num"));
				info.shoppingInfos.add(product);
			}
			list.add(info);
		}
		return list;
	}
}
