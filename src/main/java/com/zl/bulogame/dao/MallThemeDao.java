/*
 * Stores mall themes in the local FinalDb database, scoping clear and getAll to the user id that
 * Global reports at call time.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.MallTheme;
import com.zl.bulogame.ui.Global;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class MallThemeDao {

	private FinalDb db;
	
	public MallThemeDao(Context context) {
		db = FinalDb.create(context);
	}
	
	public void saveAll(List<MallTheme> mallThemeModels){
		// Appends without removing earlier rows.
		db.batchSave(mallThemeModels);
	}
	
	public void clear(){
		db.deleteByWhere(MallTheme.class, "currentUID="+Global.get().getUid());
	}
	
	public List<MallTheme> getAll(){
		return db.findAllByWhere(MallTheme.class, "currentUID="+Global.get().getUid());
	}
	
	
}
