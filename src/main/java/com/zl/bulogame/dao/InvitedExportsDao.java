/*
 * Loads expert categories and fills in each one's latest-topic fields from the JSON text it
 * stores. Replacing the stored list runs on a ThreadPool worker through InvitedExportsSaveTask,
 * which shares the db field.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.InvitedExportsMode;
import com.zl.bulogame.task.ThreadPool;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitedExportsDao {
	FinalDb db;

	public InvitedExportsDao(Context context) {
		db = FinalDb.create(context);
	}

	/**
	 * 加载所有专家分类
	 */
	public List<InvitedExportsMode> loadInvitedExports() {
		List<InvitedExportsMode> exports=db.findAll(InvitedExportsMode.class);
		if(exports!=null){
			for (int i = 0; i < exports.size(); i++) {
				InvitedExportsMode export=exports.get(i);
				try {
					// lastTopic holds JSON text. If parsing fails or a key is missing, the error
					// is printed, fields already set stay set, and the loop moves to the next
					// export.
					JSONObject json = new JSONObject(export.getLastTopic());
					// An empty object leaves the latest-topic fields unset.
					if(json.length() > 0){
						export.setLastTitle(json.getString("title"));
						export.setTieType(json.getInt("tietype"));
						export.setTopicId(json.getInt("topic_id"));
						export.setLastContent(json.getString("content"));
						export.setTieCount(json.getInt("reply_counts"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return exports;
		}
		return exports;
	}

	/**
	 * 在后台线程中替换存储的专家分类
	 */
	public void replaceInvitedExports(List<InvitedExportsMode> exports) {
		// A null or empty list returns without touching the stored rows.
		if (exports == null || exports.size() == 0) {
			return;
		}
		// Runs asynchronously; the call returns before the delete and save are done.
		ThreadPool.getInstance().execute(new InvitedExportsSaveTask(this,exports));
	}
}
