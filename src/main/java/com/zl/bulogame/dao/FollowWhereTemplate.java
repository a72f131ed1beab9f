/*
 * Merge template for FollowDao.mergeFollows that turns a FollowBean into a where clause matching
 * rows with the same uid.
 */
package com.zl.bulogame.dao;

import com.zl.bulogame.po.FollowBean;

import net.tsz.afinal.FinalDb;

class FollowWhereTemplate implements FinalDb.Template {
	final FollowDao dao;

	FollowWhereTemplate(FollowDao dao) {
		this.dao = dao;
	}

	@Override
	public String where(Object model) {
		return buildUidWhere((FollowBean) model);
	}

	/**
	 * For uid 42 this builds "uid=42".
	 */
	public String buildUidWhere(FollowBean follow) {
		StringBuilder sb = new StringBuilder();
		sb.append("uid").append("=").append(follow.getUid());
		return sb.toString();
	}
}
