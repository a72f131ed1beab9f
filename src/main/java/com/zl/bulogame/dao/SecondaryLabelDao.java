/*
 * Persists SecondaryLabel rows together with their child lists. saveAll hands each label's list to
 * SpecialColumnDao under the label's tag_id before it batch-saves the labels. clearAll empties
 * both stores, the child store first.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.SecondaryLabel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class SecondaryLabelDao {
	private FinalDb db;
	private SpecialColumnDao labelDao;
	
	public SecondaryLabelDao(Context context){
		this.db = FinalDb.create(context);
		labelDao = new SpecialColumnDao(context);
	}
	
	public List loadAll(){
		return this.db.findAll(SecondaryLabel.class);
	}
	
	public void clearAll(){
		labelDao.clearAll();
		this.db.deleteAll(SecondaryLabel.class);
	}
	
	public void saveAll(List list){
		// A null list is rejected before any child rows are written.
		if(list==null){
			throw new NullPointerException("save data is null");
		}
		SecondaryLabel label;
		for(int i=0;i<list.size();i++){
			label = (SecondaryLabel) list.get(i);
			labelDao.saveWithTag(label.getList(), label.getTag_id());
		}
		db.batchSave(list);
	}
}
