/*
 * Saves and loads forum models, encoding each one before it is written and decoding it after it is
 * read. Every operation locks on the DiscuzDao class object, so calls from separate DiscuzDao
 * instances on different threads do not overlap.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.DiscuzModel;
import com.zl.bulogame.util.Logger;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;

public class DiscuzDao {
	private String tag = DiscuzDao.class.getSimpleName();
	private FinalDb db;

	public DiscuzDao(Context context) {
		db = FinalDb.create(context);
	}

	public void saveDiscuzs(List<DiscuzModel> discuzs) throws JSONException {
		// The lock is on the class, not on this instance, because each DiscuzDao opens its own
		// FinalDb handle.
		synchronized (DiscuzDao.class) {
			for (DiscuzModel discuz : discuzs) {
				// All models are encoded before anything is saved, so a JSONException during
				// encoding leaves the table unchanged.
				discuz.encode();
			}
			db.batchSave(discuzs);
		}
	}
	
	public void clearDiscuzs() {
		synchronized (DiscuzDao.class) {
			db.deleteByWhere(DiscuzModel.class, null);
		}
	}

	public DiscuzModel loadDiscuz(int discuzid) throws JSONException {
		synchronized (DiscuzDao.class) {
			Logger.log(tag, "查询的论坛id " + discuzid);
			// Returns null when no row has this discuzId; decode runs only on a found model.
			DiscuzModel mode = (DiscuzModel) db.getUnique(DiscuzModel.class, "discuzId=" + discuzid);
			if (mode != null) {
				mode.decode();
			}
			return mode;
		}
	}
	
	/**
	 * If decoding any model throws, the whole call fails and no list is returned.
	 */
	public List<DiscuzModel> loadAllDiscuzs() throws JSONException {
		synchronized (DiscuzDao.class) {
			List<DiscuzModel> modes = db.findAll(DiscuzModel.class);
			for (DiscuzModel mode : modes) {
				mode.decode();
			}
			return modes;
		}
	}
	
}
