/*
 * Keeps the main header record in the local FinalDb database, encoding it before each save and
 * decoding every loaded row before get returns.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.MainHead;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;

public class MainHeadDao {
	private  String TAG = MainHeadDao.class.getSimpleName();
	private FinalDb db;
	
	public MainHeadDao(Context context) {
		db = FinalDb.create(context);
	}
	
	public void save(MainHead mainHead) throws JSONException{
		mainHead.encode();
		db.save(mainHead);
	}
	
	public void clear(){
		db.deleteByWhere(MainHead.class, null);
	}
	
	public MainHead get() throws JSONException{
		List<MainHead> mainHeads = db.findAll(MainHead.class);
		for (MainHead mainHead : mainHeads) {
			mainHead.decode();
		}
		// Only the first stored row is returned; a new empty header is returned when the table is
		// empty.
		return mainHeads.size() > 0 ? mainHeads.get(0) : new MainHead();
	}
	
}
