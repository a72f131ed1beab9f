/*
 * Turns a user-info JSON reply into a Userinfo and keeps a bounded device cache of users with
 * their photos and comments. parseUserinfo also writes the joined discuz ids to Prefs.
 * saveUserinfo replaces any stored copy of the same uid, and updateColumn changes one column of a
 * stored row by id.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.po.CommentBean;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.Logger;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息数据访问类
 * 
 */
public class UserinfoDao2 {
	
	/**
	 * Fields come from the result object through throwing getters. On a missing key the error is
	 * logged, the partly filled user is returned, and Prefs is not written.
	 */
	public static Userinfo parseUserinfo(JSONObject json){
		
		Userinfo user = new Userinfo();
		
		try{
			JSONObject result = json.getJSONObject("result");
			int uid = result.getInt("uid");
			int gender = result.getInt("gender");
			String nickname = result.getString("nickname");
			String qqName = result.getString("qq_nickname");
			String face = result.getString("face");
			int loginType = result.getInt("loginType");
			String authType = result.getString("authType");
			JSONArray discuz = result.getJSONArray("discuz");
			StringBuilder discuzId = new StringBuilder();
			int level = result.getInt("level");
			int nlv = result.getInt("nlv");
			String signature = result.getString("signature");
			String uniqueID = result.getString("uniqueID");
			for (int i = 0; i < discuz.length(); i++) {
				// Each id gets a trailing underscore that is trimmed below. Ids 3 and 8 give 3_8_
				// and then join_discuz 3_8, and an empty array gives an empty string.
				discuzId.append(discuz.getString(i)+"_");
			}
			user.setUid(uid);
			user.setGender(gender);
			user.setNickname(nickname);
			user.setQqName(qqName);
			user.setFace(face);
			user.setLoginType(loginType);
			user.setAuthType(authType);
			user.setLevel(level);
			user.setNutritionLevel(nlv);
			user.setSignature(signature);
			user.setUniqueID(uniqueID);
			if (discuzId == null || discuzId.length() <= 0) {
				user.setJoin_discuz("");
			}else{
				user.setJoin_discuz(discuzId.substring(0, discuzId.length()-1));
			}
			Prefs.putString("key.join.discuz", user.getJoin_discuz());
		}catch (JSONException e) {
			Logger.log(e);
		}
		return user;
	}
	
	public static synchronized void saveUserinfo(Context context,Userinfo user){
		if(user==null){
			return;
		}
		try{
			FinalDb db = FinalDb.create(context);
			
			int uid = Global.get().getUid();
			
			int count = db.getCount(Userinfo.class, "uid!="+uid);
			// Once more than 50 rows belong to other users, one of them is removed with its photos
			// and comments, so each save evicts at most one.
			if(count>50){
			
				Userinfo _u = (Userinfo) db.getUnique(Userinfo.class, "uid!="+uid +" limit 1");
				if(_u!=null){
					db.deleteById(Userinfo.class, _u.getId());
					db.deleteByWhere(Photo.class, "uid="+_u.getUid());
					db.deleteByWhere(CommentBean.class, "uid="+_u.getUid());
				}
			}
			
			// Old rows for this uid are removed first, so the save leaves a single copy.
			db.deleteByWhere(Userinfo.class, "uid="+user.getUid());
			db.deleteByWhere(Photo.class, "uid="+user.getUid());
			db.deleteByWhere(CommentBean.class, "uid="+user.getUid());
			
			db.save(user);
			// The stored row is read back to copy its database id onto the bean before photos and
			// topics are batch-saved as they are.
			Userinfo temp = (Userinfo) db.getUnique(Userinfo.class, "uid="+user.getUid());
			user.setId(temp.getId());
			
			if(user.getPhotos()!=null && user.getPhotos().size()>0){
				db.batchSave(user.getPhotos());
			}
			if(user.getTopicList()!=null && user.getTopicList().size()>0){
				db.batchSave(user.getTopicList());
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void updateJinbiNum(Context context,int num){
		// Targets the row whose id is held by Global's current Userinfo and passes the count as a
		// string.
		UserinfoDao2.updateColumn(Global.get().getUserinfo().getId(), "jinbiNum", num+"",context);
	}
	
	public static void updateColumn(int id,String column,Object value,Context context){
		FinalDb db = FinalDb.create(context);
		Userinfo user = (Userinfo) db.findById(id, Userinfo.class);
		// The update is skipped when no row has this id.
		if(user!=null){
			db.updateColumnById(Userinfo.class, id, column, value);
		}
	}
}
