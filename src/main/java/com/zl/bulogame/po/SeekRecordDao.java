/*
 * Saves and loads the current user's SeekRecordInfo rows through FinalDb, keyed by the uid that
 * Global holds at call time. insert replaces that user's rows wholesale, and getList reads them
 * back, never returning null.
 */
package com.zl.bulogame.po;

import android.content.Context;

import com.zl.bulogame.ui.Global;

import java.util.ArrayList;
import java.util.LinkedList;

import net.tsz.afinal.FinalDb;

public class SeekRecordDao {

	private FinalDb mDb;
	public SeekRecordDao(Context ctx) {
		mDb = FinalDb.create(ctx);
	}
	public void insert(LinkedList<SeekRecordInfo> list){
		// A null list leaves the table unchanged, but an empty list still deletes the user's rows.
		if(list != null){
			// 删除某个用户对应的数据			
			mDb.deleteByWhere(SeekRecordInfo.class, "currentId=" + Global.get().getUid());			
			mDb.batchSave(list);
		}
	}
	public LinkedList<SeekRecordInfo> getList(){
		LinkedList<SeekRecordInfo> ret = null;
		ArrayList<SeekRecordInfo> retList = (ArrayList<SeekRecordInfo>) mDb.findAllByWhere(SeekRecordInfo.class, "currentId=" + Global.get().getUid());
		ret = new LinkedList<SeekRecordInfo>();
		if(retList != null){
			ret.addAll(retList);
		}
		return ret;
	}
}
