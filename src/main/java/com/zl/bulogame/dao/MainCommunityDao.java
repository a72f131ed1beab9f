/*
 * Caches the main community list in the local FinalDb database, where each saveAll empties the
 * table before storing the new list and getAll reads every row back.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.MainCommunityModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class MainCommunityDao {
	private String TAG = MainCommunityDao.class.getSimpleName();
	private FinalDb db;
	
	public MainCommunityDao(Context context) {
		db = FinalDb.create(context);
	}
	
	public void saveAll(List<MainCommunityModel> models){
		db.deleteAll(MainCommunityModel.class);
		db.batchSave(models);
	}
	
	public List<MainCommunityModel> getAll(){
		return db.findAll(MainCommunityModel.class);
	}
	
}
