/*
 * Maps an expert board onto tb_experts_model and fills it from server JSON, in the same shape as
 * DiscuzModel but with a plain-text latest post and no labels or dietitian flag. parseArray hands
 * each element to the private parse. parse copies the board fields and turns face_lists into a
 * list of user_id/face maps. That list is transient, so encode writes it into usersJson before a
 * save and decode rebuilds it from usersJson after a load.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.HashMap;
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

@Table(name = "tb_experts_model")
public class ExpertsModel {
	@Id
	private int id;
	
	@Property
	private int discuzId;//论坛id
	
	@Property
	private int categoryId;//类型id
	
	@Property
	private int invitationCount;//帖子数	
	
	@Property
	private int discuzStatus;//关注状态
	
	@Property
	private String discuzIcon;//图标
	
	@Property
	private String discuzName;//论坛名
	
	/**
	 * Plain string straight from last_topic_content, stored as is with no styling step, unlike
	 * DiscuzModel.
	 */
	@Property
	private String latestInvitation;//最新帖子
	
	@Property
	private String usersJson;//用户
	
	@Property
	private String sign;
	
	/**
	 * Maps with user_id and face keys; afinal does not store this list, so it is carried only
	 * through usersJson.
	 */
	@Transient
	private List users;
	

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

	public String getLatestInvitation() {
		return latestInvitation;
	}

	public void setLatestInvitation(String latestInvitation) {
		this.latestInvitation = latestInvitation;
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

	//解码
	public void decode() throws JSONException {
		// Skips null or empty text, which is what encode writes when users is null.
		if (usersJson != null && !"".equals(usersJson)) {
			JSONArray array = new JSONArray(usersJson);
			// Appends to any existing list rather than replacing it.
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
	}
	
	//编码
	public void encode() throws JSONException {
		// A null list is written as "", which decode skips so users stays null; an empty list is
		// written as "[]", which decode turns back into an empty list.
		if (users != null) {
			JSONArray array = new JSONArray();
			for (Object userObject : users) {
				Map face = (Map) userObject;
				JSONObject object = new JSONObject();
				object.put("user_id", face.get("user_id"));
				object.put("face", face.get("face"));
				array.put(object);
			}
			usersJson = array.toString();
		} else {
			usersJson = "";
		}
	}


	// 解析论坛信息
	private static ExpertsModel parse(JSONObject jsonObject) throws JSONException {
		// Null input gives null; every key below is required, and a missing one throws
		// JSONException.
		if (jsonObject == null) {
			return null;
		}
		ExpertsModel discuz = new ExpertsModel();
		discuz.categoryId = jsonObject.getInt("category_id");
		discuz.discuzIcon = jsonObject.getString("discuz_icon");
		discuz.discuzId = jsonObject.getInt("discuz_id");
		discuz.discuzName = jsonObject.getString("discuz_name");
		discuz.discuzStatus = jsonObject.getInt("discuz_status");
		discuz.invitationCount = jsonObject.getInt("tie_counts");
		discuz.latestInvitation = jsonObject.getString("last_topic_content");
		discuz.sign = jsonObject.getString("board_mood");
		
		// face_lists must be present as an array; each element adds a map holding its user_id and
		// face values.
		JSONArray users = jsonObject.getJSONArray("face_lists");
		discuz.users = new ArrayList();
		for (int i = 0; i < users.length(); i++) {
			JSONObject object = users.getJSONObject(i);
			Map user = new HashMap();
			user.put("user_id", object.getInt("user_id"));
			user.put("face", object.getString("face"));
			discuz.users.add(user);
		}
		
		return discuz;
	}
	
	//解析论坛列表信息
	public static ArrayList parseArray(JSONArray jsonArray) throws JSONException {
		// Null or empty input gives an empty list; otherwise models keep array order.
		ArrayList list = new ArrayList();
		if (jsonArray == null || jsonArray.length() == 0) {
			return list;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			ExpertsModel discuz = ExpertsModel.parse(jsonObject);
			if (discuz != null) {
				list.add(discuz);
			}
		}
		return list;
	}
}
