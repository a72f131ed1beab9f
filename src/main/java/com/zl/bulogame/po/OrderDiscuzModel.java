/*
 * Represents a discussion board entry stored in tb_order_discuz_model through the afinal ORM
 * annotations and built from server JSON by parseArray, which runs the private parse on each
 * element. The latest post is kept twice: as plain text, which is stored, and as a SpannableString
 * from FaceTextUtils, which is @Transient. After a load from the table, decode must be called to
 * rebuild the styled text. parse also joins the board's label names into one display string and
 * records the uid that Global holds at parse time.
 */
package com.zl.bulogame.po;

import android.content.Context;
import android.text.SpannableString;

import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.ui.Global;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tb_order_discuz_model")
public class OrderDiscuzModel {
	@Id
	private int							id;
	@Property
	private int							discuzId;
	@Property
	private int							categoryId;
	@Property
	private int							currentUID;
	@Property
	private int							isDietition;
	@Property
	private int							discuzStatus;						// 板块状态
	@Property
	private int							memberNum;
	@Property
	private int							invitationCount;
	@Property
	private int							mainType;
	@Property
	private String						discuzName;
	@Property
	private String						discuzIcon;
	@Property
	private String						sign;
	@Property
	private String						labels;								// 标签
	/**
	 * Not stored; parse sets it directly, and after a table load only decode rebuilds it from
	 * lastestInvitationStr.
	 */
	@Transient
	private SpannableString				latestInvitation;
	@Property
	private String						lastestInvitationStr;
	/**
	 * Not stored; only usersJson is a table column.
	 */
	@Transient
	private List						users;
	@Property
	private String						usersJson;
	
	public int getMainType() {
		return mainType;
	}
	
	public void setMainType(int mainType) {
		this.mainType = mainType;
	}
	
	public String getLabels() {
		return labels;
	}
	
	public void setLabels(String labels) {
		this.labels = labels;
	}
	
	public int getCurrentUID() {
		return currentUID;
	}
	
	public void setCurrentUID(int currentUID) {
		this.currentUID = currentUID;
	}
	
	public int getIsDietition() {
		return isDietition;
	}
	
	public void setIsDietition(int isDietition) {
		this.isDietition = isDietition;
	}
	
	public int getMemberNum() {
		return memberNum;
	}
	
	public void setMemberNum(int memberNum) {
		this.memberNum = memberNum;
	}
	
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
	
	/**
	 * Rebuilds latestInvitation from the stored plain text, passing context and defaultSize to
	 * FaceTextUtils.buildFaceText exactly as parse does.
	 */
	public void decode(Context context, int defaultSize) {
		latestInvitation = FaceTextUtils.buildFaceText(context, lastestInvitationStr, defaultSize);
	}
	
	/**
	 * Returns null only for a null object. Every key except pnum must exist, or a getter throws
	 * JSONException, which aborts the calling parseArray as a whole.
	 */
	private static OrderDiscuzModel parse(JSONObject obj, Context context, int defaultSize, int mainType) throws JSONException {
		if (obj == null)
			return null;
		OrderDiscuzModel model = new OrderDiscuzModel();
		model.discuzId = obj.getInt("discuz_id");
		model.discuzName = obj.getString("discuz_name");
		model.discuzIcon = obj.getString("discuz_icon");
		model.invitationCount = obj.getInt("tie_counts");
		// The same last_topic_content is kept both styled and as raw text, so decode can later
		// rebuild the styled form from the stored string.
		model.latestInvitation = FaceTextUtils.buildFaceText(context, obj.getString("last_topic_content"), defaultSize);
		model.lastestInvitationStr = obj.getString("last_topic_content");
		model.sign = obj.getString("board_mood");
		model.discuzStatus = obj.getInt("discuz_status");
		model.isDietition = obj.getInt("is_yys");
		model.mainType = mainType;
		// isNull is true both when pnum is absent and when it is JSON null, and in either case
		// memberNum stays zero.
		if (!obj.isNull("pnum")) {
			model.memberNum = obj.getInt("pnum");
		}
		JSONArray labels = obj.getJSONArray("label");
		int labelsSize = labels.length();
		StringBuilder builder = new StringBuilder();
		// Labels named 综合 are skipped and the rest joined with " · ". For example, names [综合, A,
		// B] give "A · B". An empty array, or one holding only 综合, gives the empty string.
		for (int i = 0; i < labelsSize; i++) {
			JSONObject labelObj = labels.getJSONObject(i);
			if ("综合".equals(labelObj.getString("name"))) {
				continue;
			} else {
				if (builder.length() > 0) {
					builder.append(" · ");
				}
				builder.append(labelObj.getString("name"));
			}
		}
		model.setLabels(builder.toString());
		// The uid comes from the shared Global instance rather than the JSON, so each model
		// records whichever uid was current when it was built.
		model.currentUID = Global.get().getUid();
		return model;
	}
	
	/**
	 * Returns a new list, empty when the array is null or empty. Models keep array order, and any
	 * element for which parse yields null is left out. A JSONException from any element
	 * propagates, and no list is returned.
	 */
	public static ArrayList<OrderDiscuzModel> parseArray(JSONArray array, Context context, int defaultSize, int mainType) throws JSONException {
		ArrayList<OrderDiscuzModel> models = new ArrayList<OrderDiscuzModel>();
		if (array == null || array.length() == 0)
			return models;
		for (int i = 0; i < array.length(); i++) {
			OrderDiscuzModel model = parse(array.getJSONObject(i), context, defaultSize, mainType);
			if (model != null) {
				models.add(model);
			}
		}
		return models;
	}
}
