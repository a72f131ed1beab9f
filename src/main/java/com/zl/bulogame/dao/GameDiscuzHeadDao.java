/*
 * Stores forum header models per forum, encoding their labels before saving. Headers are deleted
 * and loaded by discuzId.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.GameDiscuzHeadModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;

public class GameDiscuzHeadDao {
	private String tag = "GameDiscuzDao";
    private FinalDb db;

	public GameDiscuzHeadDao(Context context) {
		db = FinalDb.create(context);
	}

	public void saveHead(GameDiscuzHeadModel head) throws JSONException {
		// encodeLabel runs before save so the label data is in the form that gets written.
		head.encodeLabel();
		db.save(head);
	}
	
	public void deleteByDiscuzId(int discuzid){
		db.deleteByWhere(GameDiscuzHeadModel.class, "discuzId="+discuzid);
	}

	/**
	 * Unlike the save path, no decode step runs here, so label data comes back in its encoded
	 * form.
	 */
	public List<GameDiscuzHeadModel> loadHeadsByDiscuzId(int discuzid) {
		return db.findAllByWhere(GameDiscuzHeadModel.class, "discuzId="+discuzid);
	}
}
