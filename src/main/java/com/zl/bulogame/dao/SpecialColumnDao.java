/*
 * Caches SpecialColumnDetailModel rows grouped by a tag id. saveWithTag stamps each model with the
 * tag before saving, loadByTag reads them back, and clearAll removes the rows of every tag.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.SpecialColumnDetailModel;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class SpecialColumnDao {

	private FinalDb db;

	public SpecialColumnDao(Context context) {
		db = FinalDb.create(context);
	}

	public ArrayList loadByTag(int tagId){
		ArrayList<SpecialColumnDetailModel> specialColumnDetailModels = new ArrayList<SpecialColumnDetailModel>();
		// The tag id is compared as quoted text; for example, tag 7 gives tag_id = '7'.
		List<SpecialColumnDetailModel> specialColumnDetailModelList = db.findAllByWhere(SpecialColumnDetailModel.class,
							String.format("tag_id = '%s'",
									String.valueOf(tagId)
							));
		// A null query result yields an empty list, so callers always get a list.
		if(specialColumnDetailModelList != null){
			specialColumnDetailModels.addAll(specialColumnDetailModelList);
		}
		return specialColumnDetailModels;
	}

	public void clearAll(){
		db.deleteAll(SpecialColumnDetailModel.class);
	}

	public void saveWithTag(List<SpecialColumnDetailModel> specialColumnDetailModels,int tag_id){
		// A null list is ignored; the tag is written onto the caller's own models before the batch
		// save.
		if(specialColumnDetailModels==null)
			return;
		for(SpecialColumnDetailModel specialColumnDetailModel : specialColumnDetailModels){
			specialColumnDetailModel.setTag_id(tag_id);
		}
		db.batchSave(specialColumnDetailModels);
	}

}
