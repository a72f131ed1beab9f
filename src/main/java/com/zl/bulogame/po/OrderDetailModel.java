/*
 * Describes one placed order, built from a server JSON object by the static parse. It holds the
 * order code, money, status, times, remarks, return flags, products, receiver, invoice and express
 * details, the gold-to-money ratio and the payment type and time. It implements Serializable so it
 * can be passed as a whole. Every nested model it holds also has to be serializable for writing to
 * succeed.
 */
package com.zl.bulogame.po;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailModel implements Serializable {
	
	private static final long			serialVersionUID	= -5192555267161944222L;
	/**
	 * 订单号
	 */
	private String						orderCode;
	/**
	 * 总金额
	 */
	private double						money;
	/**
	 * 与现金的换算比例
	 */
	private double						goldToMoney;
	/**
	 * 订单状态
	 */
	private int							orderStatus;
	/**
	 * 支付类型
	 */
	private int							payType;
	/**
	 * 创建时间
	 */
	private long						createTime;
	/**
	 * 最后更新时间
	 */
	private long						lastUpdateTime;
	/**
	 * 留言
	 */
	private String						remarks;
	/**
	 * 发票信息
	 */
	private InvoiceMedel				invoiceModel;
	/**
	 * 物流信息
	 */
	private ExpressModel				expressModel;
	/**
	 * 收货信息
	 */
	private ConsigneeInfo				consigneeInfo;
	/**
	 * 订单商品列表
	 */
	private List<OrderProductInfo>		productInfos	= new ArrayList<OrderProductInfo>();
	/**
	 * 订单支付信息
	 */
	private Map<String, Object>			payInfo;
	/**
	 * 是否可申请
	 */
	private int							isReturn;
	/**
	 * 退货状态
	 */
	private int							returnStatus;
	
	public double getMoney() {
		return money;
	}
	
	public void setMoney(double money) {
		this.money = money;
	}
	
	public double getGoldToMoney() {
		return goldToMoney;
	}
	
	public void setGoldToMoney(double goldToMoney) {
		this.goldToMoney = goldToMoney;
	}
	
	public int getOrderStatus() {
		return orderStatus;
	}
	
	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}
	
	public int getPayType() {
		return payType;
	}
	
	public void setPayType(int payType) {
		this.payType = payType;
	}
	
	public long getCreateTime() {
		return createTime;
	}
	
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	
	public String getOrderCode() {
		return orderCode;
	}
	
	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}
	
	public String getRemarks() {
		return remarks;
	}
	
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	
	public ConsigneeInfo getConsigneeInfo() {
		return consigneeInfo;
	}
	
	public void setConsigneeInfo(ConsigneeInfo consigneeInfo) {
		this.consigneeInfo = consigneeInfo;
	}

	public ExpressModel getExpressModel() {
		return expressModel;
	}

	public void setExpressModel(ExpressModel expressModel) {
		this.expressModel = expressModel;
	}

	public InvoiceMedel getInvoiceModel() {
		return invoiceModel;
	}

	public void setInvoiceModel(InvoiceMedel invoiceModel) {
		this.invoiceModel = invoiceModel;
	}

	public int getIsReturn() {
		return isReturn;
	}
	
	public void setIsReturn(int isReturn) {
		this.isReturn = isReturn;
	}
	
	public int getReturnStatus() {
		return returnStatus;
	}
	
	public void setReturnStatus(int returnStatus) {
		this.returnStatus = returnStatus;
	}
	
	public List<OrderProductInfo> getProductInfos() {
		return productInfos;
	}
	
	public void setProductInfos(List<OrderProductInfo> productInfos) {
		this.productInfos = productInfos;
	}
	
	/**
	 * Returns null for a null or empty object. Otherwise every key read here must be present,
	 * because the org.json getters throw JSONException on a missing key, and no partial model is
	 * returned. Server names differ from field names: sn fills orderCode, ostatus fills
	 * orderStatus, notes fills remarks and isReturns fills isReturn.
	 */
	public static OrderDetailModel parse(JSONObject obj) throws JSONException {
		OrderDetailModel model = null;
		if (obj == null || obj.length() <= 0)
			return model;
		model = new OrderDetailModel();
		model.orderCode = obj.getString("sn");
		model.money = obj.getDouble("money");
		model.orderStatus = obj.getInt("ostatus");
		model.payType = obj.getInt("payType");
		model.createTime = obj.getLong("createTime");
		model.lastUpdateTime = obj.getLong("lastUpdateTime");
		model.remarks = obj.getString("notes");
		model.isReturn = obj.getInt("isReturns");
		model.returnStatus = obj.getInt("returnStatus");
		// Products are appended to the list created with the field rather than assigned, so a
		// model returned from parse always has a non-null product list.
		model.productInfos.addAll(OrderProductInfo.parse(obj.getJSONArray("product_info")));
		model.consigneeInfo = ConsigneeInfo.parse(obj.getJSONObject("receiver_info"));
		model.invoiceModel = InvoiceMedel.parse(obj.getJSONObject("invoice_info"));
		model.expressModel = ExpressModel.parse(obj.getJSONObject("express_info"));
		// The gold and pay_info keys must exist. An empty gold object leaves goldToMoney at zero,
		// and an empty pay_info object leaves payInfo null.
		JSONObject goldObj = obj.getJSONObject("gold");
		if (goldObj != null && goldObj.length() > 0) {
			model.goldToMoney = goldObj.getDouble("gold2money");
		}
		JSONObject payObj = obj.getJSONObject("pay_info");
		if (payObj != null && payObj.length() > 0) {
			// payInfo stores "payType" as a boxed Integer and "payTime" as a boxed Long, so
			// readers must cast to those types. For example, {payType:2, payTime:100} gives 2 and
			// 100L.
			model.payInfo = new HashMap<String, Object>();
			model.payInfo.put("payType", payObj.getInt("payType"));
			model.payInfo.put("payTime", payObj.getLong("payTime"));
		}
		return model;
	}
}
