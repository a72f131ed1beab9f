// The backend stand-in of this project: mall area (the mall home page: brand activities, icons,
// themes, hot products and adverts; a brand's products, search, product details, comments, the
// delivery terms page, and the cart).
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mall_activities hold the brand activities (kind "brand", paged ten a page), the icon row
 * ("icon") and the five themes ("theme": a product_id to open, or its act_id's list; end_time
 * gives the countdown). Products marked hot make the hot list; a product's num is its stock.
 * product_comments (comment_id, product_id, uid, content, ctime, pictures) hold the reviews,
 * hot_words (keyword, times) the searched words, cart_items (uid, shop_id, product_id, act_id, num)
 * the carts.
 */
final class Mall implements Area {

	static final int PAGE_SIZE = 10;
	/** ret of a cart change past the stock. */
	static final int OUT_OF_STOCK = 5;
	/** What one gold bean is worth in yuan. */
	static final double GOLD_TO_RMB = 0.01;

	private final Store store;

	Mall(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/mall/shop/activitiesV2", this::home);
		router.register("/mall/products/actmores", this::actMores);
		router.register("/mall/products/searchs", this::search);
		router.register("/mall/products/details", this::details);
		router.register("/mall/products/comments", this::comments);
		router.register("/mall/mycart/add", this::cartAdd);
		router.register("/mall/mycart/lists", this::cartList);
		router.register("/mall/mycart/multiAdd", this::cartMultiAdd);
		router.register("/mall/mycart/multiReduce", this::cartMultiReduce);
		router.registerPage("/mall/shop/delivery", "text/html; charset=utf-8", this::deliveryPage);
	}

	/** As FragmentMallHomePage's handler reads it; a page past the brands answers ret 4. */
	String home(Request request) throws JSONException {
		int page = Math.max(1, request.intParam("page", 1));
		List<JSONObject> brands = activities("brand");
		int from = (page - 1) * PAGE_SIZE;
		if (page > 1 && from >= brands.size()) {
			return Json.ret(Json.NO_DATA, "没有更多了");
		}
		JSONArray brandList = new JSONArray();
		for (int i = from; i < brands.size() && i < from + PAGE_SIZE; i++) {
			brandList.put(Json.pick(brands.get(i), "act_id", "name", "intro", "pic", "width", "height"));
		}
		JSONArray icons = new JSONArray();
		for (JSONObject icon : activities("icon")) {
			icons.put(Json.pick(icon, "act_id", "name", "pic", "width", "height"));
		}
		long now = Store.now();
		JSONArray themes = new JSONArray();
		for (JSONObject theme : activities("theme")) {
			JSONObject item = Json.pick(theme, "act_id", "name", "intro", "pic", "width", "height");
			item.put("product_id", theme.optInt("product_id"));
			long end = theme.optLong("end_time");
			item.put("now_time", end > 0 ? now : 0);
			item.put("surplus_seconds", end > 0 ? Math.max(0, end - now) : 0);
			themes.put(item);
		}
		JSONArray hot = new JSONArray();
		for (JSONObject product : store.table("products")) {
			if (product.optInt("hot") == 1) {
				hot.put(productOf(product));
			}
		}
		JSONObject result = new JSONObject();
		JSONObject user = store.currentUser(request);
		if (user != null) {
			JSONObject userInfo = new JSONObject();
			userInfo.put("uid", user.getInt("uid"));
			userInfo.put("cart", cartCount(store, user.getInt("uid")));
			result.put("user_info", userInfo);
		} else {
			result.put("user_info", JSONObject.NULL);
		}
		result.put("activitiesList", brandList);
		result.put("activitiesIcon", icons);
		result.put("themeActsList", themes);
		result.put("hotProduct", hot);
		result.put("brandsad", Adverts.at(store, "mall"));
		return Json.ok(result);
	}

	/** As FragmentMallBrandedProducts reads it: a brand activity's products, ten a page, and its banners. */
	String actMores(Request request) throws JSONException {
		int actId = request.intParam("act_id", 0);
		int page = Math.max(1, request.intParam("page", 1));
		List<JSONObject> products = store.findAll("products", "act_id", actId);
		int from = (page - 1) * PAGE_SIZE;
		if (from >= products.size()) {
			return Json.ret(Json.NO_DATA, "没有更多了");
		}
		JSONArray list = new JSONArray();
		for (int i = from; i < products.size() && i < from + PAGE_SIZE; i++) {
			list.put(productOf(products.get(i)));
		}
		JSONObject result = new JSONObject();
		result.put("products_list", list);
		result.put("banners", Adverts.at(store, "brand_" + actId));
		return Json.ok(result);
	}

	/**
	 * As ShoppingSearchActivity reads it: without keywords the hot words, most searched first;
	 * with them the products whose title holds them, ten a page. A search that finds something
	 * counts for its word.
	 */
	String search(Request request) throws JSONException {
		String keywords = request.param("keywords");
		if (keywords == null) {
			List<JSONObject> words = new ArrayList<JSONObject>(store.table("hot_words"));
			words.sort((a, b) -> Integer.compare(b.optInt("times"), a.optInt("times")));
			JSONArray result = new JSONArray();
			for (JSONObject word : words) {
				result.put(Json.pick(word, "keyword", "times"));
			}
			return result.length() == 0 ? Json.reply(Json.NO_DATA, "暂无热门搜索", result) : Json.ok(result);
		}
		String key = keywords.trim().toLowerCase(Locale.ROOT);
		int page = Math.max(1, request.intParam("page", 1));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject product : store.table("products")) {
			if (!key.isEmpty() && product.optString("product_title").toLowerCase(Locale.ROOT).contains(key)) {
				found.add(product);
			}
		}
		int from = (page - 1) * PAGE_SIZE;
		if (from >= found.size()) {
			return Json.reply(Json.NO_DATA, "暂无此类商品信息", new JSONArray());
		}
		if (page == 1) {
			JSONObject word = store.find("hot_words", "keyword", keywords.trim());
			if (word == null) {
				word = store.insert("hot_words", new JSONObject().put("keyword", keywords.trim()).put("times", 0));
			}
			word.put("times", word.optInt("times") + 1);
		}
		JSONArray result = new JSONArray();
		for (int i = from; i < found.size() && i < from + PAGE_SIZE; i++) {
			JSONObject item = Json.pick(found.get(i), "shop_id", "product_id", "product_title", "pic", "width",
					"height", "tag_price", "sale_price", "num", "sale_num");
			item.put("shop_name", shopOf(found.get(i)).optString("shop_name"));
			result.put(item);
		}
		return Json.ok(result);
	}

	/** As ProductDetailModel.parse reads it: details, the first comments (pinlun), the shop's service. */
	String details(Request request) throws JSONException {
		JSONObject product = store.find("products", "product_id", request.intParam("product_id", 0));
		if (product == null) {
			return Json.ret(Json.NO_DATA, "商品不存在");
		}
		int productId = product.getInt("product_id");
		JSONObject shop = shopOf(product);
		JSONObject details = Json.pick(product, "shop_id", "product_id", "product_title", "tag_price", "sale_price",
				"sale_num", "num");
		details.put("shop_name", shop.optString("shop_name"));
		details.put("product_name", product.optString("product_name", product.optString("product_title")));
		details.put("product_intros", product.optString("product_intros"));
		details.put("average_price", product.optDouble("average_price", product.optDouble("tag_price")));
		List<JSONObject> comments = commentsOf(productId);
		details.put("pinglun_num", comments.size());
		int gold = product.optInt("gold");
		JSONObject user = store.currentUser(request);
		if (user != null) {
			gold = Math.min(gold, user.optInt("gold"));
		}
		details.put("gold", gold);
		details.put("goldInfo", new JSONObject().put("1gold2RMB", GOLD_TO_RMB).put("gold2money", gold * GOLD_TO_RMB));
		details.put("deliveryURL", "http://mall.example/mall/shop/delivery?shop_id=" + product.optInt("shop_id"));
		JSONArray pictures = product.optJSONArray("pictures");
		if (pictures == null) {
			pictures = new JSONArray().put(Json.pick(product, "pic", "width", "height"));
		}
		details.put("product_picture", pictures);
		JSONArray intros = product.optJSONArray("extend_intros");
		details.put("extend_intros", intros == null ? new JSONArray() : intros);
		JSONArray specifications = product.optJSONArray("specifications");
		details.put("specifications", specifications == null ? new JSONArray() : specifications);
		JSONArray promotion = new JSONArray();
		JSONArray labels = product.optJSONArray("labels");
		for (int i = 0; labels != null && i < labels.length(); i++) {
			promotion.put(new JSONObject().put("name", labels.getString(i)));
		}
		details.put("promotion", promotion);
		JSONArray first = new JSONArray();
		for (int i = 0; i < comments.size() && i < 2; i++) {
			first.put(commentOf(comments.get(i)));
		}
		JSONArray services = new JSONArray();
		JSONArray serviceUids = shop.optJSONArray("service_uids");
		for (int i = 0; serviceUids != null && i < serviceUids.length(); i++) {
			JSONObject service = store.user(serviceUids.getInt(i));
			if (service != null) {
				services.put(Json.pick(service, "uid", "nickname", "gender", "face"));
			}
		}
		JSONObject result = new JSONObject();
		result.put("details", details);
		result.put("pinlun", first);
		result.put("CustomerServices", services);
		return Json.ok(result);
	}

	/** As ProductCommentHandler reads it: the comments before lastid (0: the newest), ten a page. */
	String comments(Request request) throws JSONException {
		int lastId = request.intParam("lastid", 0);
		JSONArray list = new JSONArray();
		for (JSONObject comment : commentsOf(request.intParam("product_id", 0))) {
			if (lastId > 0 && comment.optInt("comment_id") >= lastId) {
				continue;
			}
			if (list.length() == PAGE_SIZE) {
				break;
			}
			list.put(commentOf(comment));
		}
		if (list.length() == 0) {
			return Json.ret(Json.NO_DATA, "暂无评价");
		}
		return Json.ok(new JSONObject().put("comments", list));
	}

	/** The delivery terms of a shop, as the page DeliveryExplain shows. */
	byte[] deliveryPage(Request request) {
		JSONObject shop = store.find("shops", "shop_id", request.intParam("shop_id", 0));
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>配送说明</title></head><body>");
		if (shop != null) {
			html.append("<h3>").append(escape(shop.optString("shop_name"))).append("</h3>");
			JSONArray terms = shop.optJSONArray("delivery_terms");
			for (int i = 0; terms != null && i < terms.length(); i++) {
				html.append("<p>").append(escape(terms.optString(i))).append("</p>");
			}
		}
		return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Adds num pieces to the user's cart, within the stock; answers buy_num (added) and total_num. */
	String cartAdd(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject product = store.find("products", "product_id", request.intParam("product_id", 0));
		int num = request.intParam("num", 1);
		if (product == null || num < 1) {
			return Json.ret(Json.NO_DATA, "商品不存在");
		}
		int uid = user.getInt("uid");
		JSONObject item = cartItem(uid, product.getInt("product_id"));
		int held = item == null ? 0 : item.optInt("num");
		if (held + num > product.optInt("num")) {
			return Json.ret(OUT_OF_STOCK, "库存不足");
		}
		if (item == null) {
			int actId = request.intParam("act_id", 0);
			item = new JSONObject();
			item.put("uid", uid);
			item.put("shop_id", product.optInt("shop_id"));
			item.put("product_id", product.getInt("product_id"));
			item.put("act_id", actId > 0 ? actId : product.optInt("act_id"));
			item.put("ctime", Store.now());
			store.insert("cart_items", item);
		}
		item.put("num", held + num);
		return Json.ok(new JSONObject().put("buy_num", num).put("total_num", held + num)
				.put("cart", cartCount(store, uid)));
	}

	/** As ShoppingCartActivity reads it: the user's cart lines; an empty cart answers ret 4. */
	String cartList(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONArray result = new JSONArray();
		for (JSONObject item : store.findAll("cart_items", "uid", user.getInt("uid"))) {
			JSONObject product = store.find("products", "product_id", item.optInt("product_id"));
			if (product == null) {
				continue;
			}
			JSONObject line = Json.pick(product, "product_id", "shop_id", "product_title", "pic", "width", "height",
					"tag_price", "sale_price");
			line.put("shop_name", shopOf(product).optString("shop_name"));
			line.put("act_id", item.optInt("act_id"));
			line.put("buy_num", item.optInt("num"));
			line.put("reserveNum", product.optInt("num"));
			result.put(line);
		}
		return result.length() == 0 ? Json.ret(Json.NO_DATA, "购物车是空的") : Json.ok(result);
	}

	/**
	 * Changes the quantities of cart lines by the goods' num (base64 of [{act_id, shop_id,
	 * product_id, num}]), making a line that is not there; a line left below one piece or past the
	 * stock refuses the whole change.
	 */
	String cartMultiAdd(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		int uid = user.getInt("uid");
		JSONArray goods = goods(request);
		for (int i = 0; i < goods.length(); i++) {
			JSONObject line = goods.getJSONObject(i);
			JSONObject item = cartItem(uid, line.optInt("product_id"));
			JSONObject product = store.find("products", "product_id", line.optInt("product_id"));
			int total = (item == null ? 0 : item.optInt("num")) + line.optInt("num");
			if (product == null || total < 1) {
				return Json.ret(-1, "商品数量有误");
			}
			if (total > product.optInt("num")) {
				return Json.ret(OUT_OF_STOCK, "库存不足");
			}
		}
		JSONArray result = new JSONArray();
		for (int i = 0; i < goods.length(); i++) {
			JSONObject line = goods.getJSONObject(i);
			JSONObject item = cartItem(uid, line.optInt("product_id"));
			if (item == null) { // goods of a cancelled order come back to the cart
				item = store.insert("cart_items", new JSONObject().put("uid", uid).put("shop_id", line.optInt("shop_id"))
						.put("product_id", line.optInt("product_id")).put("act_id", line.optInt("act_id"))
						.put("ctime", Store.now()));
			}
			item.put("num", item.optInt("num") + line.optInt("num"));
			result.put(Json.pick(item, "product_id", "shop_id", "act_id").put("total_num", item.optInt("num")));
		}
		return Json.ok(result);
	}

	/** Takes the goods' num off their cart lines; a line left with none leaves the cart. */
	String cartMultiReduce(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		int uid = user.getInt("uid");
		JSONArray goods = goods(request);
		JSONArray result = new JSONArray();
		for (int i = 0; i < goods.length(); i++) {
			JSONObject line = goods.getJSONObject(i);
			JSONObject item = cartItem(uid, line.optInt("product_id"));
			if (item == null) {
				continue;
			}
			int left = Math.max(0, item.optInt("num") - line.optInt("num"));
			item.put("num", left);
			if (left == 0) {
				store.table("cart_items").remove(item);
			}
			result.put(Json.pick(item, "product_id", "shop_id", "act_id").put("buy_num", left));
		}
		return Json.ok(result);
	}

	private JSONObject cartItem(int uid, int productId) {
		for (JSONObject item : store.findAll("cart_items", "uid", uid)) {
			if (item.optInt("product_id") == productId) {
				return item;
			}
		}
		return null;
	}

	/** The goods parameter: base64 (lines wrapped, as the app sends it) of a JSON array. */
	private static JSONArray goods(Request request) throws JSONException {
		String param = request.param("goods", "");
		return new JSONArray(new String(Base64.getMimeDecoder().decode(param), StandardCharsets.UTF_8));
	}

	private JSONObject shopOf(JSONObject product) {
		JSONObject shop = store.find("shops", "shop_id", product.optInt("shop_id"));
		return shop == null ? new JSONObject() : shop;
	}

	/** A product's comments, newest first. */
	private List<JSONObject> commentsOf(int productId) {
		List<JSONObject> comments = new ArrayList<JSONObject>(store.findAll("product_comments", "product_id", productId));
		comments.sort((a, b) -> Integer.compare(b.optInt("comment_id"), a.optInt("comment_id")));
		return comments;
	}

	/** One comment as ProductCommentModel.parse reads it. */
	private JSONObject commentOf(JSONObject comment) throws JSONException {
		JSONObject author = store.user(comment.optInt("uid"));
		JSONObject item = new JSONObject();
		item.put("comment_id", comment.optInt("comment_id"));
		item.put("face", author == null ? "" : author.optString("face"));
		item.put("nickname", author == null ? "" : author.optString("nickname"));
		item.put("comment_content", comment.optString("content"));
		item.put("comment_time", comment.optLong("ctime"));
		JSONArray pictures = comment.optJSONArray("pictures");
		item.put("pictures", pictures == null ? new JSONArray() : pictures);
		return item;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private List<JSONObject> activities(String kind) {
		List<JSONObject> found = new ArrayList<JSONObject>(store.findAll("mall_activities", "kind", kind));
		found.sort((a, b) -> Integer.compare(a.optInt("sort"), b.optInt("sort")));
		return found;
	}

	/** A product in a list: ids, title, picture, prices, sales and labels. */
	static JSONObject productOf(JSONObject product) throws JSONException {
		JSONObject item = Json.pick(product, "product_id", "shop_id", "act_id", "product_title", "pic", "width",
				"height", "tag_price", "sale_price", "sale_num");
		JSONArray labels = product.optJSONArray("labels");
		item.put("labels", labels == null ? new JSONArray() : labels);
		return item;
	}

	/** The number of pieces in the user's cart. */
	static int cartCount(Store store, int uid) {
		int count = 0;
		for (JSONObject item : store.findAll("cart_items", "uid", uid)) {
			count += item.optInt("num");
		}
		return count;
	}
}
