/*
 * Builds SessionBean rows from several JSON shapes and stores and queries them per user. Each
 * parser stamps currentUID from Global, and each query adds that uid to its where clause. Rows
 * with pmid -11 or -10 are handled apart: loadPage and replaceAll skip them, while loadMixed lists
 * them first. Every method is static and opens a FinalDb from the given Context.
 */
package com.zl.bulogame.dao;

import android.content.Context;
import android.text.TextUtils;

import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.ui.Global;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionDao {
	
	/**
	 * Parses the compact form with one-letter keys. An empty c becomes a picture notice built from
	 * the nickname. On a JSON error the bean is returned partly filled, not null.
	 */
	public static SessionBean parseSession(JSONObject session){
		SessionBean sessionBean = null;
		try {
			sessionBean = new SessionBean();
			sessionBean.setMsgid(session.getInt("i"));
			sessionBean.setPmid(session.getInt("m"));
			sessionBean.setDateline(session.getLong("d"));
			sessionBean.setFuid(session.getInt("u"));
			sessionBean.setFace(session.getString("f"));
			sessionBean.setGender(session.getInt("g"));
			sessionBean.setNickname(session.getString("n"));
			String content = session.getString("c");
			if(TextUtils.isEmpty(content)){
				content = sessionBean.getNickname()+"发了一张图片";
			}
			sessionBean.setContent(content);
			sessionBean.setCurrentUID(Global.get().getUid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sessionBean;
	}
	/**
	 * Takes fuid, nickname, face and gender from the other party's fields. With uid 5, a message
	 * whose uid is 5 takes fuid and the f_ fields; one whose uid is 9 takes fuid 9 and the plain
	 * fields.
	 */
	public static SessionBean parseSessionForUser(JSONObject json,int uid){
		SessionBean bean = null;
		try {
			bean = new SessionBean();
			bean.setMsgid(json.getInt("msgid"));
			bean.setPmid(json.getInt("pmid"));
			bean.setFunreadnum(json.getInt("funreadnum"));
			bean.setDateline(json.getLong("dateline"));
			bean.setCurrentUID(Global.get().getUid());
			String content = json.getString("content");
			// the other party is whichever side of the message is not the given uid
			if(uid==json.getInt("uid")){
				bean.setFuid(json.getInt("fuid"));
				bean.setNickname(json.getString("f_nickname"));
				bean.setFace(json.getString("f_face"));
				bean.setGender(json.getInt("f_gender"));
				// An empty content names the sender as seen from this side: nickname when uid sent
				// it, f_nickname otherwise.
				if(TextUtils.isEmpty(content)){
					content = json.getString("nickname")+"发了一张图片";
				}
				bean.setContent(content);
			}else{
				bean.setFuid(json.getInt("uid"));
				bean.setNickname(json.getString("nickname"));
				bean.setFace(json.getString("face"));
				bean.setGender(json.getInt("gender"));
				if(TextUtils.isEmpty(content)){
					content = json.getString("f_nickname")+"发了一张图片";
				}
				bean.setContent(content);
			}
			bean.setContent(content);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}
	/**
	 * Reuses the compact keys but fixes pmid and the title text, puts key n into the content line
	 * and starts the unread count at one. parseReplyNotice below does the same with PMID_COMMENT.
	 */
	public static SessionBean parseFollowNotice(JSONObject session){
		SessionBean sessionBean = null;
		try {
			sessionBean = new SessionBean();
			sessionBean.setPmid(SessionBean.PMID_FOLLOW);
			sessionBean.setMsgid(session.getInt("i"));
			sessionBean.setFuid(session.getInt("u"));
			sessionBean.setNickname("朋友关注");
			sessionBean.setGender(session.getInt("g"));
			sessionBean.setFace(session.getString("f"));
			sessionBean.setDateline(session.getLong("d"));
			sessionBean.setContent(session.getString("n")+"关注了你");
			sessionBean.setUnreadCount(1);
			sessionBean.setCurrentUID(Global.get().getUid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sessionBean;
	}
	public static SessionBean parseReplyNotice(JSONObject session){
		SessionBean sessionBean = null;
		try {
			sessionBean = new SessionBean();
			sessionBean.setPmid(SessionBean.PMID_COMMENT);
			sessionBean.setMsgid(session.getInt("i"));
			sessionBean.setFuid(session.getInt("u"));
			sessionBean.setNickname("有新回帖");
			sessionBean.setGender(session.getInt("g"));
			sessionBean.setFace(session.getString("f"));
			sessionBean.setDateline(session.getLong("d"));
			sessionBean.setContent(session.getString("n")+"回复了你的帖子");
			sessionBean.setUnreadCount(1);
			sessionBean.setCurrentUID(Global.get().getUid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sessionBean;
	}
	/**
	 * 更新session
	 * @param context
	 * @param session
	 */
	public static void updateSession(Context context,SessionBean session){
		FinalDb db = FinalDb.create(context);
		// Matches by the bean's own id, unlike updateByPmid, which updates every row of this user
		// with the same pmid.
		db.update(session);
	}
	
	public static void updateByPmid(Context context,SessionBean session){
		FinalDb db = FinalDb.create(context);
		db.update(session, "pmid="+session.getPmid()+" and currentUID="+Global.get().getUid());
	}
	
	public static List parseSessionList(JSONArray json){
		int uid = Global.get().getUid();
		int size = json.length();
		List list = new ArrayList(size);
		for(int i=0;i<size;i++){
			try {
				// The uid is read once, so every item is parsed from the same side. An element
				// that is not an object is skipped.
				list.add(parseSessionForUser(json.getJSONObject(i),uid));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	public static SessionBean findByFuid(Context context,int fuid){
		FinalDb db = FinalDb.create(context);
		return (SessionBean) db.getUnique(SessionBean.class, "fuid="+fuid+" and pmid > 0 and currentUID="+Global.get().getUid());
	}
	
	public static List loadPage(Context context,int pageNo){
		FinalDb db = FinalDb.create(context);
		// pageNo is a row offset, not a page index. pageNo 0 gives the newest 20 rows, and pageNo
		// 20 gives the next 20.
		return db.findAllByWhere(SessionBean.class, "pmid!=-11 and pmid!=-10 and currentUID="+Global.get().getUid(), "dateline desc limit "+pageNo+",20");
		
	}
	/**
	 * Reads up to 20 rows with showStatus 0 of each kind at the same offset, the -11/-10 rows
	 * first. The merged list can hold 40 rows and is not sorted by dateline as a whole.
	 */
	public static List loadMixed(Context context,int pageNo){
		FinalDb db = FinalDb.create(context);
		List list = new ArrayList();
		// AND binds tighter than OR, so the pmid alternatives are grouped to keep the user and showStatus filters.
		List system = db.findAllByWhere(SessionBean.class, "showStatus==0 and (pmid==-11 or pmid==-10)" +
						" and currentUID="+Global.get().getUid(), "dateline desc limit "+pageNo+",20");
		if(system!=null){
			list.addAll(system);
		}
		List sayHello = db.findAllByWhere(SessionBean.class, "showStatus==0 and pmid!=-11 and pmid!=-10" +
				" and currentUID="+Global.get().getUid(), "dateline desc limit "+pageNo+",20");
		if(sayHello!=null){
			list.addAll(sayHello);
		}
		
		return list;
	}
	
	public static boolean hasOlderThan(Context context,long dateline){
		FinalDb db = FinalDb.create(context);
		// Only tests whether any earlier row exists for this user. The ORDER BY inside the where
		// string does not change the count.
		int count = db.getCount(SessionBean.class, "dateline <"+dateline+" and currentUID="+Global.get().getUid()+" ORDER BY dateline desc");
		return count > 0;
	}
	
	public static void replaceAll(Context context,List list){
		FinalDb db = FinalDb.create(context);
		// Rows of other users and the -11/-10 rows survive. The list is saved as given, so its
		// beans should already carry currentUID.
		db.deleteByWhere(SessionBean.class, "pmid!=-11 and pmid!=-10 and currentUID="+Global.get().getUid());
		db.batchSave(list);
	}
	
	public static void saveByPmid(Context context,SessionBean session){
		if(session==null){
			return;
		}
		FinalDb db = FinalDb.create(context);
		// Deleting by pmid first leaves one row per pmid for this user once saveBindId inserts the
		// bean.
		db.deleteByWhere(SessionBean.class, "pmid="+session.getPmid()+" and currentUID="+Global.get().getUid());
		db.saveBindId(session);
	}
	
	public static int getUnreadCount(Context context,SessionBean session){
		
		if(session==null){
			return 0;
		}
		int count = 0;
		FinalDb db = FinalDb.create(context);
		// Returns 0 when the argument or the stored row with the same pmid is missing.
		session = (SessionBean) db.getUnique(SessionBean.class, "pmid="+session.getPmid()+" and currentUID="+Global.get().getUid());
		if(session!=null){
			count = session.getUnreadCount();
		}
		
		return count;
	}
	
	public static SessionBean findByPmid(Context context,SessionBean session){
		if(session==null){
			return null;
		}
		FinalDb db = FinalDb.create(context);
		return (SessionBean) db.getUnique(SessionBean.class, "pmid="+session.getPmid()+" and currentUID="+Global.get().getUid());
	}
	public static int getUnreadCountByFuid(Context context,SessionBean session){
		
		if(session==null){
			return 0;
		}
		int count = 0;
		FinalDb db = FinalDb.create(context);
		session = (SessionBean) db.getUnique(SessionBean.class, "pmid="+session.getPmid()+" and fuid="+session.getFuid()+" and currentUID="+Global.get().getUid());
		if(session!=null){
			count = session.getUnreadCount();
		}
		
		return count;
	}
}
