// The backend stand-in of this project: notices area (the activity notices list and lookup by id).
package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notice (mtype 1 text, 2 web page: link {url}, 3 topic: link {discuz_id, topic_id}) shows on
 * its board's app, or on every one with discuz_id 0. A topic notice carries the topic's type,
 * reply count and content from the topics held.
 */
final class Notices implements Area {

	private final Store store;

	Notices(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/activitymsg/getamlist", this::list);
		router.register("/activitymsg/getam", this::byIds);
	}

	/** Newest first, limit a page; flag=1 with id asks for the ones older than that id. */
	String list(Request request) throws JSONException {
		int discuzId = request.intParam("discuz_id", 0);
		int before = request.intParam("flag", 0) == 1 ? request.intParam("id", 0) : 0;
		int limit = Math.max(1, request.intParam("limit", 10));
		List<JSONObject> notices = new ArrayList<JSONObject>();
		for (JSONObject notice : store.table("notices")) {
			int board = notice.optInt("discuz_id");
			if ((board == 0 || discuzId == 0 || board == discuzId) && (before <= 0 || notice.getInt("id") < before)) {
				notices.add(notice);
			}
		}
		notices.sort((a, b) -> Integer.compare(b.optInt("id"), a.optInt("id")));
		JSONArray result = new JSONArray();
		for (int i = 0; i < notices.size() && i < limit; i++) {
			result.put(wire(notices.get(i)));
		}
		return result.length() == 0 ? Json.ret(Json.NO_DATA, "没有更多了") : Json.ok(result);
	}

	/** ids: the comma-separated notice ids a push named. */
	String byIds(Request request) throws JSONException {
		Set<String> ids = new HashSet<String>();
		for (String id : request.param("ids", "").split(",")) {
			ids.add(id.trim());
		}
		JSONArray result = new JSONArray();
		for (JSONObject notice : store.table("notices")) {
			if (ids.contains(String.valueOf(notice.optInt("id")))) {
				result.put(wire(notice));
			}
		}
		return result.length() == 0 ? Json.ret(Json.NO_DATA, "没有找到") : Json.ok(result);
	}

	/** As NotifyModelUtil.parseNotify reads it. */
	private JSONObject wire(JSONObject notice) throws JSONException {
		JSONObject item = Json.pick(notice, "id", "mtype", "title", "content");
		JSONObject link = notice.optJSONObject("link");
		item.put("linkdata", link == null ? "{}" : link.toString());
		item.put("pic", notice.optString("pic"));
		item.put("width", notice.optInt("width"));
		item.put("height", notice.optInt("height"));
		item.put("dateline", notice.optLong("dateline"));
		JSONObject topic = link == null ? null : store.find("topics", "topic_id", link.opt("topic_id"));
		item.put("tietype", topic == null ? 0 : topic.optInt("tietype"));
		item.put("re_counts", topic == null ? 0 : topic.optInt("reply_num"));
		item.put("tie_content", topic == null ? "" : Json.base64(topic.optString("content")));
		return item;
	}
}
