// The backend stand-in of this project: orders area (the address book and its regions, invoice
// kinds, confirming and placing an order from the cart, my orders, an order's detail and
// cancelling, the pay requests for WeChat and Alipay, returns and exchanges, product reviews).
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * addresses (id, uid, nation, province, city, district, address, postcode, phone, receiver,
 * selected) hold the address books; regions (id, pid, name; pid 0 for a province) the places;
 * invoice_types (type, name) the invoice kinds; orders (order_id, sn, uid, money, ostatus 0 unpaid,
 * 1 paid, 6 cancelled, products, receiver_info, ...) the orders; order_returns the return and
 * exchange requests; order_pictures the pictures uploaded for returns and reviews. An order is
 * paid only when the payment service tells the shop (no stand-in does: billing answers unpaid).
 */
final class Orders implements Area {

	static final int PAGE_SIZE = 10;
	/** The shop's delivery terms: orders under this sum pay the postage below. */
	static final double FREE_POSTAGE_OVER = 59;
	static final double POSTAGE = 8;

	private final Store store;

	Orders(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/mall/myorders/addresslist", this::addressList);
		router.register("/mall/myorders/addnewaddress", this::addAddress);
		router.register("/mall/myorders/editAddress", this::editAddress);
		router.register("/index.php/mall/shop/getProvince", this::regions);
		router.register("/mall/myorders/getInvoiceInfo", this::invoiceInfo);
		router.register("/mall/myorders/confirmOrder", this::confirmOrder);
		router.register("/mall/myorders/createOrder", this::createOrder);
		router.register("/mall/myorders/getList", this::orderList);
		router.register("/mall/myorders/orderDetail", this::orderDetail);
		router.register("/mall/myorders/cancelOrder", this::cancelOrder);
		router.register("/mall/pay/weixin", this::payWeixin);
		router.register("/mall/pay/alipaysign", this::payAlipay);
		router.register("/uploads/applyReturnPic", this::uploadPicture);
		router.register("/uploads/addcommentspic", this::uploadPicture);
		router.register("/mall/myorders/applyReturn", this::applyReturn);
		router.register("/mall/products/addcomments", this::addComment);
	}

	String addressList(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONArray list = new JSONArray();
		for (JSONObject address : store.findAll("addresses", "uid", user.getInt("uid"))) {
			list.put(addressOf(address));
		}
		return Json.ok(list);
	}

	/** A new address; the first one, or one marked selected, becomes the default. */
	String addAddress(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject address = new JSONObject();
		address.put("id", store.nextId("addresses", "id"));
		address.put("uid", user.getInt("uid"));
		String refused = fillAddress(address, request);
		if (refused != null) {
			return Json.ret(1, refused);
		}
		boolean first = store.findAll("addresses", "uid", user.getInt("uid")).isEmpty();
		store.insert("addresses", address);
		select(address, first || request.intParam("selected", 0) == 1);
		return Json.ok(addressOf(address));
	}

	String editAddress(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject address = store.find("addresses", "id", request.intParam("id", 0));
		if (address == null || address.optInt("uid") != user.getInt("uid")) {
			return Json.ret(Json.NO_DATA, "地址不存在");
		}
		String refused = fillAddress(address, request);
		if (refused != null) {
			return Json.ret(1, refused);
		}
		if (request.intParam("selected", 0) == 1) {
			select(address, true);
		}
		return Json.ok(addressOf(address));
	}

	private static String fillAddress(JSONObject address, Request request) throws JSONException {
		for (String key : new String[] { "receiver", "phone", "province", "district", "address" }) {
			if (request.param(key, "").trim().isEmpty()) {
				return "收货信息不完整";
			}
		}
		for (String key : new String[] { "nation", "province", "city", "district", "address", "postcode", "phone",
				"receiver" }) {
			address.put(key, request.param(key, "").trim());
		}
		return null;
	}

	/** Makes the address the user's default (the others lose it), or just not the default. */
	private void select(JSONObject address, boolean selected) throws JSONException {
		if (selected) {
			for (JSONObject other : store.findAll("addresses", "uid", address.getInt("uid"))) {
				other.put("selected", 0);
			}
		}
		address.put("selected", selected ? 1 : 0);
	}

	private static JSONObject addressOf(JSONObject address) throws JSONException {
		return Json.pick(address, "id", "nation", "province", "city", "district", "address", "postcode", "phone",
				"receiver", "selected");
	}

	/** type=1: the provinces; type=2&pid=n: the places in place n. */
	String regions(Request request) throws JSONException {
		int pid = request.intParam("type", 1) == 1 ? 0 : request.intParam("pid", -1);
		JSONArray list = new JSONArray();
		for (JSONObject region : store.findAll("regions", "pid", pid)) {
			list.put(Json.pick(region, "id", "name"));
		}
		return Json.ok(list);
	}

	/** The invoice kinds and the invoice the user asked for last. */
	String invoiceInfo(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject last = new JSONObject();
		for (JSONObject order : store.findAll("orders", "uid", user.getInt("uid"))) {
			JSONObject invoice = order.optJSONObject("invoice_info");
			if (invoice != null && invoice.length() > 0) {
				last = new JSONObject().put("invoice_top", invoice.optString("invoice_name"))
						.put("invoice_type", invoiceType(invoice.optString("invoice_type")));
			}
		}
		JSONArray types = new JSONArray();
		for (JSONObject type : store.table("invoice_types")) {
			types.put(Json.pick(type, "type", "name"));
		}
		return Json.ok(new JSONObject().put("invoice_info", last).put("invoice_type", types));
	}

	private int invoiceType(String name) {
		JSONObject type = store.find("invoice_types", "name", name);
		return type == null ? 0 : type.optInt("type");
	}

	/** The order form (a JSON array of {act_id, shop_id, product_id, num}) priced; ret 4 when short. */
	String confirmOrder(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONArray details = details(new JSONArray(request.param("order_form", "[]")));
		if (details == null) {
			return Json.ret(Json.NO_DATA, "商品库存不足");
		}
		double total = total(details);
		JSONObject result = new JSONObject();
		JSONObject address = null;
		for (JSONObject held : store.findAll("addresses", "uid", user.getInt("uid"))) {
			if (held.optInt("selected") == 1) {
				address = held;
			}
		}
		result.put("default_add", address == null ? new JSONObject() : addressOf(address));
		JSONArray payTypes = new JSONArray();
		payTypes.put(new JSONObject().put("type", 1).put("name", "微信支付"));
		payTypes.put(new JSONObject().put("type", 2).put("name", "支付宝"));
		result.put("pay_type", payTypes);
		result.put("details", details);
		result.put("total_prices", total);
		result.put("postage", postage(total));
		JSONObject gold = new JSONObject();
		gold.put("1gold2RMB", Mall.GOLD_TO_RMB);
		gold.put("userTotal", user.optInt("gold"));
		gold.put("orderTotal", maxGold(details));
		result.put("gold", gold);
		return Json.ok(result);
	}

	/** The lines priced from the products, or null when one is gone or short of stock. */
	private JSONArray details(JSONArray form) throws JSONException {
		JSONArray details = new JSONArray();
		for (int i = 0; i < form.length(); i++) {
			JSONObject line = form.getJSONObject(i);
			JSONObject product = store.find("products", "product_id", line.optInt("product_id"));
			int num = line.optInt("num");
			if (product == null || num < 1 || num > product.optInt("num")) {
				return null;
			}
			JSONObject detail = new JSONObject();
			detail.put("product_id", product.getInt("product_id"));
			detail.put("shop_id", product.optInt("shop_id"));
			detail.put("act_id", line.optInt("act_id", product.optInt("act_id")));
			detail.put("product_title", product.optString("product_title"));
			detail.put("product_icon", product.optString("pic"));
			detail.put("price", product.optDouble("sale_price"));
			detail.put("buy_num", num);
			details.put(detail);
		}
		return details.length() == 0 ? null : details;
	}

	private static double total(JSONArray details) throws JSONException {
		double total = 0;
		for (int i = 0; i < details.length(); i++) {
			total += details.getJSONObject(i).getDouble("price") * details.getJSONObject(i).getInt("buy_num");
		}
		return Math.round(total * 100) / 100.0;
	}

	private static double postage(double total) {
		return total >= FREE_POSTAGE_OVER ? 0 : POSTAGE;
	}

	/** The gold beans the products allow to spend on them. */
	private int maxGold(JSONArray details) throws JSONException {
		int gold = 0;
		for (int i = 0; i < details.length(); i++) {
			JSONObject product = store.find("products", "product_id", details.getJSONObject(i).getInt("product_id"));
			gold += product.optInt("gold") * details.getJSONObject(i).getInt("buy_num");
		}
		return gold;
	}

	/** Places the order: prices it again, spends the gold, takes its goods off the cart; answers its sn. */
	String createOrder(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		String products = new String(Base64.getMimeDecoder().decode(request.param("products", "")),
				StandardCharsets.UTF_8);
		JSONArray details = details(new JSONArray(products.isEmpty() ? "[]" : products));
		if (details == null) {
			return Json.ret(Json.NO_DATA, "商品库存不足");
		}
		if (request.param("receiver", "").isEmpty() || request.param("phone", "").isEmpty()) {
			return Json.ret(1, "请填写收货人信息");
		}
		int usedGold = Math.max(0, request.intParam("usedGold", 0));
		if (usedGold > user.optInt("gold") || usedGold > maxGold(details)) {
			return Json.ret(1, "金豆不足");
		}
		int uid = user.getInt("uid");
		double total = total(details);
		double goldMoney = Math.round(usedGold * Mall.GOLD_TO_RMB * 100) / 100.0;
		long now = Store.now();
		JSONObject order = new JSONObject();
		int orderId = store.nextId("orders", "order_id");
		order.put("order_id", orderId);
		order.put("sn", String.format("%tY%<tm%<td%06d", now * 1000, orderId));
		order.put("uid", uid);
		order.put("money", Math.round((total + postage(total) - goldMoney) * 100) / 100.0);
		order.put("ostatus", 0);
		order.put("payType", 0);
		order.put("createTime", now);
		order.put("lastUpdateTime", now);
		order.put("notes", request.param("notes", ""));
		order.put("isReturns", 0);
		order.put("returnStatus", 0);
		order.put("product_info", details);
		JSONObject receiver = new JSONObject();
		for (String key : new String[] { "nation", "province", "city", "district", "address", "postcode", "phone",
				"receiver" }) {
			receiver.put(key, request.param(key, ""));
		}
		order.put("receiver_info", receiver);
		JSONObject invoice = new JSONObject();
		if (request.intParam("invoice", 0) == 1) {
			invoice.put("invoice_name", request.param("invoice_name", ""));
			invoice.put("invoice_type", request.param("invoice_type", ""));
		}
		order.put("invoice_info", invoice);
		JSONObject express = new JSONObject();
		express.put("express_fee", postage(total));
		express.put("express_company", "");
		express.put("express_habit", request.param("express_habit", ""));
		express.put("express_sn", "");
		express.put("goods_company", "");
		express.put("deliveryTime", 0);
		order.put("express_info", express);
		order.put("gold", usedGold > 0 ? new JSONObject().put("gold2money", goldMoney) : new JSONObject());
		order.put("pay_info", new JSONObject());
		store.insert("orders", order);
		user.put("gold", user.optInt("gold") - usedGold);
		for (int i = 0; i < details.length(); i++) {
			JSONObject line = details.getJSONObject(i);
			for (JSONObject item : store.findAll("cart_items", "uid", uid)) {
				if (item.optInt("product_id") == line.getInt("product_id")) {
					int left = item.optInt("num") - line.getInt("buy_num");
					item.put("num", left);
					if (left <= 0) {
						store.table("cart_items").remove(item);
					}
				}
			}
		}
		return Json.ok(new JSONObject().put("sn", order.getString("sn")));
	}

	/** My orders, newest first, ten a page before the order lastid (0: from the newest). */
	String orderList(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		int lastId = request.intParam("lastid", 0);
		List<JSONObject> orders = new ArrayList<JSONObject>(store.findAll("orders", "uid", user.getInt("uid")));
		orders.sort((a, b) -> Integer.compare(b.optInt("order_id"), a.optInt("order_id")));
		JSONArray list = new JSONArray();
		for (JSONObject order : orders) {
			if ((lastId <= 0 || order.optInt("order_id") < lastId) && list.length() < PAGE_SIZE) {
				JSONObject item = Json.pick(order, "order_id", "sn", "createTime", "money", "ostatus", "isReturns",
						"returnStatus", "product_info");
				item.put("receiver", order.getJSONObject("receiver_info").optString("receiver"));
				list.put(item);
			}
		}
		return list.length() == 0 ? Json.ret(Json.NO_DATA, "暂无订单") : Json.ok(list);
	}

	private JSONObject myOrder(Request request, JSONObject user) {
		JSONObject order = store.find("orders", "sn", request.param("sn", ""));
		return order == null || order.optInt("uid") != user.optInt("uid") ? null : order;
	}

	String orderDetail(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject order = myOrder(request, user);
		if (order == null) {
			return Json.ret(Json.NO_DATA, "订单不存在");
		}
		JSONObject result = new JSONObject(order.toString());
		JSONArray services = new JSONArray();
		JSONObject shop = store.find("shops", "shop_id",
				order.getJSONArray("product_info").getJSONObject(0).optInt("shop_id"));
		JSONArray uids = shop == null ? null : shop.optJSONArray("service_uids");
		for (int i = 0; uids != null && i < uids.length(); i++) {
			JSONObject service = store.user(uids.getInt(i));
			if (service != null) {
				services.put(Json.pick(service, "uid", "nickname", "gender", "face"));
			}
		}
		result.put("CustomerServices", services);
		return Json.ok(result);
	}

	/** Only an unpaid order can be cancelled (the app puts its goods back in the cart itself). */
	String cancelOrder(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject order = myOrder(request, user);
		if (order == null) {
			return Json.ret(Json.NO_DATA, "订单不存在");
		}
		if (order.optInt("ostatus") != 0) {
			return Json.ret(1, "订单不能取消");
		}
		order.put("ostatus", 6);
		order.put("lastUpdateTime", Store.now());
		JSONObject gold = order.optJSONObject("gold");
		if (gold != null && gold.length() > 0) {
			user.put("gold", user.optInt("gold") + (int) Math.round(gold.optDouble("gold2money") / Mall.GOLD_TO_RMB));
		}
		return Json.ok(new JSONObject().put("sn", order.getString("sn")));
	}

	/** A WeChat prepay request for an unpaid order of mine (ret 3: WeChat gives none). */
	String payWeixin(Request request) throws Exception {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject order = myOrder(request, user);
		if (order == null) {
			return Json.ret(1, "参数缺失");
		}
		if (order.optInt("ostatus") != 0) {
			return Json.ret(3, "订单不能支付");
		}
		JSONObject info = new JSONObject();
		// The prepay id is built here from the order's sn and order_id, so no call goes out to
		// WeChat. In WeChat Pay, the prepay id is issued by WeChat's unified order API.
		String prepayId = "wx" + order.getString("sn") + order.optInt("order_id");
		long timeStamp = Store.now();
		String nonce = UUID.randomUUID().toString().replace("-", "");
		info.put("sn", order.getString("sn"));
		info.put("orderTitle", title(order));
		info.put("prepayid", prepayId);
		// In this stub, partnerId is the text "shop-" followed by the first product's shop_id. In
		// WeChat Pay, partnerid is the merchant number that WeChat assigned.
		info.put("partnerId", "shop-" + order.getJSONArray("product_info").getJSONObject(0).optInt("shop_id"));
		info.put("packageValue", "WXPay");
		info.put("noncestr", nonce);
		info.put("timeStamp", timeStamp);
		// newSign is a plain MD5 of the prepay id, nonce and timestamp joined together, with no
		// key. WeChat Pay's app signature instead covers the named request parameters, sorted,
		// together with the merchant's API key.
		info.put("newSign", digest(prepayId + nonce + timeStamp));
		order.put("prepayid", prepayId);
		return Json.ok(info);
	}

	/** The Alipay order string for an unpaid order of mine and its signature. */
	String payAlipay(Request request) throws Exception {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject order = myOrder(request, user);
		if (order == null || order.optInt("ostatus") != 0) {
			return Json.ret(1, "订单不能支付");
		}
		// In this stub, the order string carries only out_trade_no, subject and total_fee, and
		// total_fee is formatted to two decimals. An Alipay mobile order string also names the
		// partner and seller and declares its sign type.
		String sign = "out_trade_no=\"" + order.getString("sn") + "\"&subject=\"" + title(order) + "\"&total_fee=\""
				+ String.format("%.2f", order.getDouble("money")) + "\"";
		// newsign is an unkeyed MD5 hex digest of the order string. Alipay expects the order
		// string to be signed with the merchant's private RSA key.
		return Json.ok(new JSONObject().put("sign", sign).put("newsign", digest(sign)));
	}

	private static String title(JSONObject order) throws JSONException {
		return order.getJSONArray("product_info").getJSONObject(0).optString("product_title");
	}

	private static String digest(String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** A picture for a return request or a review; answers its id as uploadString. */
	String uploadPicture(Request request) throws Exception {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		Request.Part file = request.file("image");
		BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file.data));
		if (image == null) {
			return Json.ret(1, "图片格式不对");
		}
		int id = store.nextId("order_pictures", "id");
		JSONObject picture = new JSONObject();
		picture.put("id", id);
		picture.put("uid", user.getInt("uid"));
		picture.put("pic", "http://img.example/o/" + id + ".jpg");
		picture.put("width", image.getWidth());
		picture.put("height", image.getHeight());
		store.insert("order_pictures", picture);
		return Json.ok(new JSONObject().put("width", image.getWidth()).put("height", image.getHeight())
				.put("image", picture.getString("pic")).put("uploadString", String.valueOf(id)));
	}

	/** A return (returnsfor 1) or exchange (2) of some products of a paid or sent order of mine. */
	String applyReturn(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject order = myOrder(request, user);
		if (order == null) {
			return Json.ret(Json.NO_DATA, "订单不存在");
		}
		int kind = request.intParam("returnsfor", 0);
		List<Integer> productIds = Social.ids(request.param("productIDs", ""));
		int status = order.optInt("returnStatus");
		if (kind < 1 || kind > 2 || productIds.isEmpty() || (order.optInt("ostatus") != 1 && order.optInt("ostatus") != 2)
				|| status == 1 || status == 2 || status == 4) {
			return Json.ret(1, "不能申请退换货");
		}
		JSONObject apply = new JSONObject();
		apply.put("id", store.nextId("order_returns", "id"));
		apply.put("sn", order.getString("sn"));
		apply.put("returnsfor", kind);
		apply.put("product_ids", new JSONArray(productIds));
		apply.put("reason", request.param("returnsReason", ""));
		apply.put("pics", new JSONArray(Social.ids(request.param("pics", ""))));
		apply.put("ctime", Store.now());
		store.insert("order_returns", apply);
		order.put("isReturns", kind);
		order.put("returnStatus", 1);
		order.put("lastUpdateTime", Store.now());
		return Json.ok(new JSONObject().put("id", apply.getInt("id")));
	}

	/** A review of a product, with the pictures uploaded for it; it shows in the product's comments. */
	String addComment(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject product = store.find("products", "product_id", request.intParam("product_id", 0));
		String content = request.param("contents", "").trim();
		if (product == null || content.isEmpty()) {
			return Json.ret(1, "评价不能为空");
		}
		JSONArray pictures = new JSONArray();
		for (int id : Social.ids(request.param("pics", ""))) {
			JSONObject picture = store.find("order_pictures", "id", id);
			if (picture != null) {
				pictures.put(Json.pick(picture, "pic", "width", "height"));
			}
		}
		JSONObject comment = new JSONObject();
		comment.put("comment_id", store.nextId("product_comments", "comment_id"));
		comment.put("product_id", product.getInt("product_id"));
		comment.put("uid", user.getInt("uid"));
		comment.put("content", content);
		comment.put("ctime", Store.now());
		comment.put("pictures", pictures);
		store.insert("product_comments", comment);
		return Json.ok(new JSONObject().put("comment_id", comment.getInt("comment_id")));
	}
}
