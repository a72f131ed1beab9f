/*
 * Caches the main doctor list in the local FinalDb database; saveAll deletes every existing row
 * before batch saving, and getAll returns all rows.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.MainDoctorInfo;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class MainDoctorDao {
	private String TAG = MainDoctorDao.class.getSimpleName();
	private FinalDb db;
	
	public MainDoctorDao(Context context) {
		db = FinalDb.create(context);
	}
	
	public void saveAll(List<MainDoctorInfo> infos){
		db.deleteAll(MainDoctorInfo.class);
		db.batchSave(infos);
	}
	
	public List<MainDoctorInfo> getAll(){
		return db.findAll(MainDoctorInfo.class);
	}
	
}
