/*
 * Caches BrandsProductAdvertModel rows by brandId. saveAll encodes each model in place before one
 * batch write, and reads and deletes filter on brandId alone, with no user filter.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.BrandsProductAdvertModel;
import com.zl.bulogame.util.Logger;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class BrandsProductAdvertDao {

	private FinalDb db;
	private String tag = BrandsProductAdvertDao.class.getSimpleName();
	
	public BrandsProductAdvertDao(Context context){
		this.db = FinalDb.create(context);
	}
	
	public void saveAll(List list){
		try{
			BrandsProductAdvertModel model;
			// Every element must be a BrandsProductAdvertModel. If a cast or encode fails, the
			// catch below logs it and nothing is saved, because batchSave comes after the loop.
			for(int i=0,j=list.size();i<j;i++){
				model = (BrandsProductAdvertModel) list.get(i);
				model.encode();
			}
			this.db.batchSave(list);
		}catch(Exception e){
			Logger.log(e);
		}
		
	}
	
	public void deleteByBrandId(int brandId){
		this.db.deleteByWhere(BrandsProductAdvertModel.class, "brandId="+brandId);
	}
	
	public List findByBrandId(int brandId){
		return this.db.findAllByWhere(BrandsProductAdvertModel.class, "brandId="+brandId);
	}
}
