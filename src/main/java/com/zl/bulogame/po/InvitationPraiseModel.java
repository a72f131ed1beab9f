/*
 * Table row recording one praised floor for a user, filled through setters; topicId is its one
 * value with a getter.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 当前用户赞过的一层楼：帖子 invitationId 中楼层id为 topicId 的回复。
 */
@Table(name = "tb_invitation_praise")
public class InvitationPraiseModel {

	@Id
	private int id;

	@Property
	private int uid;

	@Property
	private int discuzId;

	@Property
	private int invitationId;

	/**
	 * Holds the floor id, the same kind of value InvitationModel keeps in its topicId.
	 */
	@Property
	private int topicId;

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public void setInvitationId(int invitationId) {
		this.invitationId = invitationId;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}
}
