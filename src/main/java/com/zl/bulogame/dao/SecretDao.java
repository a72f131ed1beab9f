/*
 * Maps server JSON into SecretModel objects and keeps a local cache of them. All methods are
 * static, and each database call opens a FinalDb from the given Context. replaceAll empties the
 * whole table before saving, and loadAfter pages through the rows by id.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.SecretModel;
import com.zl.bulogame.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecretDao {
	/**
	 * Every field is read with a throwing getter, so one missing or mistyped key stops the parse.
	 * The exception is printed and the partly filled model is returned rather than null.
	 */
	public static SecretModel parseSecret(JSONObject obj){
		SecretModel model =null;
		try{
			model = new SecretModel();
			model.setLastid(obj.getInt("id"));
			model.setUid(obj.getInt("user_id"));
			model.setNickname(obj.getString("nickname"));
			model.setGender(obj.getInt("gender"));
			model.setFace(obj.getString("face"));
			model.setDiscuzId(obj.getInt("discuz_id"));
			model.setTopicId(obj.getInt("tie_id"));
			model.setTitle(obj.getString("tie_title"));
			model.setContent(AppUtil.base64Decode(obj.getString("tie_content")));
			model.setZanCount(obj.getInt("zan_counts"));
			model.setReplyCount(obj.getInt("re_counts"));
			model.setCollectCount(obj.getInt("like_counts"));
			model.setPicture(obj.getString("pic"));
			model.setWidth(obj.getInt("width"));
			model.setHeight(obj.getInt("height"));
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
		return model;
	}
	
	
	public static List parseSecretList(JSONArray json){
		int size = json.length();
		List list = new ArrayList(size);
		// An element that is not a JSON object is printed and skipped, so the result can be
		// shorter than the array.
		for(int i=0;i<size;i++)
		{
			try{
			SecretModel model = parseSecret(json.getJSONObject(i));
			list.add(model);
			}catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		return list;
	}
	
	public static void replaceAll(Context context,List list){
		FinalDb db = FinalDb.create(context);
		db.deleteAll(SecretModel.class);
		db.batchSave(list);
	}
	
	public static void deleteByLastId(Context context,int lastId){
		FinalDb db = FinalDb.create(context);
		db.deleteByWhere(SecretModel.class, "lastid="+lastId);
	}
	
	public static List loadAfter(Context context,int lastId){
		FinalDb db = FinalDb.create(context);
		// The limit sits inside the where string, so at most ten rows with id above lastId come
		// back. For example, lastId 20 yields rows from id 21 onward.
		return db.findAllByWhere(SecretModel.class, "id>"+lastId+" limit 0,10");
	}
}
