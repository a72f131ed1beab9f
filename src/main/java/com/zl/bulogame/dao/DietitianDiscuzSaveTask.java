/*
 * Background job for DietitianDiscuzDao that deletes every stored dietitian forum category and
 * then batch-saves the new list through the DAO's own db handle.
 */
package com.zl.bulogame.dao;

import com.zl.bulogame.po.DietitianDiscuzModel;

import java.util.List;

class DietitianDiscuzSaveTask implements Runnable{
	final DietitianDiscuzDao dao;
	private final List<DietitianDiscuzModel> discuzs;

	DietitianDiscuzSaveTask(DietitianDiscuzDao dao,List<DietitianDiscuzModel> discuzs){
		this.dao=dao;
		this.discuzs=discuzs;
	}
	@Override
	public void run() {
		// Delete and save run as two separate calls, so a reader running in between can find the
		// table empty.
		dao.db.deleteAll(DietitianDiscuzModel.class);
		dao.db.batchSave(discuzs);
	}
}
