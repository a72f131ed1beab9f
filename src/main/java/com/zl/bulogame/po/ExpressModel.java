/*
 * Holds shipping details read from a JSON object by parse. It implements Serializable with a fixed
 * serialVersionUID, so serialized copies stay compatible while the fields stay the same.
 */
package com.zl.bulogame.po;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressModel implements Serializable {

	private static final long serialVersionUID = 8775112455653069237L;

	private String expressSn; // 快递单号
	private String expressHabit; // 快递公司习惯
	private String expressCompany; // 快递公司
	private double deliveryCost; // 寄件费用
	private String shipAddress; // 发件地址
	/**
	 * Kept as a double because parse reads deliveryTime with getDouble; no unit conversion is
	 * done.
	 */
	private double shipTime; // 发货时间

	public String getExpressSn() {
		return expressSn;
	}

	public void setExpressSn(String expressSn) {
		this.expressSn = expressSn;
	}

	public String getExpressHabit() {
		return expressHabit;
	}

	public void setExpressHabit(String expressHabit) {
		this.expressHabit = expressHabit;
	}

	public String getExpressCompany() {
		return expressCompany;
	}

	public void setExpressCompany(String expressCompany) {
		this.expressCompany = expressCompany;
	}

	public double getDeliveryCost() {
		return deliveryCost;
	}

	public void setDeliveryCost(double deliveryCost) {
		this.deliveryCost = deliveryCost;
	}

	public String getShipAddress() {
		return shipAddress;
	}

	public void setShipAddress(String shipAddress) {
		this.shipAddress = shipAddress;
	}

	public double getShipTime() {
		return shipTime;
	}

	public void setShipTime(double shipTime) {
		this.shipTime = shipTime;
	}


	public static ExpressModel parse(JSONObject jsonObject) throws JSONException {
		// An empty object counts as no shipping info and gives null, so callers handle null as
		// well as a model; a non-empty object must hold all six keys, or getString or getDouble
		// throws.
		if (jsonObject == null || jsonObject.length() <= 0) {
			return null;
		}
		ExpressModel expressModel = new ExpressModel();
		expressModel.setDeliveryCost(jsonObject.getDouble("express_fee"));
		expressModel.setExpressCompany(jsonObject.getString("express_company"));
		expressModel.setExpressHabit(jsonObject.getString("express_habit"));
		expressModel.setExpressSn(jsonObject.getString("express_sn"));
		// shipAddress is filled from the goods_company key.
		expressModel.setShipAddress(jsonObject.getString("goods_company"));
		expressModel.setShipTime(jsonObject.getDouble("deliveryTime"));
		return expressModel;
	}

}
