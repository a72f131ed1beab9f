/*
 * Stores mall advert models in the local FinalDb database, filtered by the whichInterface column
 * and, in the typed variants, also by mainType and the current user id from Global. Models are
 * encoded before saving and decoded after loading. Each method locks on the class object, so calls
 * through any instance run one at a time.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.MallAdvertModel;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.Logger;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;

public class MallAdvertDao {
	private  String TAG = MallAdvertDao.class.getSimpleName();
	private FinalDb db;
	
	public MallAdvertDao(Context context) {
		db = FinalDb.create(context);
	}
	
	public void saveAll(List<MallAdvertModel> models){
		synchronized (MallAdvertDao.class) {
			// If any model fails to encode, the exception is logged and the batch save is skipped
			// entirely.
			try {
				for (MallAdvertModel model : models) {
					model.encode();
				}
				db.batchSave(models);
			} catch (Exception e) {
				Logger.log(e);
			}
		}
	}
	
	public void save(MallAdvertModel model){
		synchronized (MallAdvertDao.class) {
			if(model != null){
				try {
					model.encode();
					db.save(model);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	public void deleteByInterface(int whichInterface){
		synchronized (MallAdvertDao.class) {
			db.deleteByWhere(MallAdvertModel.class,"whichInterface="+whichInterface);
		}
	}
	
	public void deleteByInterfaceAndType(int whichInterface ,int mainType){
		synchronized (MallAdvertDao.class) {
			db.deleteByWhere(MallAdvertModel.class,"whichInterface="+whichInterface+" and currentUID="+Global.get().getUid()+" and mainType="+mainType);
		}
	}
	
	public List<MallAdvertModel> getByInterface(int whichInterface){
		synchronized (MallAdvertDao.class) {
			// Matches rows of every user, unlike the typed variant.
			List<MallAdvertModel> models = db.findAllByWhere(MallAdvertModel.class, "whichInterface="+whichInterface);
			// A decode failure is logged and stops decoding the remaining models, but the list is
			// still returned.
			try {
				for (MallAdvertModel model : models) {
					model.decode();
				}
			} catch (Exception e) {
				Logger.log(e);
			}
			return models;
		}
	}
	
	public List<MallAdvertModel> getByInterfaceAndType(int whichInterface ,int mainType){
		synchronized (MallAdvertDao.class) {
			List<MallAdvertModel> models =  db.findAllByWhere(MallAdvertModel.class, "whichInterface="+whichInterface+" and currentUID="+Global.get().getUid()+" and mainType="+mainType);
			try {
				for (MallAdvertModel model : models) {
					model.decode();
				}
			} catch (Exception e) {
				Logger.log(e);
			}
			return models;
		}
	}
}
