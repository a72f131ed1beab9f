/*
 * Reads dietitian forum categories on the calling thread and replaces them on a ThreadPool worker
 * through DietitianDiscuzSaveTask.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.DietitianDiscuzModel;
import com.zl.bulogame.task.ThreadPool;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class DietitianDiscuzDao {
	/**
	 * Package-private so DietitianDiscuzSaveTask can use the same handle.
	 */
	FinalDb db;

	public DietitianDiscuzDao(Context context) {
		db = FinalDb.create(context);
	}

	/**
	 * 加载所有营养师论坛分类
	 */
	public List<DietitianDiscuzModel> loadDiscuzs() {
		return db.findAll(DietitianDiscuzModel.class);
	}

	/**
	 * 在后台线程中替换存储的营养师论坛分类
	 */
	public void replaceDiscuzs(List<DietitianDiscuzModel> discuzs) {
		// A null or empty list is ignored, so the stored categories are not wiped with nothing to
		// replace them.
		if (discuzs == null || discuzs.size() == 0) {
			return;
		}
		// Returns at once; a loadDiscuzs call made right after may still see the old rows.
		ThreadPool.getInstance().execute(new DietitianDiscuzSaveTask(this,discuzs));
	}
}
