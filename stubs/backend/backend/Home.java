// The backend stand-in of this project: home area of the older main screens (MainActivity3's
// square with its hot recommendations, FragmentMain's health home with certified experts).
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hot recommendations are the articles of the first shown column label (by tag_order), each
 * with the board of the topic it points at; the certified experts are the expert notes by rank.
 */
final class Home implements Area {

	private final Store store;

	Home(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/index.php/invitaion/get_square_v1", this::squareV1);
		router.register("/index.php/invitaion/get_square_v3", this::squareV3);
	}

	/** result: hot_recommend {id, list} as CommunityRecommendModel reads it, discuz_ad. */
	String squareV1(Request request) throws JSONException {
		JSONObject label = null;
		for (JSONObject candidate : store.table("column_labels")) {
			if (candidate.optInt("is_show", 1) != 0
					&& (label == null || candidate.optInt("tag_order") < label.optInt("tag_order"))) {
				label = candidate;
			}
		}
		JSONObject hot = new JSONObject();
		hot.put("id", label == null ? 0 : label.getInt("id"));
		hot.put("list", recommends(label == null ? 0 : label.getInt("id")));
		JSONObject result = new JSONObject();
		result.put("hot_recommend", hot);
		result.put("discuz_ad", Adverts.at(store, "community_discuz"));
		return Json.ok(result);
	}

	/** The first page of a label's articles that point at a topic, with the topic's board. */
	private JSONArray recommends(int tid) throws JSONException {
		List<JSONObject> records = store.findAll("column_articles", "tid", tid);
		records.sort((a, b) -> Long.compare(b.optLong("ctime"), a.optLong("ctime")));
		JSONArray list = new JSONArray();
		for (JSONObject record : records.subList(0, Math.min(records.size(), Consult.ARTICLE_PAGE))) {
			JSONObject topic = store.find("topics", "topic_id", record.opt("topic_id"));
			JSONObject board = topic == null ? null : store.find("boards", "discuz_id", topic.opt("discuz_id"));
			if (board == null) {
				continue;
			}
			JSONObject item = Json.pick(record, "title", "description", "ctime", "img", "type");
			item.put("recommendaddr", topic.getInt("discuz_id") + "||" + topic.getInt("topic_id"));
			item.put("discuz_id", board.getInt("discuz_id"));
			item.put("discuz_name", board.optString("discuz_name"));
			item.put("discuz_icon", board.optString("discuz_icon"));
			item.put("board_mood", board.optString("board_mood"));
			list.put(item);
		}
		return list;
	}

	/** result: discuz_ad, attestation_zj (AuthExportInfo), all_people_num, zj_tie_num. */
	String squareV3(Request request) throws JSONException {
		List<JSONObject> records = new ArrayList<JSONObject>(store.table("expert_notes"));
		records.sort((a, b) -> Integer.compare(a.optInt("rank"), b.optInt("rank")));
		JSONArray experts = new JSONArray();
		int expertTopics = 0;
		for (JSONObject record : records) {
			JSONObject expert = store.user(record.optInt("uid"));
			JSONObject board = store.find("boards", "discuz_id", record.opt("discuz_id"));
			JSONObject topic = store.find("topics", "topic_id", record.opt("tie_id"));
			if (expert == null || (record.optInt("link_type") == 0 ? board == null : topic == null)) {
				continue;
			}
			JSONObject item = Json.pick(record, "uid", "discuz_id", "tie_id", "rank", "description", "subject",
					"state", "link_type", "ctime");
			item.put("id", record.optInt("note_id"));
			item.put("discription", record.optString("description"));
			item.put("face", expert.optString("face", Account.DEFAULT_FACE));
			item.put("nickname", expert.optString("nickname"));
			item.put("gender", expert.optInt("gender"));
			if (board != null) {
				item.put("discuz_name", board.optString("discuz_name"));
				expertTopics += store.findAll("topics", "discuz_id", board.getInt("discuz_id")).size();
			}
			if (topic != null) {
				item.put("tie_title", topic.optString("title"));
				item.put("tietype", topic.optInt("tietype"));
				item.put("tie_content", Json.base64(topic.optString("content")));
				item.put("re_counts", topic.optInt("reply_num"));
			}
			experts.put(item);
		}
		JSONObject result = new JSONObject();
		result.put("discuz_ad", Adverts.at(store, "community_discuz"));
		result.put("attestation_zj", experts);
		result.put("all_people_num", store.table("users").size());
		result.put("zj_tie_num", expertTopics);
		return Json.ok(result);
	}
}
