/*
 * Holds the header data of one board (名称, 图标, counts, chat room state, ad fields and labels) as a
 * row of tb_discuz_head, mapped by the afinal annotations. parse fills a new instance from a
 * server JSON object. Labels live in a transient list of maps keyed "id" and "name", and only
 * their JSON text in labelsJson is stored. Call encodeLabel before saving so the column matches
 * the list, and decodeLabel after loading to rebuild the list from it.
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
 * 贴吧信息model
 */
@Table(name = "tb_discuz_head")
public class GameDiscuzHeadModel {

	/**
	 * Primary key of the stored row; parse never sets it, so a freshly parsed model keeps 0.
	 */
	@Id
	private int id;
	
	/** 话题数 */
	@Property
	private int topicCount;
	/** 回复数 */
	@Property
	private int replyCount;
	/** 贴吧id */
	@Property
	private int discuzId;
	/** 贴吧图标 */
	@Property
	private String discuzIcon;
	/** 贴吧名称 */
	@Property
	private String discuzName;
	/** 标签 */
	@Transient
	private List labels = new ArrayList();
	/** 标签json串 */
	@Property
	private String labelsJson;
	
	/** 聊天室id */
	@Property
	private int chatRoomId;
	/** 未读消息数 */
	@Property
	private int unreadMsgCount;
	/** 最新发言 */
	@Property
	private int messageId;
	
	/** 近期动态 */
	@Property
	private String discuzMood;
	/** 广告url */
	@Property
	private String advertNewsUrl;
	/** 广告内容 */
	@Property
	private String advertContent;
	/** 广告图 */
	@Property
	private String advertPicture;
	
	/** 帖子数 */
	@Property
	private int subjectCount;
	/** 成员数 */
	@Property
	private int memberCount;
	
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getTopicCount() {
		return topicCount;
	}
	public void setTopicCount(int topicCount) {
		this.topicCount = topicCount;
	}
	public int getReplyCount() {
		return replyCount;
	}
	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}
	
	public int getDiscuzId() {
		return discuzId;
	}
	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}
	public String getDiscuzIcon() {
		return discuzIcon;
	}
	public void setDiscuzIcon(String discuzIcon) {
		this.discuzIcon = discuzIcon;
	}
	public String getDiscuzName() {
		return discuzName;
	}
	public void setDiscuzName(String discuzName) {
		this.discuzName = discuzName;
	}
	/**
	 * Returns the live list itself, so a caller that changes it also changes what encodeLabel will
	 * write.
	 */
	public List getLabels() {
		return labels;
	}
	/**
	 * Despite the name this appends one label map and keeps the ones already there; parse calls it
	 * once per JSON label.
	 */
	public void setLabels(Map info) {
		labels.add(info);
	}
	
	/**
	 * Rebuilds labelsJson from scratch out of the current list, copying only each map's "id" and
	 * "name". For example, a list holding {id=3, name="A"} gives [{"id":3,"name":"A"}], and an
	 * empty list gives "[]".
	 */
	public void encodeLabel() throws JSONException {
		JSONArray labelJsonArray = new JSONArray();
		JSONObject labelJsonObj = null;
		// Every element must be a Map, or the cast fails with ClassCastException.
		for(Map label : ((List<Map>)labels)) {
			labelJsonObj = new JSONObject();
			labelJsonObj.put("id", label.get("id"));
			labelJsonObj.put("name", label.get("name"));
			labelJsonArray.put(labelJsonObj);
		}
		labelsJson = labelJsonArray.toString();
	}
	
	/**
	 * Appends one map per JSON entry to the existing list without clearing it first, so calling it
	 * twice on the same object lists each label twice.
	 */
	public void decodeLabel() throws JSONException {
		// A null or empty labelsJson leaves the list as it is.
		if(labelsJson != null && !"".equals(labelsJson)) {
			JSONArray labelJsonArray = new JSONArray(labelsJson);
			JSONObject labelJsonObj = null;
			Map label = null;
			for(int j = 0; j < labelJsonArray.length(); j++) {
				labelJsonObj = labelJsonArray.getJSONObject(j);
				label = new HashMap();
				// getInt and getString throw JSONException when an entry lacks "id" or "name", and
				// labels added before that entry stay in the list.
				label.put("id", labelJsonObj.getInt("id"));
				label.put("name", labelJsonObj.getString("name"));
				labels.add(label);
			}
		}
	}
	
	public String getLabelsJson() {
		return labelsJson;
	}
	public void setLabelsJson(String labelsJson) {
		this.labelsJson = labelsJson;
	}
	public int getChatRoomId() {
		return chatRoomId;
	}
	public void setChatRoomId(int chatRoomId) {
		this.chatRoomId = chatRoomId;
	}
	public int getMessageId() {
		return messageId;
	}
	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}
	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}
	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}
	public String getDiscuzMood() {
		return discuzMood;
	}
	public void setDiscuzMood(String discuzMood) {
		this.discuzMood = discuzMood;
	}
	public String getAdvertNewsUrl() {
		return advertNewsUrl;
	}
	public void setAdvertNewsUrl(String advertNewsUrl) {
		this.advertNewsUrl = advertNewsUrl;
	}
	public String getAdvertContent() {
		return advertContent;
	}
	public void setAdvertContent(String advertContent) {
		this.advertContent = advertContent;
	}
	public String getAdvertPicture() {
		return advertPicture;
	}
	public void setAdvertPicture(String advertPicture) {
		this.advertPicture = advertPicture;
	}
	public int getSubjectCount() {
		return subjectCount;
	}
	public void setSubjectCount(int subjectCount) {
		this.subjectCount = subjectCount;
	}
	public int getMemberCount() {
		return memberCount;
	}
	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}
	
	/**
	 * Returns null for a null or empty object; otherwise each key read below is required and a
	 * missing one throws JSONException. labelsJson, id and the advert fields are not filled here,
	 * so call encodeLabel before storing the result.
	 */
	public static GameDiscuzHeadModel parse(JSONObject json) throws JSONException {
		
		GameDiscuzHeadModel headModel = null;
		if(json == null || (json!=null && json.length() == 0)) {
			return headModel;
		}
		
		headModel = new GameDiscuzHeadModel();
		headModel.setDiscuzId(json.getInt("discuz_id"));
		headModel.setDiscuzIcon(json.getString("discuz_icon"));
		headModel.setReplyCount(json.getInt("reply_num"));
		headModel.setDiscuzName(json.getString("discuz_name"));
		headModel.setTopicCount(json.getInt("topic_num"));
		headModel.setDiscuzMood(json.getString("discuz_mood"));
		headModel.setSubjectCount(json.getInt("tie_num"));
		headModel.setMemberCount(json.getInt("union_people_num"));
		
		// The counters for the chat room come from the nested "chatroom" object, which must be
		// present.
		JSONObject chatroomObj = json.getJSONObject("chatroom");
		headModel.setChatRoomId(chatroomObj.getInt("chatroomid"));
		headModel.setUnreadMsgCount(chatroomObj.getInt("unread"));
		headModel.setMessageId(chatroomObj.getInt("msg_id"));
		
		JSONArray labelArray = json.getJSONArray("label");
		headModel.getLabels().clear();
		int labelCount = labelArray.length();
		Map label = null;
		for(int j = 0; j < labelCount; j++) {
			label = new HashMap();
			// Uses the same "id"/"name" keys that encodeLabel reads, so the parsed labels can be
			// encoded straight away.
			label.put("id", labelArray.getJSONObject(j).getInt("id"));
			label.put("name", labelArray.getJSONObject(j).getString("name"));
			headModel.setLabels(label);
		}
		
		return headModel;
	}
}
