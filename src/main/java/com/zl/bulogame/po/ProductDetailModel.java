/*
 * Holds what a product detail screen shows, parsed from one server JSON object. That covers shop
 * and product identity and text, three prices, sales and stock counts, gold-coin exchange data, a
 * delivery link, promotion labels, pictures, specifications, comments and customer service
 * entries. The static parse reads comments and customer services from the top level and every
 * other field from the nested details object. The labels, pictures, specifications and graphic
 * detail lists start empty and parse appends to them. comments and customerServices stay null
 * until parse assigns them.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailModel {
	/**
	 * 商铺ID
	 */
	private int					shopId;
	/**
	 * 商铺名称
	 */
	private String				shopName;
	/**
	 * 产品ID
	 */
	private int					productId;
	/**
	 * 产品标题
	 */
	private String				productTitle;
	/**
	 * 产品简介
	 */
	private String				productIntros;
	/**
	 * 产品名称
	 */
	private String				productName;
	/**
	 * 产品原价
	 */
	private double				originalCost;
	/**
	 * 产品现价
	 */
	private double				currentCost;
	/**
	 * 市场价
	 */
	private double				marketCost;
	/**
	 * 销售数量
	 */
	private int					saleNum;
	/**
	 * 库存数
	 */
	private int					inventoryNum;
	/**
	 * 评论数目
	 */
	private int					commentsCount;
	/**
	 * 兑换金币数
	 */
	private int					gold;
	/**
	 * 金币兑换金额比例
	 */
	private double				goldToMoneyRatio;
	/**
	 * 使用金币可兑换的金额数
	 */
	private double				goldToMoney;
	/**
	 * 配送url
	 */
	private String				deliveryUrl;
	/**
	 * 标签
	 */
	private List<String>		labels				= new ArrayList<String>();
	/**
	 * 产品图片
	 */
	private List<PictureModel>	productPictures		= new ArrayList<PictureModel>();
	/**
	 * 产品规格
	 */
	private List<Map<String, String>>	specifications			= new ArrayList<Map<String, String>>();
	/**
	 * 产品图文详情
	 */
	private List<PictureModel>	graphicDetails		= new ArrayList<PictureModel>();
	/**
	 * 用户评论
	 */
	private List<ProductCommentModel>	comments;
	/**
	 * 客服
	 */
	private List<CustomerServiceModel>			customerServices;
	
	public double getOriginalCost() {
		return originalCost;
	}
	
	public void setOriginalCost(double originalCost) {
		this.originalCost = originalCost;
	}
	
	public double getCurrentCost() {
		return currentCost;
	}
	
	public void setCurrentCost(double currentCost) {
		this.currentCost = currentCost;
	}
	
	public double getMarketCost() {
		return marketCost;
	}
	
	public void setMarketCost(double marketCost) {
		this.marketCost = marketCost;
	}
	
	public int getSaleNum() {
		return saleNum;
	}
	
	public void setSaleNum(int saleNum) {
		this.saleNum = saleNum;
	}
	
	public int getInventoryNum() {
		return inventoryNum;
	}
	
	public void setInventoryNum(int inventoryNum) {
		this.inventoryNum = inventoryNum;
	}
	
	public int getShopId() {
		return shopId;
	}
	
	public void setShopId(int shopId) {
		this.shopId = shopId;
	}
	
	public int getProductId() {
		return productId;
	}
	
	public void setProductId(int productId) {
		this.productId = productId;
	}
	
	public int getCommentsCount() {
		return commentsCount;
	}
	
	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}
	
	public int getGold() {
		return gold;
	}
	
	public void setGold(int gold) {
		this.gold = gold;
	}
	
	public double getGoldToMoneyRatio() {
		return goldToMoneyRatio;
	}
	
	public void setGoldToMoneyRatio(double goldToMoneyRatio) {
		this.goldToMoneyRatio = goldToMoneyRatio;
	}
	
	public double getGoldToMoney() {
		return goldToMoney;
	}
	
	public void setGoldToMoney(double goldToMoney) {
		this.goldToMoney = goldToMoney;
	}
	
	public String getDeliveryUrl() {
		return deliveryUrl;
	}
	
	public void setDeliveryUrl(String deliveryUrl) {
		this.deliveryUrl = deliveryUrl;
	}
	
	public String getProductTitle() {
		return productTitle;
	}
	
	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}
	
	public String getProductName() {
		return productName;
	}
	
	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	public String getProductIntros() {
		return productIntros;
	}
	
	public void setProductIntros(String productIntros) {
		this.productIntros = productIntros;
	}
	
	public String getShopName() {
		return shopName;
	}
	
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	
	public List<String> getLabels() {
		return labels;
	}
	
	public void setLabels(List<String> labels) {
		this.labels = labels;
	}
	
	public List<PictureModel> getProductPictures() {
		return productPictures;
	}
	
	public void setProductPictures(List<PictureModel> productPictures) {
		this.productPictures = productPictures;
	}
	
	public List<Map<String, String>> getSpecifications() {
		return specifications;
	}
	
	public void setSpecifications(List<Map<String, String>> specifications) {
		this.specifications = specifications;
	}
	
	public List<PictureModel> getGraphicDetails() {
		return graphicDetails;
	}
	
	public void setGraphicDetails(List<PictureModel> graphicDetails) {
		this.graphicDetails = graphicDetails;
	}
	
	public List<ProductCommentModel> getComments() {
		return comments;
	}
	
	public void setComments(List<ProductCommentModel> comments) {
		this.comments = comments;
	}
	
	public List<CustomerServiceModel> getCustomerServices() {
		return customerServices;
	}
	
	public void setCustomerServices(List<CustomerServiceModel> customerServices) {
		this.customerServices = customerServices;
	}
	
	/**
	 * Unlike the order models, this returns an empty model rather than null for a null object, so
	 * callers get zero prices and empty lists. For a non-null object every key read must exist,
	 * including details and goldInfo, or a JSONException propagates and no model is returned.
	 */
	public static ProductDetailModel parse(JSONObject obj) throws JSONException {
		ProductDetailModel model = new ProductDetailModel();
		if (obj == null)
			return model;
		// These two top-level arrays are handed to their own parsers before details is read; if
		// any later key is missing, the exception still discards them along with the rest.
		model.comments = ProductCommentModel.parse(obj.getJSONArray("pinlun"));
		model.customerServices = CustomerServiceModel.parse(obj.getJSONArray("CustomerServices"));
		JSONObject dateilObj = obj.getJSONObject("details");
		model.shopId = dateilObj.getInt("shop_id");
		model.shopName = dateilObj.getString("shop_name");
		model.productId = dateilObj.getInt("product_id");
		model.productTitle = dateilObj.getString("product_title");
		model.productIntros = dateilObj.getString("product_intros");
		model.productName = dateilObj.getString("product_name");
		// tag_price fills originalCost, sale_price fills currentCost and average_price fills
		// marketCost; the server names do not match the field names, so keep this mapping in mind
		// when adding a price.
		model.originalCost = dateilObj.getDouble("tag_price");
		model.currentCost = dateilObj.getDouble("sale_price");
		model.marketCost = dateilObj.getDouble("average_price");
		model.saleNum = dateilObj.getInt("sale_num");
		model.inventoryNum = dateilObj.getInt("num");
		model.commentsCount = dateilObj.getInt("pinglun_num");
		model.gold = dateilObj.getInt("gold");
		// goldInfo supplies both the per-coin ratio and a money amount; goldToMoney is taken as
		// given, not computed from gold times the ratio.
		model.goldToMoneyRatio = dateilObj.getJSONObject("goldInfo").getDouble("1gold2RMB");
		model.goldToMoney = dateilObj.getJSONObject("goldInfo").getDouble("gold2money");
		model.deliveryUrl = dateilObj.getString("deliveryURL");
		JSONArray picArray = dateilObj.getJSONArray("product_picture");
		// Each product picture keeps only height, width and the URL read from the pic key;
		// elements are added in array order.
		for (int i = 0; i < picArray.length(); i++) {
			PictureModel picModel = new PictureModel();
			picModel.setHeight(picArray.getJSONObject(i).getInt("height"));
			picModel.setWidth(picArray.getJSONObject(i).getInt("width"));
			picModel.setUrl(picArray.getJSONObject(i).getString("pic"));
			model.productPictures.add(picModel);
		}
		JSONArray graphicArray = dateilObj.getJSONArray("extend_intros");
		// Graphic detail entries read the same three picture keys plus text and title, which fill
		// intro and title on each PictureModel.
		for (int j = 0; j < graphicArray.length(); j++) {
			PictureModel picModel = new PictureModel();
			picModel.setHeight(graphicArray.getJSONObject(j).getInt("height"));
			picModel.setWidth(graphicArray.getJSONObject(j).getInt("width"));
			picModel.setUrl(graphicArray.getJSONObject(j).getString("pic"));
			picModel.setIntro(graphicArray.getJSONObject(j).getString("text"));
			picModel.setTitle(graphicArray.getJSONObject(j).getString("title"));
			model.graphicDetails.add(picModel);
		}
		JSONArray specArray = dateilObj.getJSONArray("specifications");
		// Each specification becomes a two-entry map keyed "name" and "val". For example,
		// {"name":"Weight","val":"500g"} yields name=Weight and val=500g. The list keeps server
		// order.
		for(int k=0;k<specArray.length();k++){
			Map<String, String> spec = new HashMap<String, String>();
			spec.put("name", specArray.getJSONObject(k).getString("name"));
			spec.put("val", specArray.getJSONObject(k).getString("val"));
			model.specifications.add(spec);
		}
		JSONArray proArray = dateilObj.getJSONArray("promotion");
		// Only the name of each promotion entry is kept, appended to labels in array order; other
		// keys in those objects are ignored.
		for(int l=0;l<proArray.length();l++){
			model.labels.add(proArray.getJSONObject(l).getString("name"));
		}
		return model;
	}
}
