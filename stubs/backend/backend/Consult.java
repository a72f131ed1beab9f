// The backend stand-in of this project: consult area (experts' notes and the health columns).
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An expert is a user with a "nutritionist" level; an expert note points at a board (link_type 0)
 * or at a topic. Columns are column_categories with their column_labels.
 */
final class Consult implements Area {

	private final Store store;

	Consult(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/index.php/invitaion/nutritionist_notes", this::notes);
		router.register("/essence_recommend/get_all_list_v3", this::columns);
	}

	/** As InvitedExportsMode.parseArray reads result.notes, in rank order. */
	String notes(Request request) throws JSONException {
		List<JSONObject> records = new ArrayList<JSONObject>(store.table("expert_notes"));
		records.sort((a, b) -> Integer.compare(a.optInt("rank"), b.optInt("rank")));
		JSONArray notes = new JSONArray();
		for (JSONObject record : records) {
			JSONObject expert = store.user(record.optInt("uid"));
			if (expert == null) {
				continue;
			}
			JSONObject note = Json.pick(record, "uid", "discuz_id", "tie_id", "rank", "description", "subject",
					"state", "ctime", "link_type");
			note.put("face", expert.optString("face", Account.DEFAULT_FACE));
			note.put("nickname", expert.optString("nickname"));
			note.put("gender", expert.optInt("gender"));
			note.put("nutritionist", expert.optInt("nutritionist"));
			if (record.optInt("link_type") == 0) {
				JSONObject board = store.find("boards", "discuz_id", record.opt("discuz_id"));
				if (board == null) {
					continue;
				}
				note.put("discuz_name", board.optString("discuz_name"));
			} else {
				JSONObject topic = store.find("topics", "topic_id", record.opt("tie_id"));
				if (topic == null) {
					continue;
				}
				note.put("tietype", topic.optInt("tietype"));
				note.put("tie_title", topic.optString("title"));
				note.put("tie_content", Json.base64(topic.optString("content")));
				note.put("re_counts", topic.optInt("reply_num"));
			}
			note.put("last_topic", lastTopic(expert.getInt("uid")));
			notes.put(note);
		}
		JSONObject result = new JSONObject();
		result.put("notes", notes);
		return Json.ok(result);
	}

	/** The expert's latest topic, or {} when there is none. */
	private JSONObject lastTopic(int uid) throws JSONException {
		JSONObject latest = null;
		for (JSONObject topic : store.findAll("topics", "uid", uid)) {
			if (latest == null || topic.optLong("dateline") >= latest.optLong("dateline")) {
				latest = topic;
			}
		}
		JSONObject last = new JSONObject();
		if (latest != null) {
			last.put("topic_id", latest.getInt("topic_id"));
			last.put("title", latest.optString("title"));
			last.put("tietype", latest.optInt("tietype"));
			last.put("content", Json.base64(latest.optString("content")));
			last.put("reply_counts", latest.optInt("reply_num"));
		}
		return last;
	}

	/**
	 * As ColumnHandler reads it: tag_cat_list (categories: cat_id, cat_name, icon, list of labels:
	 * id, cat_id, tag_name, tag_order, is_show, icon; hidden labels left out) and tag_cat_ad.
	 */
	String columns(Request request) throws JSONException {
		JSONArray categories = new JSONArray();
		for (JSONObject category : store.table("column_categories")) {
			int catId = category.getInt("cat_id");
			List<JSONObject> labels = new ArrayList<JSONObject>();
			for (JSONObject label : store.findAll("column_labels", "cat_id", catId)) {
				if (label.optInt("is_show", 1) != 0) {
					labels.add(label);
				}
			}
			labels.sort((a, b) -> Integer.compare(a.optInt("tag_order"), b.optInt("tag_order")));
			JSONArray list = new JSONArray();
			for (JSONObject label : labels) {
				JSONObject item = Json.pick(label, "id", "cat_id", "tag_name", "tag_order", "icon");
				item.put("is_show", label.optInt("is_show", 1));
				list.put(item);
			}
			JSONObject item = Json.pick(category, "cat_id", "cat_name", "icon");
			item.put("list", list);
			categories.put(item);
		}
		JSONObject result = new JSONObject();
		result.put("tag_cat_list", categories);
		result.put("tag_cat_ad", Adverts.at(store, "column"));
		return Json.ok(result);
	}
}
