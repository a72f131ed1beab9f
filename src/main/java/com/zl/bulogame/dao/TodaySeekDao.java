/*
 * Keeps one record per current user and mainType in the local FinalDb database: save deletes that
 * pair's existing rows before storing the new one, and get returns the first match or null.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.TodaySeekInfo;
import com.zl.bulogame.ui.Global;

import java.util.ArrayList;

import net.tsz.afinal.FinalDb;

public class TodaySeekDao {
	private  String TAG = TodaySeekDao.class.getSimpleName();
	private FinalDb db;
	
	public TodaySeekDao(Context context) {
		db = FinalDb.create(context);
	}
	
	public void save(TodaySeekInfo info,int mainType) {
		// A null info leaves the stored row untouched.
		if(info != null){
			db.deleteByWhere(TodaySeekInfo.class, "currentUID="+Global.get().getUid()+" and mainType="+mainType);
			db.save(info);
		}
	}
	
	public TodaySeekInfo get(int mainType) {
		ArrayList<TodaySeekInfo> infos = (ArrayList<TodaySeekInfo>) db.findAllByWhere(TodaySeekInfo.class, "currentUID="+Global.get().getUid()+" and mainType="+mainType);
		return infos != null && infos.size() > 0 ? infos.get(0) : null;
	}
	
}
