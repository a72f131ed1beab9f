/*
 * Stores and reads AuthExportInfo rows grouped by the uid held in Global and a mainType.
 * replaceByMainType deletes that user's group and then batch-saves the new list, and
 * findByMainType reads the group back.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.AuthExportInfo;
import com.zl.bulogame.ui.Global;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class AuthExportDao {
	private FinalDb db;
	private String tag = AuthExportDao.class.getSimpleName();
	
	public AuthExportDao(Context context){
		this.db = FinalDb.create(context);
	}
	
	public void replaceByMainType(List authExportInfos,int mainType){
		db.deleteByWhere(AuthExportInfo.class, "currentUID="+Global.get().getUid()+" and mainType="+mainType);
		db.batchSave(authExportInfos);
	}
	public List findByMainType(int mainType){
		return db.findAllByWhere(AuthExportInfo.class, "currentUID="+Global.get().getUid()+" and mainType="+mainType);
	}
}
