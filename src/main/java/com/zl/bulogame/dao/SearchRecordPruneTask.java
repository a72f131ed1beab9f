/*
 * Deletes the current user's search records whose id is below a cutoff; the uid is read when the
 * task runs, not when it is created.
 */
package com.zl.bulogame.dao;

import com.zl.bulogame.po.SearchRecord;
import com.zl.bulogame.ui.Global;

class SearchRecordPruneTask implements Runnable {
	final SearchRecordDao owner;
	private final int recordId;

	SearchRecordPruneTask(SearchRecordDao o,int id) {
		owner = o; recordId = id;
	}

	@Override
	public void run() {
		owner.db.deleteByWhere(SearchRecord.class, "id <" + recordId + " and currentUID=" + Global.get().getUid());
	}
}
