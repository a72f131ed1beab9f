// The backend stand-in of this project: mall area (the mall home page: brand activities, icons,
// themes, hot products and adverts).
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mall_activities hold the brand activities (kind "brand", paged ten a page), the icon row
 * ("icon") and the five themes ("theme": a product_id to open, or its act_id's list; end_time
 * gives the countdown). Products marked hot make the hot list; cart_items hold the carts.
 */
final class Mall implements Area {

	static final int PAGE_SIZE = 10;

	private final Store store;

	Mall(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/mall/shop/activitiesV2", this::home);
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
