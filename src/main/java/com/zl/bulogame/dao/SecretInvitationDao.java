/*
 * Caches SecretInvitationModel rows grouped by labelId. saveAll encodes every model in place
 * before one batch write, and lookups and deletes match labelId only.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.SecretInvitationModel;
import com.zl.bulogame.util.Logger;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class SecretInvitationDao {
	private FinalDb db;
	private String tag = "SecretInvitationDao";
	
	public SecretInvitationDao(Context context){
		db = FinalDb.create(context);
	}
	
	public void saveAll(List data){
		SecretInvitationModel model;
		// Every element must be a SecretInvitationModel. A null list or a failed cast throws to
		// the caller, since nothing here catches it.
		for(int i=0;i<data.size();i++){
			model = (SecretInvitationModel) data.get(i);
			model.encode();
		}
		db.batchSave(data);
	}
	
	public void deleteByLabelId(int labelId){
		db.deleteByWhere(SecretInvitationModel.class, "labelId="+labelId);
	}
	
	public List findByLabelId(int labelId){
		Logger.debug(tag, "查询label = "+labelId);
		return this.db.findAllByWhere(SecretInvitationModel.class, "labelId="+labelId);
	}
}
