/*
 * Keeps BrandsModel rows for the uid held in Global. saveAll writes the list as given, while
 * deleteAll and findAll filter on currentUID, so saved models must carry that uid to be found
 * again.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.BrandsModel;
import com.zl.bulogame.ui.Global;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class BrandsDao {

	private FinalDb db;
	private String tag = BrandsDao.class.getSimpleName();
	
	public BrandsDao(Context context) {
		this.db = FinalDb.create(context);
	}
	
	public void saveAll(List list){
		this.db.batchSave(list);
	}
	
	public void deleteAll() {
		this.db.deleteByWhere(BrandsModel.class, "currentUID="+Global.get().getUid());
	}
	
	public List findAll(){
		return this.db.findAllByWhere(BrandsModel.class, "currentUID="+Global.get().getUid());
	}
}
