/*
 * Thin wrapper that saves, deletes and loads every CommunityCategory row through one FinalDb
 * handle.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.CommunityCategory;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class CommunityCategoryDao {
	private FinalDb db;

	public CommunityCategoryDao(Context context) {
		db = FinalDb.create(context);
	}

	/**
	 * Appends rows without clearing, so call clearCategories first to replace the stored set.
	 */
	public void saveCategories(List<CommunityCategory> categories) {
		db.batchSave(categories);
	}

	public void clearCategories() {
		db.deleteAll(CommunityCategory.class);
	}

	public List<CommunityCategory> loadCategories() {
		return db.findAll(CommunityCategory.class);
	}
}
