/*
 * Stores region rows in the local FinalDb database as a tree linked by the pid column, where pid 0
 * marks top-level provinces and getByParentId returns the rows under one parent.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.ProvinceInfo;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class ProvinceDao {
	private static final String TAG = ProvinceDao.class.getSimpleName();
	private FinalDb db;
	
	public ProvinceDao(Context context) {
		db = FinalDb.create(context);
	}
	
	public void saveAll(List<ProvinceInfo> infos){
		db.batchSave(infos);
	}
	
	public List<ProvinceInfo> getAllProvinces(){
		return  db.findAllByWhere(ProvinceInfo.class, "pid=0");
	}
	
	public List<ProvinceInfo> getByParentId(int parentId){
		return  db.findAllByWhere(ProvinceInfo.class, "pid="+parentId);
	}
	
}
