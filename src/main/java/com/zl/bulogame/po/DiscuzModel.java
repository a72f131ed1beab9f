/*
 * Models a forum board for the tb_discuz_model table and fills it from server JSON. parseArray
 * passes each element, with a Context and an emoji size, to the private parse. parse reads the
 * board fields, builds the latest-post text through FaceTextUtils.buildFaceText, and collects
 * label names and poster faces into transient lists. afinal does not store users, labels or
 * latestInvitation. So encode must run before a save to turn them into usersJson, labelJson and
 * lastestInvitationStr, and decode after a load to rebuild users and labels from those strings.
 */
package com.zl.bulogame.po;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;

import com.zl.bulogame.util.FaceTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛模型
 */

@Table(name = "tb_discuz_model")
public class DiscuzModel {

	@Id
	private int id;

	@Property
	private int discuzId;// 论坛id

	@Property
	private int categoryId;// 类型id

	@Property
	private int invitationCount;// 帖子数

	@Property
	private int discuzStatus;// 关注状态

	@Property
	private int isDietician;// 是否营养师交流版 0:否；1:是

	@Property
	private String discuzName;// 论坛名

	@Property
	private String discuzIcon;// 图标

	/**
	 * JSON text of users, written by encode and read by decode; each element holds user_id and
	 * face.
	 */
	@Property
	private String usersJson;// 用户

	@Property
	private String lastestInvitationStr;

	/**
	 * Styled form built in parse; only its plain text survives storage, through
	 * lastestInvitationStr, and decode does not rebuild it.
	 */
	@Transient
	private SpannableString latestInvitation;// 最新帖子

	@Property
	private String labelJson;

	@Transient
	private List labels;

	/**
	 * List of maps with user_id (Integer) and face (String) keys, the shape shared by parse,
	 * decode and encode.
	 */
	@Transient
	private List users;

	@Property
	private String sign;

	@Property
	private int peopleNum;// 讨论人数

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getInvitationCount() {
		return invitationCount;
	}

	public void setInvitationCount(int invitationCount) {
		this.invitationCount = invitationCount;
	}

	public int getDiscuzStatus() {
		return discuzStatus;
	}

	public void setDiscuzStatus(int discuzStatus) {
		this.discuzStatus = discuzStatus;
	}

	public int getIsDietician() {
		return isDietician;
	}

	public void setIsDietician(int isDietician) {
		this.isDietician = isDietician;
	}

	public String getDiscuzName() {
		return discuzName;
	}

	public void setDiscuzName(String discuzName) {
		this.discuzName = discuzName;
	}

	public String getDiscuzIcon() {
		return discuzIcon;
	}

	public void setDiscuzIcon(String discuzIcon) {
		this.discuzIcon = discuzIcon;
	}

	public SpannableString getLatestInvitation() {
		return latestInvitation;
	}

	public void setLatestInvitation(SpannableString latestInvitation) {
		this.latestInvitation = latestInvitation;
	}

	public String getLastestInvitationStr() {
		return lastestInvitationStr;
	}

	public void setLastestInvitationStr(String lastestInvitationStr) {
		this.lastestInvitationStr = lastestInvitationStr;
	}

	public List getUsers() {
		return users;
	}

	public void setUsers(List users) {
		this.users = users;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsersJson() {
		return usersJson;
	}

	public void setUsersJson(String usersJson) {
		this.usersJson = usersJson;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getPeopleNum() {
		return peopleNum;
	}

	public void setPeopleNum(int peopleNum) {
		this.peopleNum = peopleNum;
	}

	public String getLabelJson() {
		return labelJson;
	}

	public void setLabelJson(String labelJson) {
		this.labelJson = labelJson;
	}

	public List getLabels() {
		return labels;
	}

	public void setLabels(List labels) {
		this.labels = labels;
	}

	// 解码
	@SuppressWarnings("unchecked")
	public void decode() throws JSONException {
		// TextUtils.isEmpty skips both null and an empty string, which is what encode writes when
		// users is null.
		if (!TextUtils.isEmpty(usersJson)) {
			JSONArray array = new JSONArray(usersJson);
			// Entries are appended to an existing list instead of replacing it, so decoded users
			// land after any users already held.
			if (users == null) {
				users = new ArrayList();
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Map user = new HashMap();
				user.put("face", object.getString("face"));
				user.put("user_id", object.getInt("user_id"));
				users.add(user);
			}
		}

		if (!TextUtils.isEmpty(labelJson)) {
			JSONArray array = new JSONArray(labelJson);
			if (labels == null) {
				labels = new ArrayList();
			}
			for (int i = 0; i < array.length(); i++) {
				// Labels are stored as a flat array of strings, unlike the server's array of
				// objects with a name key read in parse.
				labels.add(array.getString(i));
			}
		}
	}

	// 编码
	@SuppressWarnings("unchecked")
	public void encode() throws JSONException {
		// Reset first so a null list is written as an empty string, which decode then skips; users
		// holding one map with user_id 7 and face "a.png" becomes [{"user_id":7,"face":"a.png"}].
		usersJson = "";
		if (users != null) {
			JSONArray array = new JSONArray();
			Iterator iterator = users.iterator();
			while (iterator.hasNext()) {
				Map face = (Map) iterator.next();
				JSONObject object = new JSONObject();
				object.put("user_id", face.get("user_id"));
				object.put("face", face.get("face"));
				array.put(object);
			}
			usersJson = array.toString();
		}

		labelJson = "";
		if (labels != null) {
			JSONArray array = new JSONArray();
			Iterator iterator = labels.iterator();
			while (iterator.hasNext()) {
				String label = (String) iterator.next();
				array.put(label);
			}
			labelJson = array.toString();
		}

		// A null latestInvitation keeps the stored text as it is.
		if (latestInvitation != null) {
			lastestInvitationStr = latestInvitation.toString();
		}
	}

	// 解析论坛信息
	private static DiscuzModel parse(JSONObject jsonObject, Context context,
			int emojiSize) throws JSONException {
		if (jsonObject == null) {
			return null;
		}
		DiscuzModel discuz = new DiscuzModel();
		// Each key read here must be present, since getInt and getString throw on a missing one;
		// is_yys feeds isDietician.
		discuz.categoryId = jsonObject.getInt("category_id");
		discuz.discuzIcon = jsonObject.getString("discuz_icon");
		discuz.discuzId = jsonObject.getInt("discuz_id");
		discuz.discuzName = jsonObject.getString("discuz_name");
		discuz.discuzStatus = jsonObject.getInt("discuz_status");
		discuz.invitationCount = jsonObject.getInt("tie_counts");
		// context and emojiSize are used only here, passed straight to buildFaceText;
		// lastestInvitationStr stays unset until encode copies the text.
		discuz.latestInvitation = FaceTextUtils.buildFaceText(context,
				jsonObject.getString("last_topic_content"), emojiSize);
		discuz.sign = jsonObject.getString("board_mood");
		discuz.isDietician = jsonObject.getInt("is_yys");
		discuz.peopleNum = jsonObject.getInt("people_num");

		// label is an array of objects and only each object's name is kept, so two label objects
		// give two strings in order.
		JSONArray labels = jsonObject.getJSONArray("label");
		discuz.labels = new ArrayList();
		for (int i = 0; labels != null && i < labels.length(); i++) {
			discuz.labels.add(labels.getJSONObject(i).getString("name"));
		}

		// face_lists gives the poster entries, and each element must carry user_id and face; both
		// lists are created fresh for every parsed model.
		JSONArray users = jsonObject.getJSONArray("face_lists");
		discuz.users = new ArrayList();
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject object = users.getJSONObject(i);
			Map user = new HashMap();
			user.put("user_id", object.getInt("user_id"));
			user.put("face", object.getString("face"));
			discuz.users.add(user);
		}

		return discuz;
	}

	// 解析论坛列表信息
	public static List parseArray(JSONArray jsonArray, Context context,
			int emojiSize) throws JSONException {
		// Null or empty input returns an empty list; entries for which parse returns null are left
		// out.
		ArrayList list = new ArrayList();
		if (jsonArray == null || jsonArray.length() == 0) {
			return list;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			DiscuzModel discuz = DiscuzModel.parse(jsonObject, context,
					emojiSize);
			if (discuz != null) {
				list.add(discuz);
			}
		}
		return list;
	}
}
