/*
 * Stores, deletes and looks up advert models in the local FinalDb database, keyed by the
 * belongDiscuzId column.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.AdvertModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class AdvertDao {
	private String TAG = "AdvertModelDao";
	private FinalDb db;
	
	public AdvertDao(Context context) {
		db = FinalDb.create(context);
	}
	
	public void save(AdvertModel model){
		db.save(model);
	}
	
	public void deleteByDiscuzId(int discuzId){
		db.deleteByWhere(AdvertModel.class, "belongDiscuzId="+discuzId);
	}
	
	public AdvertModel getByDiscuzId(int discuzId){
		List<AdvertModel> models = db.findAllByWhere(AdvertModel.class,
				"belongDiscuzId="+discuzId);
		// Returns the first matching row, or a new empty model rather than null when no row
		// matches.
		return models.size() > 0 ? models.get(0) : new AdvertModel();
	}
	
}
