/*
 * Keeps each user's recent search keywords, running saves and pruning on the shared ThreadPool; db
 * is package visible so those tasks can use it.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.SearchRecord;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.Global;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class SearchRecordDao {
	FinalDb db;

	public SearchRecordDao(Context context) {
		this.db = FinalDb.create(context);
	}

	public List<SearchRecord> loadRecent() {
		List<SearchRecord> records = db.findAllByWhere(SearchRecord.class, "currentUID=" + Global.get().getUid(), "id desc");
		// With more than ten rows, the eleventh newest id becomes the cutoff: for ids 15 down to
		// 1, id 5 is kept and ids 1 to 4 are pruned, leaving eleven rows. The returned subList is
		// a view of the first ten.
		if (records != null && records.size() > 10) {
			int recordId = records.get(10).getId();
			ThreadPool.getInstance().execute(new SearchRecordPruneTask(this,recordId));
			return records.subList(0, 10);
		}
		return records;
	}

	public void saveRecord(SearchRecord keyword) {
		ThreadPool.getInstance().execute(new SaveSearchRecordTask(this,keyword));
	}



}
