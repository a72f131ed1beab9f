/*
 * Turns chat JSON from the server into ChatMessage objects and reads stored messages back for a
 * room. Two key sets are read: a long-named form for message lists, and a one-letter form for
 * single pushed messages, system notices and reply notices. Messages are marked as the current
 * user's own when their uid matches the logged-in user from Global. Loaded lists go through
 * markShowTime, which sets inShowTime so a time stamp appears only where enough time has passed.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageHelper {

	/**
	 * A missing or mistyped key stops parsing at that field, and the exception is swallowed. The
	 * message is created before any key is read, so a partly filled message comes back rather than
	 * null.
	 */
	public ChatMessage parseChatMessage(JSONObject json) {
		ChatMessage message = null;
		try {
			message = new ChatMessage();
			message.setLastid(json.getInt("lastid"));
			message.setUid(json.getInt("uid"));
			message.setGender(json.getInt("gender"));
			message.setNickname(json.getString("nickname"));
			message.setFace(json.getString("face"));
			message.setContent(json.getString("content"));
			message.setPicture(json.getString("picture"));
			message.setWidth(json.getInt("width"));
			message.setHeight(json.getInt("height"));
			message.setAudio(json.getString("audio"));//语音
			message.setDateline(json.getLong("dateline"));
			message.setShowType(json.getInt("type"));
		} catch (JSONException e) {
		}
		return message;
	}
	
	/**
	 * Each element is parsed on its own. Only a failure to fetch element i as an object is caught
	 * here, and that element is skipped; a message with missing keys is still added, partly
	 * filled.
	 */
	public List parseChatMessages(JSONArray array) {
		int len = array.length();
		List messages = new ArrayList(len);
		// Read once before the loop. If no user is logged in, every message is marked as not the
		// user's own.
		Userinfo userInfo = Global.get().getUserinfo();
		for (int i = 0; i < len; ++i) {
			try {
				JSONObject tmp = array.getJSONObject(i);
				ChatMessage message = parseChatMessage(tmp);
				if (userInfo != null && message.getUid() == userInfo.getUid()) {
					message.setComMsg(true);
				} else {
					message.setComMsg(false);
				}
				messages.add(message);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return messages;
	}

	/**
	 * The one-letter keys map the same fields as parseChatMessage, plus the room id under "r".
	 * Ownership is decided inside the try, so a message that fails to parse early keeps the
	 * default comMsg value.
	 */
	public static ChatMessage parseShortChatMessage(JSONObject json) {
		ChatMessage message = null;
		try {
			message = new ChatMessage();
			message.setRoomid(json.getInt("r"));
			message.setLastid(json.getInt("i"));
			message.setUid(json.getInt("u"));
			message.setGender(json.getInt("g"));
			message.setNickname(json.getString("n"));
			message.setFace(json.getString("f"));
			message.setContent(json.getString("c"));
			message.setPicture(json.getString("p"));
			message.setWidth(json.getInt("w"));
			message.setHeight(json.getInt("h"));
			message.setAudio(json.getString("a"));//语音
			message.setDateline(json.getLong("d"));
			message.setShowType(json.getInt("t"));
			// Each message built here starts with inMsgState 0, and so do those from the two
			// builders below.
			message.inMsgState = 0;
			Userinfo userInfo = Global.get().getUserinfo();
			if (userInfo != null && message.getUid() == userInfo.getUid()) {
				message.setComMsg(true);
			} else {
				message.setComMsg(false);
			}
		} catch (JSONException e) {
		}
		return message;
	}
	/**
	 * 构建系统消息
	 */
	public static ChatMessage buildSystemMessage(JSONObject json){
		
		// Unlike the short parser, this does not read the room id from JSON. It is fixed at -10 so
		// loadChatMessages(context, -10) finds system notices.
		ChatMessage message = null;
		try {
			message = new ChatMessage();
			// 系统消息的房间id
			message.setRoomid(-10);
			message.setLastid(json.getInt("i"));
			message.setUid(json.getInt("u"));
			message.setGender(json.getInt("g"));
			message.setNickname(json.getString("n"));
			message.setFace(json.getString("f"));
			message.setComMsg(false);
			message.setDateline(json.getLong("d"));
			message.setContent(json.getString("c"));
			// Show type is forced to 1 and comMsg to false, so a notice never shows as the user's
			// own message.
			message.setShowType(1);
			message.inMsgState = 0;
			// Stamped with the logged-in uid because loadChatMessages filters on currentUID.
			message.setCurrentUID(Global.get().getUid());
		} catch (JSONException e) {
			e.printStackTrace();
		}	

		return message;
	}
	/**
	 * 构建回复我的消息
	 */
	public static ChatMessage buildReplyMessage(JSONObject json){
	
		ChatMessage message = null;
		try {
			message = new ChatMessage();
			// 回复消息的房间id
			message.setRoomid(-11);
			message.setLastid(json.getInt("i"));
			message.setUid(json.getInt("u"));
			message.setGender(json.getInt("g"));
			message.setNickname(json.getString("n"));
			message.setFace(json.getString("f"));
			message.setComMsg(false);
			message.setDateline(json.getLong("d"));
			// Wraps the post title from "c" in a fixed sentence, for example nickname A and title
			// T gives "A回复了你的帖子《T》". The nickname has to be set first, because it is read back
			// from the message.
			message.setContent(message.getNickname()+"回复了你的帖子《"+json.getString("c")+"》");
			// Joins the "b" and "t" strings with a comma, for example "5" and "88" give "5,88".
			message.setExtend(json.getString("b")+","+json.getString("t"));
			message.setShowType(1);
			message.inMsgState = 0;
			message.setTieContent(json.getString("t_u"));
			message.setTieCount(json.getInt("t_n"));
			message.setTitle(json.getString("t_t"));
			message.setTieType(json.getInt("t_y"));
			message.setCurrentUID(Global.get().getUid());
		} catch (JSONException e) {
			e.printStackTrace();
		}	

		return message;
	}
	

	/**
	 * Returns only rows for this room that belong to the logged-in uid, in ascending lastid order,
	 * with show-time flags already set.
	 */
	public static List loadChatMessages(Context context, int roomid) {
		FinalDb db = FinalDb.create(context);
		List messages = db.findAllByWhere(ChatMessage.class, "roomid=" + roomid+" and currentUID="+Global.get().getUid(), "lastid asc");
		markShowTime(messages);
		return messages;
	}

	// 与上一条显示时间的消息相隔超过10分钟时显示时间
	public static void markShowTime(List messages) {
		if(messages==null||messages.size()==0){
			return ;
		}
		// A value of 0 means no time has been shown yet, so the first message always shows its
		// time.
		long dateline = 0;
		int size =messages.size();
		for (int i = 0; i < size; i++) {
			ChatMessage message = (ChatMessage) messages.get(i);
			if (dateline == 0L) {
				message.inShowTime = true;
				dateline = message.getDateline();
			} else if (message.getDateline() - dateline > 10 * 60L) {
				message.inShowTime = true;
				dateline = message.getDateline();
			} else {
				message.inShowTime = false;
			}
		}
	}
	
}
