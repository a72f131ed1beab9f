/*
 * Plain mutable holder for one product entry, filled through setters by the code that parses it.
 * It has no parsing, persistence or arithmetic of its own, so keeping buyNum, addNum and the stock
 * limits consistent is left to callers.
 */
package com.zl.bulogame.po;

/**
 * 购物车、搜索结果或订单中的一件商品。buyNum 为服务器上的数量，addNum 为本地尚未提交的增减。
 */
public class ShoppingCartInfo {

	private int shopId;

	private String shopName;

	private int productId;

	private String productTitle;

	private int actId;

	private String pic;

	private int width;

	private int height;

	private double tagPrice;// 原价

	private double salePrice;// 现价

	private int buyNum;

	/**
	 * As a local delta, addNum can be negative and defaults to 0. For example, buyNum 3 with
	 * addNum -1 stands for 2 items once submitted.
	 */
	private int addNum;

	private int num;// 库存

	private int reserveNum;// 可购买的最大数量

	/**
	 * Tick state, defaulting to false; its accessors keep the seleted spelling.
	 */
	private boolean seleted;

	public int getShopId() {
		return shopId;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}

	public int getActId() {
		return actId;
	}

	public void setActId(int actId) {
		this.actId = actId;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public double getTagPrice() {
		return tagPrice;
	}

	public void setTagPrice(double tagPrice) {
		this.tagPrice = tagPrice;
	}

	public double getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(double salePrice) {
		this.salePrice = salePrice;
	}

	public int getBuyNum() {
		return buyNum;
	}

	public void setBuyNum(int buyNum) {
		this.buyNum = buyNum;
	}

	public int getAddNum() {
		return addNum;
	}

	public void setAddNum(int addNum) {
		this.addNum = addNum;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getReserveNum() {
		return reserveNum;
	}

	public void setReserveNum(int reserveNum) {
		this.reserveNum = reserveNum;
	}

	public boolean isSeleted() {
		return seleted;
	}

	public void setSeleted(boolean seleted) {
		this.seleted = seleted;
	}
}
