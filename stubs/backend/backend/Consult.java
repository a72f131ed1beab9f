// The backend stand-in of this project: consult area (experts, their notes and boards, consult
// records, the health columns and their articles, BMI records).
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An expert is a user with a "nutritionist" level; an expert note points at a board (link_type 0)
 * or at a topic. Expert boards are the boards marked is_yys; a consult record is a topic a user
 * posted in one. Columns are column_categories with their column_labels; a column_article belongs
 * to one label (tid) and is either a topic (type 1) or a web page (type 2). health_records are the
 * users' BMI values (times in milliseconds, as BMIRecord keeps them).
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
		router.register("/essence_recommend/get_all_list_v2", this::columnsV2);
		router.register("/index.php/essence_recommend/get_all_list", this::columnLabels);
		router.register("/essence_recommend/get_recommend_list_by_tag", this::articles);
		router.register("/index.php/essence_recommend/get_recommend_list_by_tag", this::articles);
		router.register("/game/nutritionist", this::experts);
		router.register("/index.php/invitaion/get_index_specialist", this::specialists);
		router.register("/invitaion/get_index_specialist", this::specialists);
		router.register("/user/trace/topic_in_zj", this::consultRecords);
		router.register("/user_health_list/get_user_health_list", this::healthList);
		router.register("/user_health_list/add_user_health_info", this::addHealth);
	}

	/** As InvitedExportsMode.parseArray reads result.notes, in rank order. */
	String notes(Request request) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("notes", notes());
		return Json.ok(result);
	}

	private JSONArray notes() throws JSONException {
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
		return notes;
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
			last.put("discuz_id", latest.getInt("discuz_id"));
			last.put("title", latest.optString("title"));
			last.put("tietype", latest.optInt("tietype"));
			last.put("content", Json.base64(latest.optString("content")));
			last.put("reply_counts", latest.optInt("reply_num"));
		}
		return last;
	}

	/**
	 * As ColumnHandler and ColumnCategoriesModelV2.parse read it: tag_cat_list (categories:
	 * category_id, category_name, icon, labels: label_id, label_name; hidden labels left out) and
	 * tag_cat_ad.
	 */
	String columns(Request request) throws JSONException {
		JSONArray categories = new JSONArray();
		for (JSONObject category : store.table("column_categories")) {
			JSONArray labels = new JSONArray();
			for (JSONObject label : shownLabels(category.getInt("cat_id"))) {
				JSONObject item = new JSONObject();
				item.put("label_id", label.getInt("id"));
				item.put("label_name", label.optString("tag_name"));
				labels.put(item);
			}
			JSONObject item = new JSONObject();
			item.put("category_id", category.getInt("cat_id"));
			item.put("category_name", category.optString("cat_name"));
			item.put("icon", category.optString("icon"));
			item.put("labels", labels);
			categories.put(item);
		}
		JSONObject result = new JSONObject();
		result.put("tag_cat_list", categories);
		result.put("tag_cat_ad", Adverts.at(store, "column"));
		return Json.ok(result);
	}

	/** As SpecialColumn reads it: tag_cat_list of {cat_id, cat_name, list of {id, tag_name}}. */
	String columnsV2(Request request) throws JSONException {
		JSONArray categories = new JSONArray();
		for (JSONObject category : store.table("column_categories")) {
			JSONArray list = new JSONArray();
			for (JSONObject label : shownLabels(category.getInt("cat_id"))) {
				list.put(Json.pick(label, "id", "cat_id", "tag_name", "tag_order", "icon"));
			}
			JSONObject item = Json.pick(category, "cat_id", "cat_name", "icon");
			item.put("list", list);
			categories.put(item);
		}
		JSONObject result = new JSONObject();
		result.put("tag_cat_list", categories);
		return Json.ok(result);
	}

	/** As SecondaryLabel.parseArray reads it: every shown label with its first page of articles. */
	String columnLabels(Request request) throws JSONException {
		JSONArray labels = new JSONArray();
		for (JSONObject category : store.table("column_categories")) {
			for (JSONObject label : shownLabels(category.getInt("cat_id"))) {
				JSONObject item = Json.pick(label, "id", "tag_name", "tag_order");
				item.put("is_show", label.optInt("is_show", 1));
				item.put("list", articlesOf(label.getInt("id"), 0));
				labels.put(item);
			}
		}
		return Json.ok(labels);
	}

	/** One page (from 0, ARTICLE_PAGE a page) of a label's articles; ret 4 when there are none. */
	String articles(Request request) throws JSONException {
		JSONArray page = articlesOf(request.intParam("tid", 0), Math.max(0, request.intParam("page", 0)));
		return page.length() == 0 ? Json.ret(Json.NO_DATA, "没有更多了") : Json.ok(page);
	}

	static final int ARTICLE_PAGE = 10;

	/** As SpecialColumnDetailModel.parseArray reads them, newest first. */
	private JSONArray articlesOf(int tid, int page) throws JSONException {
		List<JSONObject> records = store.findAll("column_articles", "tid", tid);
		records.sort((a, b) -> Long.compare(b.optLong("ctime"), a.optLong("ctime")));
		JSONArray list = new JSONArray();
		for (int i = page * ARTICLE_PAGE; i < records.size() && i < (page + 1) * ARTICLE_PAGE; i++) {
			JSONObject record = records.get(i);
			JSONObject item = Json.pick(record, "title", "description", "ctime", "img", "width", "height", "type");
			if (record.optInt("type") == 1) {
				JSONObject topic = store.find("topics", "topic_id", record.opt("topic_id"));
				if (topic == null) {
					continue;
				}
				item.put("recommendaddr", topic.getInt("discuz_id") + "||" + topic.getInt("topic_id"));
				item.put("tie_type", topic.optInt("tietype"));
				item.put("content", Json.base64(topic.optString("content")));
				item.put("tie_count", topic.optInt("reply_num"));
				JSONObject board = store.find("boards", "discuz_id", topic.opt("discuz_id"));
				// MainActivity3 and FragmentMain page these as CommunityRecommendModel: with the board
				item.put("discuz_id", topic.getInt("discuz_id"));
				item.put("discuz_name", board == null ? "" : board.optString("discuz_name"));
				item.put("discuz_icon", board == null ? "" : board.optString("discuz_icon"));
				item.put("board_mood", board == null ? "" : board.optString("board_mood"));
			} else {
				item.put("recommendaddr", record.optString("url"));
				item.put("tie_type", 0);
				item.put("content", "");
				item.put("tie_count", 0);
			}
			list.put(item);
		}
		return list;
	}

	private List<JSONObject> shownLabels(int catId) {
		List<JSONObject> labels = new ArrayList<JSONObject>();
		for (JSONObject label : store.findAll("column_labels", "cat_id", catId)) {
			if (label.optInt("is_show", 1) != 0) {
				labels.add(label);
			}
		}
		labels.sort((a, b) -> Integer.compare(a.optInt("tag_order"), b.optInt("tag_order")));
		return labels;
	}

	private static final int EXPERT_PAGE = 15;

	/** As DietitianModel.parseArray reads result.data_list: the experts, page by page from 1. */
	String experts(Request request) throws JSONException {
		List<JSONObject> experts = new ArrayList<JSONObject>();
		for (JSONObject user : store.table("users")) {
			if (user.optInt("nutritionist") > 0) {
				experts.add(user);
			}
		}
		int page = Math.max(1, request.intParam("page", 1));
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * EXPERT_PAGE; i < experts.size() && i < page * EXPERT_PAGE; i++) {
			JSONObject user = experts.get(i);
			int uid = user.getInt("uid");
			JSONObject item = Json.pick(user, "uid", "gender", "nickname", "age", "signature", "nutritionist");
			item.put("face", user.optString("face", Account.DEFAULT_FACE));
			item.put("follows_num", store.findAll("follows", "uid", uid).size());
			item.put("fans_num", store.findAll("follows", "fuid", uid).size());
			item.put("topic_num", store.findAll("topics", "uid", uid).size());
			item.put("last_topic", lastTopic(uid));
			list.put(item);
		}
		if (list.length() == 0) {
			return Json.ret(Json.NO_DATA, "没有更多了");
		}
		JSONObject result = new JSONObject();
		result.put("data_list", list);
		return Json.ok(result);
	}

	/**
	 * As DietitianDiscuzModel / ExpertsModel read result.discuz_lists (the expert boards, with the
	 * expert who answers there as banzhu_info) and InvitedExportsMode reads result.main_zj (the
	 * experts' notes).
	 */
	String specialists(Request request) throws JSONException {
		JSONArray boards = new JSONArray();
		for (JSONObject board : store.findAll("boards", "is_yys", 1)) {
			JSONObject item = Community.boardOf(store, board);
			item.put("is_hot", board.optInt("is_hot"));
			item.put("hot_rank", board.optInt("hot_rank"));
			JSONObject note = store.find("expert_notes", "discuz_id", board.getInt("discuz_id"));
			JSONObject expert = note == null ? null : store.user(note.optInt("uid"));
			if (expert == null) {
				item.put("banzhu_info", new JSONArray());
			} else {
				JSONObject banzhu = Json.pick(expert, "uid", "nickname", "gender", "age", "level");
				banzhu.put("face", expert.optString("face", Account.DEFAULT_FACE));
				item.put("banzhu_info", banzhu);
			}
			boards.put(item);
		}
		JSONObject result = new JSONObject();
		result.put("discuz_lists", boards);
		result.put("main_zj", notes());
		return Json.ok(result);
	}

	private static final int RECORD_PAGE = 10;

	/**
	 * As FragmentSeekRecord / MySeekRecord read result: the topics that fuid (else the caller)
	 * posted in expert boards, newest first; lastid (with flag=1) asks for those older than it.
	 * ret 2 without a user, 4 when there are none (more).
	 */
	String consultRecords(Request request) throws JSONException {
		JSONObject user = store.user(request.intParam("fuid", 0));
		if (user == null) {
			user = store.currentUser(request);
		}
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		int lastId = request.intParam("flag", 0) == 1 ? request.intParam("lastid", 0) : 0;
		List<JSONObject> topics = new ArrayList<JSONObject>();
		for (JSONObject topic : store.findAll("topics", "uid", user.getInt("uid"))) {
			JSONObject board = store.find("boards", "discuz_id", topic.opt("discuz_id"));
			if (board != null && board.optInt("is_yys") == 1 && (lastId == 0 || topic.getInt("topic_id") < lastId)) {
				topics.add(topic);
			}
		}
		topics.sort((a, b) -> Integer.compare(b.optInt("topic_id"), a.optInt("topic_id")));
		JSONArray list = new JSONArray();
		for (int i = 0; i < topics.size() && i < RECORD_PAGE; i++) {
			JSONObject topic = topics.get(i);
			JSONObject item = Json.pick(topic, "title", "discuz_id", "topic_id");
			item.put("content", topic.optString("content"));
			item.put("pictrue", topic.optString("picture"));
			item.put("width", topic.optInt("width"));
			item.put("height", topic.optInt("height"));
			item.put("reply_num", topic.optInt("reply_num"));
			item.put("dateline", String.valueOf(topic.optLong("dateline")));
			item.put("lastid", topic.getInt("topic_id"));
			item.put("level", user.optInt("level"));
			item.put("face", user.optString("face", Account.DEFAULT_FACE));
			item.put("nickname", user.optString("nickname"));
			list.put(item);
		}
		return list.length() == 0 ? Json.reply(Json.NO_DATA, "暂无咨询记录", list) : Json.ok(list);
	}

	/** As Health$1 / BMIRecord.parse read result.list: the caller's BMI records, oldest first. */
	String healthList(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		List<JSONObject> records = store.findAll("health_records", "uid", user.getInt("uid"));
		records.sort((a, b) -> Integer.compare(a.optInt("sid"), b.optInt("sid")));
		JSONArray list = new JSONArray();
		for (JSONObject record : records) {
			list.put(Json.pick(record, "sid", "sex", "height", "weight", "health", "ctime", "utime"));
		}
		JSONObject result = new JSONObject();
		result.put("list", list);
		return Json.ok(result);
	}

	/**
	 * As BMIFragment2 / BMIFragment send it: sex, height, weight and the BMI computed (health). A
	 * second value on the same day replaces that day's record.
	 */
	String addHealth(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		double height = number(request.param("height"));
		double weight = number(request.param("weight"));
		double health = number(request.param("health"));
		if (height <= 0 || weight <= 0 || health <= 0) {
			return Json.ret(1, "参数错误");
		}
		long now = System.currentTimeMillis();
		long day = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
		JSONObject record = null;
		for (JSONObject held : store.findAll("health_records", "uid", user.getInt("uid"))) {
			if (held.optLong("utime") >= day) {
				record = held;
			}
		}
		if (record == null) {
			record = new JSONObject();
			record.put("sid", store.nextId("health_records", "sid"));
			record.put("uid", user.getInt("uid"));
			record.put("ctime", now);
			store.insert("health_records", record);
		}
		record.put("sex", Boolean.parseBoolean(request.param("sex")));
		record.put("height", (int) height);
		record.put("weight", (int) weight);
		record.put("health", health);
		record.put("utime", now);
		JSONObject result = new JSONObject();
		result.put("sid", record.getInt("sid"));
		return Json.ok(result);
	}

	private static double number(String text) {
		try {
			return text == null ? 0 : Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
