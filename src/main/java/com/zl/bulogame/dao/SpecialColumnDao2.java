/*
 * Wraps one FinalDb for SpecialColumnModel rows. saveAll batch-writes a list, deleteAll passes a
 * null where clause to clear the table, and findAll returns every row with no user filter.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.SpecialColumnModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class SpecialColumnDao2 {

	private FinalDb db;
	private String tag = SpecialColumnDao2.class.getSimpleName();
	
	public SpecialColumnDao2(Context context) {
		this.db = FinalDb.create(context);
	}
	
	public void saveAll(List list){
		this.db.batchSave(list);
	}
	
	public void deleteAll() {
		this.db.deleteByWhere(SpecialColumnModel.class, null);
	}
	
	public List findAll(){
		return this.db.findAll(SpecialColumnModel.class);
	}
}
