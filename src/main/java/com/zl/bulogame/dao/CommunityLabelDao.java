/*
 * Keeps a community label in the database, encoding it before it is saved and decoding it after it
 * is loaded.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.CommunityLabel;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;

public class CommunityLabelDao {
	private FinalDb db;
	private String tag = CommunityLabelDao.class.getSimpleName();

	public CommunityLabelDao(Context context) {
		db = FinalDb.create(context);
	}

	public void saveLabel(CommunityLabel label) throws JSONException {
		// encode runs before save so the object is in its storable form; loadLabel reverses this
		// with decode.
		label.encode();
		db.save(label);
	}

	public void clearLabels() {
		db.deleteByWhere(CommunityLabel.class, null);
	}

	public CommunityLabel loadLabel() throws JSONException {
		List<CommunityLabel> labels = db.findAll(CommunityLabel.class);
		for (CommunityLabel label : labels) {
			label.decode();
		}
		// Every stored row is decoded, but only the first is returned. With no rows, an empty new
		// label comes back instead of null.
		return labels.size() > 0 ? labels.get(0) : new CommunityLabel();
	}
}
