/*
 * Holds the data for an order confirmation built from one server JSON object: the consignee, the
 * payment options, the product lines, the order total, the postage and the gold-coin limits. Only
 * the static parse fills it from JSON; the getters and setters just expose the fields.
 */
package com.zl.bulogame.po;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmationModel {
	/**
	 * 订单金额
	 */
	private double									totalPrice;
	/**
	 * 总金币数
	 */
	private int										totalGold;
	/**
	 * 最大使用金币数
	 */
	private int										maxUseGold;
	/**
	 * 金币与金额的换算比例
	 */
	private double									goldToMoneyRatio;
	/**
	 * 邮费
	 */
	private int										postage;
	
	private ConsigneeInfo							consigneeInfo;
	/**
	 * 支付信息
	 */
	private List<PayInfo>							payInfos;
	/**
	 * 商品详情信息列表
	 */
	private List<OrderProductInfo>					productInfos;
	
	public double getTotalPrice() {
		return totalPrice;
	}
	
	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}
	
	public int getTotalGold() {
		return totalGold;
	}
	
	public void setTotalGold(int totalGold) {
		this.totalGold = totalGold;
	}
	
	public int getMaxUseGold() {
		return maxUseGold;
	}
	
	public void setMaxUseGold(int maxUseGold) {
		this.maxUseGold = maxUseGold;
	}
	
	public double getGoldToMoneyRatio() {
		return goldToMoneyRatio;
	}
	
	public void setGoldToMoneyRatio(double goldToMoneyRatio) {
		this.goldToMoneyRatio = goldToMoneyRatio;
	}
	
	public int getPostage() {
		return postage;
	}
	
	public void setPostage(int postage) {
		this.postage = postage;
	}
	
	public ConsigneeInfo getConsigneeInfo() {
		return consigneeInfo;
	}
	
	public void setConsigneeInfo(ConsigneeInfo consigneeInfo) {
		this.consigneeInfo = consigneeInfo;
	}
	
	public List<PayInfo> getPayInfos() {
		return payInfos;
	}
	
	public void setPayInfos(List<PayInfo> payInfos) {
		this.payInfos = payInfos;
	}
	
	public List<OrderProductInfo> getProductInfos() {
		return productInfos;
	}
	
	public void setProductInfos(List<OrderProductInfo> productInfos) {
		this.productInfos = productInfos;
	}
	
	/**
	 * Returns null for a null or empty object. Every key read here must exist, since the org.json
	 * getters throw JSONException on a missing key, and the partly built model is then dropped
	 * with the exception.
	 */
	public static OrderConfirmationModel parse(JSONObject object) throws JSONException {
		OrderConfirmationModel model = null;
		if (object == null || object.length() <= 0)
			return model;
		model = new OrderConfirmationModel();
		model.consigneeInfo = ConsigneeInfo.parse(object.getJSONObject("default_add"));
		model.payInfos = PayInfo.parse(object.getJSONArray("pay_type"));
		model.productInfos = OrderProductInfo.parse(object.getJSONArray("details"));
		model.totalPrice = object.getDouble("total_prices");
		// Postage is read as a double and cast to int, which truncates toward zero, so 12.8
		// becomes 12.
		model.postage = (int) object.getDouble("postage");
		JSONObject obj = object.getJSONObject("gold");
		// An empty gold object leaves the ratio and both gold counts at zero; the gold key itself
		// must still be present, or getJSONObject throws first.
		if (obj != null && obj.length() > 0) {
			model.goldToMoneyRatio = obj.getDouble("1gold2RMB");
			model.totalGold = obj.getInt("userTotal");
			model.maxUseGold = obj.getInt("orderTotal");
		}
		return model;
	}
}
