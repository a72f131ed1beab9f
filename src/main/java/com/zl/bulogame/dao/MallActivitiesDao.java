/*
 * Stores mall activity rows in the local FinalDb database, with each read and write locked on the
 * class object so calls through any instance of this class run one at a time.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.MallActivities;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class MallActivitiesDao {
	private String TAG = MallActivitiesDao.class.getSimpleName();
	private FinalDb db;
	
	public MallActivitiesDao(Context context) {
		db = FinalDb.create(context);
	}
	
	public void saveAll(List<MallActivities> mallActivities){
		synchronized (MallActivitiesDao.class) {
			// Appends to existing rows; call clear first to replace them.
			db.batchSave(mallActivities);
		}
	}
	
	public void clear(){
		synchronized (MallActivitiesDao.class) {
			db.deleteByWhere(MallActivities.class, null);
		}
	}
	
	public List<MallActivities> getAll(){
		synchronized (MallActivitiesDao.class) {
			return db.findAll(MallActivities.class);
		}
	}
	
}
