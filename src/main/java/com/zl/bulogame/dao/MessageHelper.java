/*
 * Persists chat messages in the local FinalDb database and builds message objects from server and
 * push JSON. Stored rows are scoped by pmid (the conversation) and the current user id from
 * Global. saveMessage checks an incoming msgId against getMaxMsgId to decide whether to store it
 * and whether a gap exists, loadMessages pages rows by local id, and markShowTimes picks which
 * messages show a timestamp.
 */
package com.zl.bulogame.dao;

import android.content.Context;
import android.text.TextUtils;

import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHelper {

	/**
	 * The first message's pmid is used for the whole list: all of the current user's rows for it
	 * are deleted, then the list is saved. A null or empty list changes nothing.
	 */
	public static void replaceMessages(Context context,List<IMessage> messages){
		FinalDb db = FinalDb.create(context);
		
		if(messages != null && messages.size() > 0){
			//清空当前用户当前会话的本地消息
			int pmid = messages.get(0).getPmid();	
			
			db.deleteByWhere(IMessage.class, "pmid="+pmid+" and currentUID="+Global.get().getUid());
			
			db.batchSave(messages); //批量存入
		}
	}
	
	public static void saveBatch(Context context,List<IMessage> messages){
		FinalDb db = FinalDb.create(context);
		db.batchSave(messages); //批量存入
	}
	
	
	/**
	 * 将服务器端返回的消息存储到本地
	 * @param context
	 * @param messages
	 */
	public static void saveNewMessages(Context context,List<IMessage> messages){
		if(messages== null || messages.size() == 0) return;
		FinalDb db = FinalDb.create(context);
		/**
		 * 这里需要对消息做一次过滤
		 * pmid和lastid都相同的消息不存入数据库，并从列表中移除
		 */
		List<IMessage> unSaveMessages = new ArrayList<IMessage>(); //保存不用存储的消息
		// Messages already stored under the same pmid, lastid and current user are skipped, then
		// removed from the caller's list, which afterwards holds only the messages this call
		// saved.
		for (int i = 0; i < messages.size(); i++) {
			IMessage message = messages.get(i);
			//查询出消息的条数
			if(db.getCount(IMessage.class, String.format("pmid=%d and lastid=%d and currentUID=%d", message.getPmid(),message.getLastid(),Global.get().getUid())) == 0){
				db.save(message);
			}else{
				unSaveMessages.add(message);
			}
		}
		for (int k = 0; k < unSaveMessages.size(); k++) {
			messages.remove(unSaveMessages.get(k));
		}
	}
	
	/**
	 * 清除某条消息的断连标记并更新
	 * @param context
	 * @param message
	 */
	public static void updateConnect(Context context,IMessage message){
		if(message == null) return;
		FinalDb db = FinalDb.create(context);
		// The flag is cleared and the whole message is written over the row with the same pmid,
		// msgId and current user.
		String where = String.format("pmid=%d and msgId=%d and currentUID=%d",message.getPmid(),message.getMsgId(),Global.get().getUid());
		message.setIsConnect(0);
		db.update(message, where);
	}
	
	/**
	 * 替换某条消息
	 * @param context 上下文
	 * @param message 要替换的消息
	 */
	public static void replaceMessage(Context context,IMessage message){
		if(message != null){
			// Deleting by pmid, lastid and current user before saving leaves this message as the
			// only row for that key.
			String where = String.format("pmid=%d and lastid=%d and currentUID=%d",message.getPmid(),message.getLastid(),Global.get().getUid()); 
			FinalDb db = FinalDb.create(context);
			db.deleteByWhere(IMessage.class, where);
			
			db.save(message);
		}
	}
	
	/**
	 * 保存单条消息
	 * @param context 上下文
	 * @param message 消息
	 * @return 
	 * 1:消息为空
	 * 0:已存储
	 * -1:重复消息不做操作
	 */
	public static int saveMessage(Context context,IMessage message){
		if(message != null){
			// Example with a local maximum of 10: msgId 11 is stored as connected; 13 is stored
			// with isConnect 1 and maxMsgId 10 to mark the gap; 10 or lower returns -1. A maximum
			// of 0 means no local messages, so any msgId is stored.
			int maxMsgId = getMaxMsgId(context,message.getPmid()); //本地数据库最大的msgId
			if(maxMsgId == 0){
				//本地没有该会话的消息
				replaceMessage(context, message);
			}else if(message.getMsgId() - maxMsgId == 1){
				//满足消息相连
				replaceMessage(context, message);
			}else if(message.getMsgId() - maxMsgId > 1){
				//存在消息遗漏
				message.setIsConnect(1);
				message.setMaxMsgId(maxMsgId);	
				replaceMessage(context, message);
			}else{
				return -1;
			}
			return 0;
		}
		return 1;
	}
	
	/**
	 * 获取当前会话本地存储的最大的msgId
	 * @param context 上下文
	 * @param pmid 会话id
	 * @return 如果从未跟该用户会话过那么返回0 ， 否则返回最大的msgId
	 */
	public static int getMaxMsgId(Context context,int pmid){
		FinalDb db = FinalDb.create(context);
		// The ORDER BY and LIMIT ride inside the where string, so at most the single row with the
		// highest msgid comes back.
		List<IMessage> messages = db.findAllByWhere(IMessage.class, "pmid="+pmid+" and currentUID="+Global.get().getUid()+" order by msgid desc limit 1");
		
		if(messages != null && messages.size() > 0){
			return messages.get(0).getMsgId();
		}else{
			return 0;
		}
	}
	
	/**
	 * Reads the short-key push format; recipient and owner are set to the current user. On a
	 * JSONException the trace is printed and the partly filled message is returned, not null.
	 */
	public static IMessage parseJpushMessage(JSONObject jobj){
		Logger.info("Message", "jpush:"+jobj.toString());
		IMessage message  = null;
		try {
			message = new IMessage();
	        message.setLastid(jobj.getInt("l"));			
			message.setPmid(jobj.getInt("m")); //message parent id
			message.setToUid(Global.get().getUid());
			message.setFromUid(jobj.getInt("u"));   //message user uid
			message.setDateline(jobj.getLong("d"));
			message.setContent(jobj.getString("c"));
			message.setPicture(jobj.getString("p"));
			message.setWidth(jobj.getInt("pw"));
			message.setHeight(jobj.getInt("ph"));
			message.setMyType(jobj.getInt("mtype"));
			if(TextUtils.isEmpty(message.getPicture())){
				message.setShowType(IMessage.TYPE_TEXT);
			}else{  
				message.setShowType(IMessage.TYPE_PHOTO);
			}
			// Types 1 and 2 carry discuz_id and topic_id; type 2 also carries url.
			if(jobj.getInt("mtype") == 1){
				message.setDiscuzId(jobj.getInt("discuz_id"));
				message.setTopicId(jobj.getInt("topic_id"));
			}
			if(jobj.getInt("mtype") == 2){
				message.setDiscuzId(jobj.getInt("discuz_id"));
				message.setTopicId(jobj.getInt("topic_id"));
				message.setTieUrl(jobj.getString("url"));
			}
			message.setMsgId(jobj.getInt("i"));
			message.setGender(jobj.getInt("g"));	
			message.setCurrentUID(Global.get().getUid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Reads the long-key server format, which gives the show type directly and keeps the type 1
	 * and 2 extras in a nested extends object.
	 */
	public static IMessage parseMessage(JSONObject jobj){
		IMessage message = null;
		try {
			message = new IMessage();
			message.setLastid(jobj.getInt("lastid"));			
			message.setPmid(jobj.getInt("pmid"));
			message.setFromUid(jobj.getInt("uid")); //发方
			message.setToUid(jobj.getInt("fuid")); //收方
			message.setContent(jobj.getString("content"));
			message.setDateline(jobj.getLong("dateline"));
			message.setPicture(jobj.getString("picture"));
			message.setPicture_thumb(jobj.getString("picture_thumb"));
			message.setWidth(jobj.getInt("width"));
			message.setHeight(jobj.getInt("height"));
			message.setShowType(jobj.getInt("type"));
			message.setMyType(jobj.getInt("mtype"));
			message.setMsgId(jobj.getInt("msgid"));
			message.setCurrentUID(Global.get().getUid());
			if(jobj.getInt("mtype") == 1){
				JSONObject extendsobj = jobj.getJSONObject("extends");
				message.setDiscuzId(extendsobj.getInt("discuz_id"));
				message.setTopicId(extendsobj.getInt("topic_id"));
			}
			if(jobj.getInt("mtype") == 2){
				JSONObject extendsobj = jobj.getJSONObject("extends");
				message.setDiscuzId(extendsobj.getInt("discuz_id"));
				message.setTopicId(extendsobj.getInt("topic_id"));
				message.setTieUrl(extendsobj.getString("url"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}
	
	public static List<IMessage> parseMessages(JSONArray array){
		Userinfo userinfo = Global.get().getUserinfo();
		int numMessages = array.length();
		List<IMessage> messages = new ArrayList<IMessage>(numMessages);
		for(int i=0;i< numMessages; i++){
			// parseMessage catches its own JSON errors, so this catch only skips entries that are
			// not JSON objects.
			try {
				IMessage message = parseMessage(array.getJSONObject(i));
				// comMsg is true for messages sent by the current user; without user info every
				// message gets false.
				if( userinfo != null && message.getFromUid() == userinfo.getUid()){
					message.setComMsg(true);
				}else{
					//对方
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
	 * 本地加载消息
	 * @param context
	 * @param pmid
	 * @param id
	 * @param limit
	 * @return
	 */
	public static List<IMessage> loadMessages(Context context, int pmid,final int id,final int limit){
		FinalDb db = FinalDb.create(context);
		List<IMessage> messages = null;
		// An id of -1 loads the newest page; any other id loads rows older than that local id.
		// Both come back newest first.
		if(id == -1){
			messages = db.findAllByWhere(IMessage.class, "pmid="+pmid+" and currentUID="+Global.get().getUid()+" order by id desc limit "+limit);
		}else{
			messages = db.findAllByWhere(IMessage.class, "pmid="+pmid+" and currentUID="+Global.get().getUid()+" and id<"+id+" order by id desc limit "+limit);
		}
		if(messages != null){
			for (int i = 0; i <messages.size(); i++) {
				Logger.info("Message", "message :"+messages.get(i).toString());
			}
		}else{
			Logger.info("Message", "message is null");
		}
		// Flags are computed over an oldest-first copy holding the same objects, so they appear on
		// the returned newest-first list.
		if(messages != null){
			List<IMessage> ordered = new ArrayList<IMessage>(messages);
			Collections.reverse(ordered);
			markShowTimes(ordered);
		}
		return messages;
	}
	
	/**
	 * 处理消息显示时间
	 * @param messages 要标记的messages
	 */
	public static void markShowTimes(List<IMessage> messages){
		// Walking oldest first, a message shows its time when it is more than 600 past the last
		// shown one. Example: 1000, 1300, 1700, 1750 give shown, hidden, shown, hidden. A lastTime
		// of 0 means nothing shown yet.
		if(messages == null || messages.size() == 0) return;
		long lastTime = 0L;
		for (int i = 0,size = messages.size(); i < size; i++) {
			IMessage message = messages.get(i);
			if(lastTime == 0){
				message.inShowTime = true;
				lastTime = message.getDateline();
			}else{
				if(message.getDateline() - lastTime <= 600L){
					message.inShowTime = false;
				}else{
					message.inShowTime = true;
					lastTime = message.getDateline();
				}
			}
		}
	}
	
	/**
	 * 标记指定消息时间显示的消息
	 * @param messages 消息列表
	 * @param index 指定消息索引
	 */
	public static void markShowTimeAt(List<IMessage> messages,int index){
		
		// index must be a valid position. A hidden message is shown only when it is at least 600
		// after the nearest shown message before it, or when none is shown.
		if(messages ==null || messages.size() == 0 || messages.get(index).inShowTime) return;
		
		if(messages.size() == 1){
			messages.get(index).inShowTime = true;
			return;
		}
		
		IMessage currentIMessage = messages.get(index);
		
		IMessage lastIMessage = null;
		for(int i = index; i >= 0;i--){
			if(messages.get(i).inShowTime){
				lastIMessage = messages.get(i);
				break;
			}
		}
		
		if(lastIMessage == null){
			currentIMessage.inShowTime = true;
			
			return;
		}
		
		if(currentIMessage.getDateline() - lastIMessage.getDateline() < 600L){
			return;
		}else{
			currentIMessage.inShowTime = true;
			return;
		}
	}
	
	/**
	 * Both sorts order ascending and change the given list in place.
	 */
	public static void sortById(List<IMessage> messages){
		Collections.sort(messages, new MessageIdComparator());
	}
	
	public static void sortByMsgId(List<IMessage> messages){
		Collections.sort(messages, new MessageMsgIdComparator());
	}
	
}
