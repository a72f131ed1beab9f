/*
 * A background task that stores a search keyword for the current user, first removing any earlier
 * row with the same keyword so that it appears once, with the newest id.
 */
package com.zl.bulogame.dao;

import com.zl.bulogame.po.SearchRecord;
import com.zl.bulogame.ui.Global;

class SaveSearchRecordTask implements Runnable {
	final SearchRecordDao owner;
	private final SearchRecord record;

	SaveSearchRecordTask(SearchRecordDao o, SearchRecord keyword) {
		owner = o; record = keyword;
	}

	@Override
	public void run() {
		String keyWord = record.getKeyWord();
		// 转义单引号，避免拼接的SQL出错
		String escaped = keyWord == null ? null : keyWord.replace("'", "''");
		// With the quote doubled, the keyword it's matches as 'it''s'; a null keyword puts the
		// text null into the clause.
		owner.db.deleteByWhere(SearchRecord.class, "keyWord='" + escaped + "' and currentUID=" + Global.get().getUid());
		owner.db.save(record);
	}
}
