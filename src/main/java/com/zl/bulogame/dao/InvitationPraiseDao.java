/*
 * Records praise entries for the logged-in user and reads them back by forum and post.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.InvitationPraiseModel;
import com.zl.bulogame.ui.Global;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class InvitationPraiseDao {
	private final String tag = "InvitationPraiseDao";
	private FinalDb db;
	
	public InvitationPraiseDao(Context context){
		db = FinalDb.create(context);
	}
	
	public void savePraise(InvitationPraiseModel model){
		// The uid is overwritten with the logged-in user's, so the entry always belongs to that
		// user.
		model.setUid(Global.get().getUid());
		db.save(model);
	}
	
	/**
	 * 读取分类帖子的赞扬信息
	 */
	public List<InvitationPraiseModel> loadPraises(int discuzid,int labelid){
		// The second argument is matched against the invitationId column, together with discuzId
		// and the logged-in uid.
		return db.findAllByWhere(InvitationPraiseModel.class, "discuzId="+discuzid
				+" and invitationId="+labelid+" and uid="+Global.get().getUid());
	}

}
