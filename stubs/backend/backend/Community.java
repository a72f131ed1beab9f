// The backend stand-in of this project: community area (boards by category, with adverts).
package backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Boards ("discuz") belong to a category; their counts, latest topic and member faces come from
 * the topics and users held (a user's join_discuz lists the boards joined).
 */
final class Community implements Area {

	private final Store store;

	Community(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/invitaion/get_square_ios", this::square);
	}

	/** As CommunityIndexHandler reads it: discuz_ad, discuz_lists, categories, index_ad. */
	String square(Request request) throws JSONException {
		JSONArray boards = new JSONArray();
		for (JSONObject board : store.table("boards")) {
			boards.put(boardOf(store, board));
		}
		JSONArray categories = new JSONArray();
		for (JSONObject category : store.table("categories")) {
			JSONObject item = Json.pick(category, "category_id", "category_name", "category_icon");
			item.put("default_discuz", Json.join(category.optJSONArray("default_discuz"), "|"));
			JSONArray lists = new JSONArray();
			for (JSONObject board : store.findAll("boards", "category_id", category.getInt("category_id"))) {
				lists.put(board.getInt("discuz_id"));
			}
			item.put("lists", lists);
			categories.put(item);
		}
		JSONObject result = new JSONObject();
		result.put("discuz_ad", Adverts.at(store, "community_discuz"));
		result.put("discuz_lists", boards);
		result.put("categories", categories);
		result.put("index_ad", Adverts.at(store, "community_index"));
		return Json.ok(result);
	}

	/** One board as DiscuzModel.parse reads it. */
	static JSONObject boardOf(Store store, JSONObject board) throws JSONException {
		int id = board.getInt("discuz_id");
		JSONObject item = Json.pick(board, "discuz_id", "category_id", "discuz_name", "discuz_icon", "board_mood");
		item.put("discuz_status", board.optInt("discuz_status", 1));
		item.put("is_yys", board.optInt("is_yys"));
		List<JSONObject> topics = store.findAll("topics", "discuz_id", id);
		item.put("tie_counts", topics.size());
		JSONObject latest = null;
		for (JSONObject topic : topics) {
			if (latest == null || topic.optLong("dateline") >= latest.optLong("dateline")) {
				latest = topic;
			}
		}
		item.put("last_topic_content", latest == null ? "" : latest.optString("title"));
		JSONArray faces = new JSONArray();
		int members = 0;
		List<JSONObject> users = store.table("users");
		for (int i = users.size() - 1; i >= 0; i--) {
			JSONObject user = users.get(i);
			if (joined(user, id)) {
				members++;
				if (faces.length() < 5) {
					JSONObject face = new JSONObject();
					face.put("user_id", user.getInt("uid"));
					face.put("face", user.optString("face", Account.DEFAULT_FACE));
					faces.put(face);
				}
			}
		}
		item.put("people_num", members);
		item.put("face_lists", faces);
		JSONArray labels = board.optJSONArray("label");
		item.put("label", labels == null ? new JSONArray() : labels);
		return item;
	}

	static boolean joined(JSONObject user, int discuzId) {
		JSONArray joined = user.optJSONArray("join_discuz");
		for (int i = 0; joined != null && i < joined.length(); i++) {
			if (joined.optInt(i) == discuzId) {
				return true;
			}
		}
		return false;
	}
}
