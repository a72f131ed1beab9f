/*
 * Stores forum post models and reads them back filtered by label and forum id.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.GameDiscuzInvitationModel;
import com.zl.bulogame.util.Logger;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class GameDiscuzInvitationDao {

	private String tag = GameDiscuzInvitationDao.class.getSimpleName();
	private FinalDb db;

	public GameDiscuzInvitationDao(Context context) {
		db = FinalDb.create(context);
	}
	
	/**
	 * Appends without clearing, so call deleteByLabelId first when refreshing a label's posts.
	 */
	public void saveInvitations(List<GameDiscuzInvitationModel> invitations){
		db.batchSave(invitations);
	}

	/**
	 * Matches on labelId alone, so rows with this label id are removed in every forum.
	 */
	public void deleteByLabelId(int labelid){
		db.deleteByWhere(GameDiscuzInvitationModel.class, "labelId="+labelid);
	}
	
	public List<GameDiscuzInvitationModel> loadInvitations(int discuzid,int labelid){
		Logger.log(tag, "查询discuz = "+discuzid+" label = "+labelid);
		// Both labelId and discuzId must match.
		return db.findAllByWhere(GameDiscuzInvitationModel.class, "labelId="+labelid +" and discuzId="+discuzid);
	}
}
