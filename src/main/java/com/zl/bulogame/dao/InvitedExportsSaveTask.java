/*
 * Background job for InvitedExportsDao that deletes every stored expert category and batch-saves
 * the new list through the DAO's db handle.
 */
package com.zl.bulogame.dao;

import com.zl.bulogame.po.InvitedExportsMode;

import java.util.List;

class InvitedExportsSaveTask implements Runnable {
	final InvitedExportsDao dao;
	private final List<InvitedExportsMode> exports;

	InvitedExportsSaveTask(InvitedExportsDao dao,
			List<InvitedExportsMode> exports) {
		this.dao = dao;
		this.exports = exports;
	}

	@Override
	public void run() {
		// Delete and save are separate calls, so a load in between can find no rows.
		dao.db.deleteAll(InvitedExportsMode.class);
		dao.db.batchSave(exports);
	}
}
