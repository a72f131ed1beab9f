// The backend stand-in of this project: the adverts it holds, as MallAdvertModel.parse reads them.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An advert record holds where it shows ("place"), its picture and a "link" of ids; the link is
 * filled in from what it points at (topic, board, brand activity, column label, product), and an
 * advert whose target is gone is left out.
 */
final class Adverts {

	private Adverts() {
	}

	/** The adverts of one place, in seed order. */
	static JSONArray at(Store store, String place) throws JSONException {
		JSONArray adverts = new JSONArray();
		for (JSONObject record : store.findAll("adverts", "place", place)) {
			JSONObject linkurl = linkOf(store, record);
			if (linkurl == null) {
				continue;
			}
			JSONObject advert = Json.pick(record, "ad_id", "ad_type", "ad_name", "ad_pic", "ad_pic_width",
					"ad_pic_height", "ad_content", "tag");
			advert.put("linkurl", linkurl);
			adverts.put(advert);
		}
		return adverts;
	}

	private static JSONObject linkOf(Store store, JSONObject record) throws JSONException {
		JSONObject link = record.optJSONObject("link");
		if (link == null) {
			link = new JSONObject();
		}
		JSONObject linkurl = new JSONObject();
		switch (record.optInt("ad_type")) {
		case 0:
			linkurl.put("url", link.optString("url"));
			return linkurl;
		case 1: {
			JSONObject topic = store.find("topics", "topic_id", link.opt("t_id"));
			if (topic == null) {
				return null;
			}
			JSONObject author = store.user(topic.optInt("uid"));
			linkurl.put("discuz_id", topic.getInt("discuz_id"));
			linkurl.put("t_id", topic.getInt("topic_id"));
			linkurl.put("tietype", topic.optInt("tietype"));
			linkurl.put("content", Json.base64(topic.optString("content")));
			linkurl.put("reply_num", topic.optInt("reply_num"));
			linkurl.put("read_counts", topic.optInt("read_num"));
			if (author != null) {
				linkurl.put("face", author.optString("face"));
				linkurl.put("nickname", author.optString("nickname"));
			}
			return linkurl;
		}
		case 2: {
			JSONObject brand = store.find("mall_activities", "act_id", link.opt("brand_id"));
			if (brand == null) {
				return null;
			}
			linkurl.put("brand_id", brand.getInt("act_id"));
			linkurl.put("brand_name", brand.optString("name"));
			return linkurl;
		}
		case 3: {
			JSONObject label = store.find("column_labels", "id", link.opt("label_id"));
			if (label == null) {
				return null;
			}
			linkurl.put("label_id", label.getInt("id"));
			linkurl.put("label_name", label.optString("tag_name"));
			return linkurl;
		}
		case 4: {
			JSONObject product = store.find("products", "product_id", link.opt("product_id"));
			if (product == null) {
				return null;
			}
			linkurl.put("shop_id", product.optInt("shop_id"));
			linkurl.put("product_id", product.getInt("product_id"));
			return linkurl;
		}
		case 6: {
			JSONObject board = store.find("boards", "discuz_id", link.opt("discuz_id"));
			if (board == null) {
				return null;
			}
			linkurl.put("discuz_id", board.getInt("discuz_id"));
			linkurl.put("discuz_name", board.optString("discuz_name"));
			linkurl.put("discuz_icon", board.optString("discuz_icon"));
			linkurl.put("board_mood", board.optString("board_mood"));
			return linkurl;
		}
		default:
			return linkurl;
		}
	}
}
