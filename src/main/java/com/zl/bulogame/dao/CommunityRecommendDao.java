/*
 * Saves, clears and loads CommunityRecommendModel rows through one FinalDb handle.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.CommunityRecommendModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class CommunityRecommendDao {
	private FinalDb db;
	private String tag = CommunityRecommendDao.class.getSimpleName();

	public CommunityRecommendDao(Context context) {
		db = FinalDb.create(context);
	}

	/**
	 * Adds rows without removing old ones, so call clearRecommends first when replacing the list.
	 */
	public void saveRecommends(List<CommunityRecommendModel> recommends) {
		db.batchSave(recommends);
	}

	public void clearRecommends() {
		db.deleteByWhere(CommunityRecommendModel.class, null);
	}

	public List<CommunityRecommendModel> loadRecommends() {
		return db.findAll(CommunityRecommendModel.class);
	}
}
