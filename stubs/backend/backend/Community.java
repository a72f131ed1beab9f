// The backend stand-in of this project: community area (boards by category, with adverts; a
// board's topics, a topic's floors, replies, likes, favourites, reports, votes, publishing).
package backend;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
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
		router.register("api.example", "/invitaion/get_square", this::square);
		router.register("api.example", "/invitaion/user_subscription", this::subscription);
		router.register("api.community.example", "/invitaion/user_subscription", this::subscription);
		router.register("api.example", "/category/getdiscuz_cache_v6", this::boardTopics);
		router.register("api.example", "/invitaion/mutiljoin", this::join);
		router.register("api.example", "/invitaion/get_tie_item_v5", this::floors);
		router.register("api.example", "/topic/like", this::like);
		router.register("api.example", "/user/favorite/add_topic", this::collect);
		router.register("api.example", "/invitaion/jubao", this::report);
		router.register("api.example", "/invitaion/sumbit_vote", this::vote);
		router.register("api.example", "/invitaion/add_read_num", this::read);
		router.register("api.example", "/news/tie_share", this::share);
		router.register("api.example", "/invitaion/reply", this::reply);
		router.register("api.forum.example", "/uploads/topic", this::upload);
		router.register("api.forum.example", "/invitaion/add", this::publish);
		router.registerPage("/media/topic_audio", "audio/amr", this::media);
		router.registerPage("/news/page", "text/html; charset=utf-8", this::newsPage);
	}

	static final int PAGE_SIZE = 10;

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

	/**
	 * As HomeActivity and MyOrderCommunity read it: mydiscuzs (the boards the user joined), and
	 * boards to suggest to women (nv_dy_discuz) and to men (nan_dy_discuz), by each board's
	 * audience ("nv", "nan" or none for both); the secret board and closed boards are left out.
	 */
	String subscription(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		JSONArray mine = new JSONArray();
		JSONArray women = new JSONArray();
		JSONArray men = new JSONArray();
		for (JSONObject board : store.table("boards")) {
			int id = board.getInt("discuz_id");
			JSONObject item = boardOf(store, board);
			item.put("pnum", item.getInt("people_num"));
			if (user != null && joined(user, id)) {
				mine.put(item);
				continue;
			}
			if (id == SECRET_BOARD || board.optInt("discuz_status", 1) == 3) {
				continue;
			}
			String audience = board.optString("audience");
			if (!"nan".equals(audience)) {
				women.put(item);
			}
			if (!"nv".equals(audience)) {
				men.put(item);
			}
		}
		JSONObject result = new JSONObject();
		result.put("mydiscuzs", mine);
		result.put("nv_dy_discuz", women);
		result.put("nan_dy_discuz", men);
		return Json.ok(result);
	}

	static final int SECRET_BOARD = 39;

	/** The app sends every board the user keeps, joined by "_"; they replace what was held. */
	String join(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONArray ids = new JSONArray();
		for (String id : request.param("discuzids", "").split("_")) {
			if (!id.trim().isEmpty() && store.find("boards", "discuz_id", id.trim()) != null) {
				ids.put(Integer.parseInt(id.trim()));
			}
		}
		if (ids.length() == 0) {
			return Json.ret(1, "没有这个圈子");
		}
		user.put("join_discuz", ids);
		return Json.ret(Json.OK, "订阅成功");
	}

	/**
	 * As GameDiscuzHandler reads it: the board's head (counts, chat room, labels) and one page
	 * (page, 10 a page) of its topics, pinned first, then by latest reply. The first label of a
	 * board ("综合") or labelid 0 lists every topic; another label lists the topics filed under it.
	 */
	String boardTopics(Request request) throws JSONException {
		int discuzId = request.intParam("discuz_id", 0);
		JSONObject board = store.find("boards", "discuz_id", discuzId);
		if (board == null) {
			return Json.ret(1, "没有这个圈子");
		}
		int labelId = request.intParam("labelid", 0);
		JSONArray labels = board.optJSONArray("label");
		boolean all = labelId == 0 || labels == null || labels.length() == 0
				|| labels.getJSONObject(0).optInt("id") == labelId;
		List<JSONObject> topics = new ArrayList<JSONObject>();
		for (JSONObject topic : store.findAll("topics", "discuz_id", discuzId)) {
			if (all || topic.optInt("label_id") == labelId) {
				topics.add(topic);
			}
		}
		Collections.sort(topics, (a, b) -> {
			if (a.optInt("is_top") != b.optInt("is_top")) {
				return b.optInt("is_top") - a.optInt("is_top");
			}
			return Long.compare(lastReplyTime(b), lastReplyTime(a));
		});
		int page = Math.max(0, request.intParam("page", 0));
		int from = page * PAGE_SIZE;
		if (from > 0 && from >= topics.size()) {
			return Json.ret(Json.NO_DATA, "没有更多了");
		}
		JSONArray list = new JSONArray();
		for (int i = from; i < topics.size() && i < from + PAGE_SIZE; i++) {
			list.put(topicItem(topics.get(i)));
		}
		JSONObject counts = boardOf(store, board);
		int replies = 0;
		for (JSONObject topic : store.findAll("topics", "discuz_id", discuzId)) {
			replies += repliesOf(topic.getInt("topic_id")).size();
		}
		JSONObject result = new JSONObject();
		result.put("page", page + 1);
		result.put("discuz_id", discuzId);
		result.put("discuz_icon", board.optString("discuz_icon"));
		result.put("discuz_name", board.optString("discuz_name"));
		result.put("discuz_mood", board.optString("board_mood"));
		result.put("reply_num", replies);
		result.put("topic_num", counts.getInt("tie_counts"));
		result.put("tie_num", counts.getInt("tie_counts"));
		result.put("union_people_num", counts.getInt("people_num"));
		JSONObject chatroom = new JSONObject();
		chatroom.put("chatroomid", board.optInt("chatroom_id", discuzId));
		chatroom.put("unread", 0);
		chatroom.put("msg_id", 0);
		result.put("chatroom", chatroom);
		result.put("label", labels == null ? new JSONArray() : labels);
		result.put("topic_list", list);
		return Json.ok(result);
	}

	/** One topic of a board's list, as GameDiscuzInvitationModel.parse and Topic read it. */
	JSONObject topicItem(JSONObject topic) throws JSONException {
		JSONObject author = store.user(topic.optInt("uid"));
		List<JSONObject> replies = repliesOf(topic.getInt("topic_id"));
		JSONObject item = new JSONObject();
		item.put("topic_id", topic.getInt("topic_id"));
		item.put("sort_id", topic.getInt("topic_id"));
		item.put("uid", topic.optInt("uid"));
		item.put("nickname", author == null ? "" : author.optString("nickname"));
		item.put("face", author == null ? Account.DEFAULT_FACE : author.optString("face", Account.DEFAULT_FACE));
		item.put("gender", author == null ? 0 : author.optInt("gender"));
		item.put("age", author == null ? 0 : author.optInt("age"));
		item.put("top_is_yys", author != null && author.optInt("nutritionist") > 0 ? 1 : 0);
		item.put("title", topic.optString("title"));
		item.put("content", Json.base64(topic.optString("content")));
		item.put("picture", topic.optString("picture"));
		item.put("width", topic.optInt("width"));
		item.put("height", topic.optInt("height"));
		item.put("ispic", topic.optString("picture").isEmpty() ? 0 : 1);
		item.put("is_audio", topic.optString("audio").isEmpty() ? 0 : 1);
		item.put("topic_type", topic.optInt("topic_type"));
		item.put("state", topic.optInt("state"));
		item.put("is_top", topic.optInt("is_top"));
		item.put("jinhua", topic.optInt("jinhua"));
		item.put("is_compile", topic.optInt("is_compile"));
		item.put("is_award", 0);
		item.put("is_vote", topic.has("vote") ? 1 : 0);
		item.put("read_num", topic.optInt("read_num"));
		item.put("like_num", topic.optInt("like_num"));
		item.put("reply_num", replies.size());
		item.put("last_reply_content", replies.isEmpty() ? ""
				: replies.get(replies.size() - 1).optString("content"));
		item.put("last_reply_time", lastReplyTime(topic));
		item.put("dateline", topic.optLong("dateline"));
		return item;
	}

	long lastReplyTime(JSONObject topic) {
		List<JSONObject> replies = repliesOf(topic.optInt("topic_id"));
		return replies.isEmpty() ? topic.optLong("dateline")
				: replies.get(replies.size() - 1).optLong("dateline");
	}

	/** The replies held for a topic, by floor. */
	List<JSONObject> repliesOf(int topicId) {
		List<JSONObject> replies = store.findAll("replies", "topic_id", topicId);
		Collections.sort(replies, (a, b) -> a.optInt("floor") - b.optInt("floor"));
		return replies;
	}

	/**
	 * A topic's floors as InvitationDetail and NewsInvitationFollow read them: floor 1 is the topic
	 * (tie_id = topic_id), the replies follow (tie_id = reply id). floorid is the cursor (the last
	 * floor shown); order=1 lists the replies newest first; only=1 keeps the author's floors,
	 * relative=1 the user's own and those answering the user, fuid=n those of user n.
	 */
	String floors(Request request) throws JSONException {
		JSONObject topic = store.find("topics", "topic_id", request.intParam("topic_id", 0));
		if (topic == null || topic.optInt("state") == -1) {
			return Json.ret(11, "该帖子已被删除");
		}
		JSONObject user = store.currentUser(request);
		int me = user == null ? 0 : user.getInt("uid");
		int fuid = request.intParam("fuid", 0);
		boolean reverse = request.intParam("order", 0) == 1;
		boolean only = request.intParam("only", 0) == 1;
		boolean relative = request.intParam("relative", 0) == 1;
		int cursor = request.intParam("floorid", 0);
		List<JSONObject> replies = repliesOf(topic.getInt("topic_id"));
		if (reverse) {
			Collections.reverse(replies);
		}
		JSONArray list = new JSONArray();
		if (cursor == 0) {
			list.put(floorItem(topic, topic, 1, user));
		}
		for (JSONObject reply : replies) {
			int floor = reply.getInt("floor");
			if (cursor > 1 && (reverse ? floor >= cursor : floor <= cursor)) {
				continue;
			}
			int uid = reply.optInt("uid");
			if (only && uid != topic.optInt("uid") || fuid > 0 && uid != fuid
					|| relative && uid != me && reply.optInt("to_uid") != me) {
				continue;
			}
			if (list.length() == PAGE_SIZE) {
				break;
			}
			list.put(floorItem(topic, reply, floor, user));
		}
		if (list.length() == 0) {
			return Json.ret(Json.NO_DATA, "没有更多了");
		}
		JSONObject result = new JSONObject();
		result.put("title", topic.optString("title"));
		result.put("reply_counts", replies.size());
		result.put("list", list);
		return Json.ok(result);
	}

	private JSONObject floorItem(JSONObject topic, JSONObject post, int floor, JSONObject viewer)
			throws JSONException {
		JSONObject author = store.user(post.optInt("uid"));
		JSONObject item = new JSONObject();
		int tieId = floor == 1 ? topic.getInt("topic_id") : post.getInt("reply_id");
		item.put("tie_id", tieId);
		item.put("floor", floor);
		item.put("discuz_id", topic.optInt("discuz_id"));
		item.put("user_id", post.optInt("uid"));
		item.put("nickname", author == null ? "" : author.optString("nickname"));
		item.put("face", author == null ? Account.DEFAULT_FACE : author.optString("face", Account.DEFAULT_FACE));
		item.put("gender", author == null ? 0 : author.optInt("gender"));
		item.put("level", author == null ? 0 : author.optInt("level"));
		item.put("nlv", author == null ? 0 : author.optInt("nutritionist"));
		item.put("nlv_icon", "");
		item.put("rank", 0);
		item.put("platform", 0);
		item.put("content", Json.base64(floor == 1 ? topic.optString("content") : post.optString("content")));
		item.put("picture", post.optString("picture"));
		item.put("width", post.optInt("width"));
		item.put("height", post.optInt("height"));
		item.put("audio", post.optString("audio"));
		item.put("audio_length", post.optInt("audio_length"));
		item.put("state", post.optInt("state"));
		item.put("dateline", post.optLong("dateline"));
		item.put("zans", store.findAll("likes", "tie_id", tieId).size());
		JSONObject sub = new JSONObject();
		JSONObject quoted = floor == 1 ? null : store.find("replies", "reply_id", post.optInt("to_comment_id"));
		if (quoted != null) {
			JSONObject quotedAuthor = store.user(quoted.optInt("uid"));
			sub.put("tie_id", quoted.getInt("reply_id"));
			sub.put("floor", quoted.getInt("floor"));
			sub.put("user_id", quoted.optInt("uid"));
			sub.put("nickname", quotedAuthor == null ? "" : quotedAuthor.optString("nickname"));
			sub.put("gender", quotedAuthor == null ? 0 : quotedAuthor.optInt("gender"));
			sub.put("content", Json.base64(quoted.optString("content")));
		}
		item.put("is_sub", sub);
		JSONArray vote = floor == 1 ? topic.optJSONArray("vote") : null;
		item.put("vote", vote == null ? new JSONArray() : vote);
		return item;
	}

	/** A reply to the topic, or to one of its floors (to_comment_id). */
	String reply(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject topic = store.find("topics", "topic_id", request.intParam("topic_id", 0));
		if (topic == null || topic.optInt("state") == -1) {
			return Json.ret(11, "该帖子已被删除");
		}
		String content = request.param("content", "").trim();
		if (content.isEmpty()) {
			return Json.ret(1, "回复内容不能为空");
		}
		List<JSONObject> replies = repliesOf(topic.getInt("topic_id"));
		JSONObject reply = new JSONObject();
		reply.put("reply_id", store.nextId("replies", "reply_id"));
		reply.put("topic_id", topic.getInt("topic_id"));
		reply.put("uid", user.getInt("uid"));
		reply.put("to_uid", request.intParam("to_uid", 0));
		reply.put("to_comment_id", request.intParam("to_comment_id", 0));
		reply.put("floor", replies.isEmpty() ? 2 : replies.get(replies.size() - 1).getInt("floor") + 1);
		reply.put("content", content);
		reply.put("state", 0);
		reply.put("dateline", Store.now());
		store.insert("replies", reply);
		topic.put("reply_num", replies.size() + 1);
		JSONObject result = new JSONObject();
		result.put("tie_id", reply.getInt("reply_id"));
		result.put("floor", reply.getInt("floor"));
		return Json.ok(result);
	}

	/** A like of one floor (floor = its tie_id), once a user: {status, msg, content: {floor}}. */
	String like(Request request) throws JSONException {
		int tieId = request.intParam("floor", 0);
		JSONObject answer = new JSONObject();
		JSONObject content = new JSONObject();
		content.put("floor", tieId);
		answer.put("content", content);
		JSONObject user = store.currentUser(request);
		JSONObject topic = store.find("topics", "topic_id", request.intParam("topic_id", 0));
		boolean known = topic != null && (tieId == topic.getInt("topic_id")
				|| store.find("replies", "reply_id", tieId) != null);
		if (user == null) {
			answer.put("status", Json.OFFLINE);
			answer.put("msg", "请先登录");
		} else if (!known) {
			answer.put("status", 11);
			answer.put("msg", "该帖子已被删除");
		} else if (liked(user.getInt("uid"), tieId)) {
			answer.put("status", 1);
			answer.put("msg", "已经赞过了");
		} else {
			JSONObject like = new JSONObject();
			like.put("uid", user.getInt("uid"));
			like.put("topic_id", topic.getInt("topic_id"));
			like.put("tie_id", tieId);
			store.insert("likes", like);
			if (tieId == topic.getInt("topic_id")) {
				topic.put("like_num", topic.optInt("like_num") + 1);
			}
			answer.put("status", Json.OK);
			answer.put("msg", "ok");
		}
		return answer.toString();
	}

	private boolean liked(int uid, int tieId) {
		for (JSONObject like : store.findAll("likes", "tie_id", tieId)) {
			if (like.optInt("uid") == uid) {
				return true;
			}
		}
		return false;
	}

	/** Adds the topic to the user's favourites (once). */
	String collect(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject topic = store.find("topics", "topic_id", request.intParam("topic_id", 0));
		if (topic == null) {
			return Json.ret(11, "该帖子已被删除");
		}
		for (JSONObject favorite : store.findAll("favorites", "uid", user.getInt("uid"))) {
			if (favorite.optInt("topic_id") == topic.getInt("topic_id")) {
				return Json.ret(Json.OK, "已收藏");
			}
		}
		JSONObject favorite = new JSONObject();
		favorite.put("uid", user.getInt("uid"));
		favorite.put("topic_id", topic.getInt("topic_id"));
		favorite.put("discuz_id", topic.optInt("discuz_id"));
		favorite.put("dateline", Store.now());
		store.insert("favorites", favorite);
		return Json.ret(Json.OK, "收藏成功");
	}

	String report(Request request) throws JSONException {
		JSONObject topic = store.find("topics", "topic_id", request.intParam("topic_id", 0));
		if (topic == null) {
			return Json.ret(11, "该帖子已被删除");
		}
		JSONObject user = store.currentUser(request);
		JSONObject report = new JSONObject();
		report.put("uid", user == null ? 0 : user.getInt("uid"));
		report.put("topic_id", topic.getInt("topic_id"));
		report.put("type", request.intParam("type", 0));
		report.put("dateline", Store.now());
		store.insert("reports", report);
		return Json.ret(Json.OK, "举报成功");
	}

	/** One vote a user on a topic's poll (its "vote" options). */
	String vote(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject topic = store.find("topics", "topic_id", request.intParam("topic_id", 0));
		JSONArray options = topic == null ? null : topic.optJSONArray("vote");
		JSONObject chosen = null;
		for (int i = 0; options != null && i < options.length(); i++) {
			if (options.getJSONObject(i).optString("option").equals(request.param("option"))) {
				chosen = options.getJSONObject(i);
			}
		}
		if (chosen == null) {
			return Json.ret(1, "没有这个选项");
		}
		for (JSONObject vote : store.findAll("votes", "topic_id", topic.getInt("topic_id"))) {
			if (vote.optInt("uid") == user.getInt("uid")) {
				return Json.ret(5, "已经投过票了");
			}
		}
		JSONObject vote = new JSONObject();
		vote.put("uid", user.getInt("uid"));
		vote.put("topic_id", topic.getInt("topic_id"));
		vote.put("option", chosen.optString("option"));
		store.insert("votes", vote);
		chosen.put("num", chosen.optInt("num") + 1);
		return Json.ret(Json.OK, "投票成功");
	}

	String read(Request request) throws JSONException {
		JSONObject topic = store.find("topics", "topic_id", request.intParam("topic_id", 0));
		if (topic == null) {
			return Json.ret(11, "该帖子已被删除");
		}
		topic.put("read_num", topic.optInt("read_num") + 1);
		return Json.ret(Json.OK, "ok");
	}

	/** What a share of the topic shows (ShareManager, ShareManager2, NewsInvitationFollow). */
	String share(Request request) throws JSONException {
		JSONObject topic = store.find("topics", "topic_id", request.intParam("tie_id", request.intParam("topic_id", 0)));
		if (topic == null) {
			return Json.ret(11, "该帖子已被删除");
		}
		JSONObject author = store.user(topic.optInt("uid"));
		String url = "http://api.example/news/page?topic_id=" + topic.getInt("topic_id");
		String pic = topic.optString("picture").isEmpty() ? "http://img.example/share/topic.png"
				: topic.optString("picture");
		JSONObject result = new JSONObject();
		result.put("title", topic.optString("title"));
		result.put("content", topic.optString("content"));
		result.put("nickname", author == null ? "" : author.optString("nickname"));
		result.put("face", author == null ? Account.DEFAULT_FACE : author.optString("face", Account.DEFAULT_FACE));
		result.put("url", url);
		result.put("pic", pic);
		result.put("topic_url", url);
		result.put("topic_pic", pic);
		result.put("discuz_id", topic.optInt("discuz_id"));
		result.put("tie_id", topic.getInt("topic_id"));
		result.put("user_id", topic.optInt("uid"));
		return Json.ok(result);
	}

	/**
	 * The attachments of a topic to be published (imgfile, audio + audio_length); answers where
	 * they are kept, and the picture's size.
	 */
	String upload(Request request) throws Exception {
		if (store.currentUser(request) == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		Request.Part image = request.file("imgfile");
		Request.Part audio = request.file("audio");
		if (image == null && audio == null) {
			return Json.ret(1, "没有附件");
		}
		JSONObject result = new JSONObject();
		result.put("image", "");
		result.put("audio", "");
		result.put("width", 0);
		result.put("height", 0);
		if (image != null) {
			int id = store.nextId("uploads", "id");
			JSONObject upload = new JSONObject();
			upload.put("id", id);
			upload.put("kind", "topic_image");
			upload.put("data", Base64.getEncoder().encodeToString(image.data));
			store.insert("uploads", upload);
			result.put("image", "http://img.example/topic/" + id + ".jpg");
			int[] size = imageSize(image.data);
			result.put("width", size[0]);
			result.put("height", size[1]);
		}
		if (audio != null) {
			int id = store.nextId("uploads", "id");
			JSONObject upload = new JSONObject();
			upload.put("id", id);
			upload.put("kind", "topic_audio");
			upload.put("audio_length", request.intParam("audio_length", 0));
			upload.put("data", Base64.getEncoder().encodeToString(audio.data));
			store.insert("uploads", upload);
			result.put("audio", "http://api.example/media/topic_audio?id=" + id);
		}
		return Json.ok(result);
	}

	/** The web page of a news topic (its content before "|" is the summary). */
	byte[] newsPage(Request request) throws JSONException {
		JSONObject topic = store.find("topics", "topic_id", request.intParam("topic_id", 0));
		String title = topic == null ? "该帖子已被删除" : topic.optString("title");
		String body = topic == null ? "" : topic.optString("content").split("\\|")[0];
		String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3><p>" + body + "</p></body></html>";
		return html.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Width and height of a PNG or JPEG picture, read from its header ({0, 0} for another kind). */
	static int[] imageSize(byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(data);
		if (data.length > 24 && (data[0] & 0xff) == 0x89 && data[1] == 'P') {
			return new int[] { in.getInt(16), in.getInt(20) };
		}
		int at = 2;
		while (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && at + 9 < data.length) {
			int marker = data[at + 1] & 0xff;
			if (marker >= 0xc0 && marker <= 0xc3) {
				return new int[] { in.getShort(at + 7) & 0xffff, in.getShort(at + 5) & 0xffff };
			}
			at += 2 + (in.getShort(at + 2) & 0xffff);
		}
		return new int[] { 0, 0 };
	}

	/** The bytes of an uploaded voice clip. */
	byte[] media(Request request) throws JSONException {
		JSONObject upload = store.find("uploads", "id", request.intParam("id", 0));
		if (upload == null || !"topic_audio".equals(upload.optString("kind"))) {
			return new byte[0];
		}
		return Base64.getDecoder().decode(upload.getString("data"));
	}

	/** A new topic in a board: answers it as the board lists it (topic_data) and the gold earned. */
	String publish(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject board = store.find("boards", "discuz_id", request.intParam("discuz_id", 0));
		if (board == null) {
			return Json.ret(1, "没有这个圈子");
		}
		String title = request.param("title", "").trim();
		String content = request.param("content", "").trim();
		String image = request.param("image", "");
		if (title.isEmpty() || content.isEmpty() && image.isEmpty()) {
			return Json.ret(1, "标题和内容不能为空");
		}
		String audio = request.param("audio", "");
		JSONObject clip = audio.isEmpty() ? null
				: store.find("uploads", "id", audio.substring(audio.lastIndexOf('=') + 1));
		JSONObject topic = new JSONObject();
		topic.put("topic_id", store.nextId("topics", "topic_id"));
		topic.put("discuz_id", board.getInt("discuz_id"));
		topic.put("uid", user.getInt("uid"));
		topic.put("title", title);
		topic.put("content", content);
		topic.put("tietype", 0);
		topic.put("picture", image);
		topic.put("width", request.intParam("width", 0));
		topic.put("height", request.intParam("height", 0));
		topic.put("audio", audio);
		topic.put("audio_length", clip == null ? 0 : clip.optInt("audio_length"));
		topic.put("dateline", Store.now());
		topic.put("reply_num", 0);
		topic.put("read_num", 0);
		topic.put("like_num", 0);
		store.insert("topics", topic);
		int gold = 2;
		user.put("gold", user.optInt("gold") + gold);
		user.put("topic_num", user.optInt("topic_num") + 1);
		JSONObject result = new JSONObject();
		result.put("topic_data", topicItem(topic));
		result.put("gold", gold);
		return Json.ok(result);
	}
}
