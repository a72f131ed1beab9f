/*
 * Wraps an afinal FinalDb for BMIRecord rows. getCount, getLastBMI, getBMIS and findById only see
 * rows whose currentUID equals the uid in Global, while query, insert, update and delete act on
 * any row.
 */
package com.zl.bulogame.po;

import android.content.Context;
import android.text.TextUtils;

import com.zl.bulogame.ui.Global;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class BMIRecordDao {

	private FinalDb db;
	
	public BMIRecordDao(Context context){
		db  = FinalDb.create(context, true);
	}
	
	/**
	 * A null or empty condition returns every user's rows; otherwise the text is used as the where
	 * clause.
	 */
	public List query(String condition) {
		if(TextUtils.isEmpty(condition)) {
			return queryAll();
		}
		return db.findAllByWhere(BMIRecord.class, condition);
	}

	public List queryAll() {
		return db.findAll(BMIRecord.class);
	}

	public void insert(BMIRecord record) {
		db.save(record);
	}
	public void update(BMIRecord record) {
		db.update(record);
	}

	public void delete(BMIRecord record) {
		db.delete(record);
	}
	
	public int getCount(){
		return db.getCount(BMIRecord.class, "currentUID=" + Global.get().getUid());
	}
	
	// id is a 1-based position in the current user's records
	public BMIRecord findById(int id){
		// Positions follow the order of the query result: with three records, findById(3) returns
		// the third and findById(4) returns null.
		List<BMIRecord> list = getBMIS();
		BMIRecord record = null;
		if(list != null && list.size() >= id){
			record = list.get(id - 1);
		}
		return record;
	}
	
	public void save(List list){
		if(list == null || list.size() ==0) return;
		int len = list.size();
		for (int i = 0; i < len; i++) {
			BMIRecord record = (BMIRecord) list.get(i);
			save(record);
		}
	}
	
	public void save(BMIRecord record){
		db.save(record);
	}
	
	public BMIRecord getLastBMI(){
		BMIRecord bmi = null;
		int count = getCount();
		// The count skips the list query when the user has no rows; otherwise the rows are sorted
		// by ctime descending and the first, newest one is returned.
		if(count != 0){
			List<BMIRecord> list = db.findAllByWhere(BMIRecord.class, "currentUID=" + Global.get().getUid(), "ctime desc");
			if(list != null && list.size() > 0)
				bmi =list.get(0);
		}
		return bmi;
	}
	
	public List getBMIS(){
		return db.findAllByWhere(BMIRecord.class, "currentUID=" + Global.get().getUid());
	}
}
