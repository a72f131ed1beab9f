/*
 * Parses the user's follow feed from JSON and stores it, and keeps a separate uid sequence table
 * for paging. saveFollowSeqs writes the sequence rows newest first, and loadUidSequence then reads
 * the uids stored after a given uid in id order. Follows can be replaced in full with saveFollows
 * or merged by uid with mergeFollows. The db field comes from BaseDao and is assigned in the
 * constructor.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.po.FollowSeq;
import com.zl.bulogame.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowDao extends BaseDao {

	public FollowDao(Context context) {
		db = FinalDb.create(context);
	}

	/**
	 * Sorted newest first by dateline.
	 */
	public List<FollowBean> loadFollows() {
		return db.findAll(FollowBean.class, "dateline desc");
	}

	/**
	 * A null or empty array gives an empty list, not null. Any exception on an element, including
	 * a missing key or a content decode failure, skips that element and keeps the rest.
	 */
	public List<FollowBean> parseFollows(JSONArray arrays) {
		List<FollowBean> follows = null;
		if (arrays == null || arrays.length() == 0) {
			return new ArrayList<FollowBean>();
		}
		int size = arrays.length();
		follows = new ArrayList<FollowBean>(arrays.length());
		for (int i = 0; i < size; i++) {
			try {
				JSONObject json = arrays.getJSONObject(i);
				FollowBean follow = new FollowBean();
				follow.setMtype(json.getInt("mtype"));
				follow.setUid(json.getInt("uid"));
				follow.setNickname(json.getString("nickname"));
				follow.setFace(json.getString("face"));
				follow.setTopic_id(json.getInt("topic_id"));
				follow.setTitle(json.getString("title"));
				// Content arrives base64-encoded and is stored decoded.
				follow.setContent(AppUtil.base64Decode(json
						.getString("content")));
				follow.setPic(json.getString("pic"));
				follow.setWidth(json.getInt("width"));
				follow.setHeight(json.getInt("height"));
				follow.setDateline(json.getLong("dateline"));
				follow.setDiscuz_id(json.getInt("discuz_id"));
				follow.setDiscuz_name(json.getString("discuz_name"));
				follow.setReplay_count(json.getInt("replay_count"));
				follow.setFloor(json.getInt("floor"));
				follow.setGender(json.getInt("gender"));
				follow.setLevel(json.getInt("level"));
				follow.setScore(json.getInt("score"));
				// reply is optional. When present, its object is kept as a JSON string; otherwise
				// it is left unset.
				if (json.has("reply")) {
					follow.setReply(json.getJSONObject("reply").toString());
				}
				follows.add(follow);
			} catch (Exception e) {
				continue;
			}
		}
		return follows;
	}

	/**
	 * An empty or null list leaves the stored follows untouched. Otherwise all rows are deleted
	 * and the new list saved.
	 */
	public void saveFollows(List<FollowBean> follows) {
		if (follows == null || follows.size() == 0) {
			return;
		}
		db.deleteByWhere(FollowBean.class, null);
		db.batchSave(follows);
	}

	public void mergeFollows(FollowBean[] follows) {
		if (follows == null || follows.length == 0) {
			return;
		}
		// The template gives each row a where clause on its uid, so rows are matched by user
		// rather than by id.
		db.merger(new FollowWhereTemplate(this), follows);
	}

	public void saveFollowSeqs(JSONArray array) {
		if (array == null || array.length() == 0) {
			return;
		}
		int len = array.length();
		// The old sequence is cleared before parsing, so a JSON error removes it even if no new
		// rows are saved.
		db.deleteByWhere(FollowSeq.class, null);
		List<FollowSeq> seqs = new ArrayList<FollowSeq>(len);
		for (int i = 0; i < len; i++) {
			try {
				FollowSeq seq = new FollowSeq();
				JSONObject json = array.getJSONObject(i);
				seq.setUid(json.getInt("uid"));
				seq.setDateline(json.getLong("dateline"));
				seqs.add(seq);
			} catch (JSONException e) {
				// Parsing stops at the first bad element, but the elements parsed before it are
				// still sorted and saved.
				break;
			}
		}

		// 按dateline降序排列seqs
		Collections.sort(seqs, new FollowSeqComparator());
		// Saved after sorting, so the insertion order is newest dateline first.
		db.batchSave(seqs);
	}

	/**
	 * 读取指定uid之后的uid序列,以"|"分隔
	 * 
	 * @param len
	 *            要读取的长度
	 */
	public String loadUidSequence(int uid, int len) {
		StringBuilder sb = new StringBuilder();
		// If the uid has no row, id stays 0 and the query starts at the lowest ids.
		FollowSeq seq = (FollowSeq) db.getUnique(FollowSeq.class, "uid=" + uid);
		int id = 0;
		if (seq != null) {
			id = seq.getId();
		}
		String sql = String.format(Locale.getDefault(),
				"select id,uid from tb_follow_seq where id>%d limit %d", id,
				len);
		// Selects up to len rows with an id above the anchor row. If uid 7 has id 3 and len is 2,
		// rows with ids 4 and 5 come back; with uids 12 and 9, the result is "12|9|", with a
		// trailing separator. An empty result gives an empty string.
		List<DbModel> dbmodels = db.findDbModelListBySQL(sql,FollowSeq.class);

		int size = dbmodels.size();
		for (int i = 0; i < size; i++) {
			DbModel model = dbmodels.get(i);
			sb.append(model.getInt("uid")).append("|");
		}

		return sb.toString();
	}

	/**
	 * Sorts FollowSeq values by dateline, newest first.
	 */
	class FollowSeqComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByDateline((FollowSeq) lhs, (FollowSeq) rhs);
		}

		public int compareByDateline(FollowSeq lhs, FollowSeq rhs) {
			long ldateline = lhs.getDateline();
			long rdateline = rhs.getDateline();
			// Later datelines sort first: 200 against 100 gives -1. Using comparisons instead of
			// subtraction avoids narrowing a long difference to int.
			return (ldateline > rdateline ? -1 : (ldateline == rdateline ? 0
					: 1));
		}
	}
}
