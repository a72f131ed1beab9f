/*
 * Holds the values of one WeChat payment order as the server returns them in a JSON object. parse
 * is the only code that fills an instance from JSON. The getters hand the values to the code that
 * starts the payment, and the setters let callers build or change an instance by hand.
 */
package com.zl.bulogame.po;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付信息
 */
public class WechatPayInfo {

	/**
	 * 微信分配的商户号
	 */
	private String partnerId;
	/**
	 * 随机字符串
	 */
	private String nonceStr;
	/**
	 * 微信返回的支付交易会话ID
	 */
	private String prePayId;
	/**
	 * 扩展字段
	 */
	private String packageValue;
	/**
	 * 签名
	 */
	private String sign;

	/**
	 * 时间戳
	 */
	private long timeStamp;

	/**
	 * 订单号
	 */
	private String sn;

	/**
	 * 订单标题
	 */
	private String orderTitle;

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}

	public String getPackageValue() {
		return packageValue;
	}

	public void setPackageValue(String packageValue) {
		this.packageValue = packageValue;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getOrderTitle() {
		return orderTitle;
	}

	public void setOrderTitle(String orderTitle) {
		this.orderTitle = orderTitle;
	}

	public String getPrePayId() {
		return prePayId;
	}

	public void setPrePayId(String prePayId) {
		this.prePayId = prePayId;
	}

	/**
	 * 解析，对象为空时返回null
	 */
	public static WechatPayInfo parse(JSONObject obj) throws JSONException {
		WechatPayInfo payInfo = null;
		// An empty object such as {} also yields null, the same as a null argument.
		if (obj != null && obj.length() > 0) {
			payInfo = new WechatPayInfo();
			// Each getString and getLong throws JSONException when its key is missing, so parse
			// either returns a fully filled object or throws, never a partly filled one.
			payInfo.nonceStr = obj.getString("noncestr");
			payInfo.orderTitle = obj.getString("orderTitle");
			payInfo.packageValue = obj.getString("packageValue");
			payInfo.partnerId = obj.getString("partnerId");
			// The signature comes from the key "newSign". The nonce and prepay id keys are all
			// lower case, so these keys do not follow the field names.
			payInfo.sign = obj.getString("newSign");
			payInfo.sn = obj.getString("sn");
			payInfo.timeStamp = obj.getLong("timeStamp");
			payInfo.prePayId = obj.getString("prepayid");
		}
		return payInfo;
	}
}
