package com.zl.bulogame.po;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

@Table(name="tb_session")
public class SessionBean implements Serializable, Cloneable{
	
	@Id
	private int id;
	@Property
	private int pmid;
	@Property
	private int msgid;
	@Property
	private String content;
	@Property
	private int fuid;
	@Property
	private int gender;
	@Property
	private String nickname;
	@Property
	private String face;
	@Property
	private long dateline;
	@Property
	private int funreadnum;
	@Property
	private int unreadCount;
	/**
	 * Holds the uid of the user who owns this row. Two users on one device keep separate session
	 * rows through this column.
	 */
	@Property
	private int currentUID;
	@Property
	private int showStatus;
	
	@Transient
	private static final long serialVersionUID = -5817463970761993721L;
	/**评论的id**/
	@Transient
	public static final int PMID_COMMENT = -11;
	/**关注者的id**/
	@Transient
	public static final int PMID_FOLLOW =  -10;
	
	/**
	 * Two sessions are equal when their pmid matches, whatever their id, currentUID, content or
	 * counts. So every row carrying the same pmid, including the negative PMID_COMMENT and
	 * PMID_FOLLOW values, compares equal. That matters for list lookups such as contains and
	 * indexOf.
	 */
	public boolean equals(Object o){
		if( o instanceof SessionBean){
			SessionBean other = (SessionBean) o;
			return (this.pmid == other.pmid) ;
		}
		return false;
	}

	public int getShowStatus() {
		return showStatus;
	}

	public void setShowStatus(int showStatus) {
		this.showStatus = showStatus;
	}

	public int getPmid() {
		return pmid;
	}

	public void setPmid(int pmid) {
		this.pmid = pmid;
	}
	
	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	/**
	 * @return the gender
	 */
	public int getGender() {
		return gender;
	}

	/**
	 * @param gender
	 *            the gender to set
	 */
	public void setGender(int gender) {
		this.gender = gender;
	}

	/**
	 * @return the fuid
	 */
	public int getFuid() {
		return fuid;
	}

	/**
	 * @param fuid
	 *            the fuid to set
	 */
	public void setFuid(int fuid) {
		this.fuid = fuid;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the nickname
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * @param nickname
	 *            the nickname to set
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * @return the face
	 */
	public String getFace() {
		return face;
	}

	/**
	 * @param face
	 *            the face to set
	 */
	public void setFace(String face) {
		this.face = face;
	}

	/**
	 * @return the dateline
	 */
	public long getDateline() {
		return dateline;
	}

	/**
	 * @param dateline
	 *            the dateline to set
	 */
	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	/**
	 * @return the msgid
	 */
	public int getMsgid() {
		return msgid;
	}

	/**
	 * @param msgid
	 *            the msgid to set
	 */
	public void setMsgid(int msgid) {
		this.msgid = msgid;
	}

	/**
	 * @return the funreadnum
	 */
	public int getFunreadnum() {
		return funreadnum;
	}

	/**
	 * @param funreadnum
	 *            the funreadnum to set
	 */
	public void setFunreadnum(int funreadnum) {
		this.funreadnum = funreadnum;
	}

	public int getCurrentUID() {
		return currentUID;
	}

	public void setCurrentUID(int currentUID) {
		this.currentUID = currentUID;
	}
	
	
	/**
	 * showStatus and currentUID are left out of this text.
	 */
	@Override
	public String toString() {
		return "SessionBean [id=" + id + ", pmid=" + pmid + ", msgid=" + msgid
				+ ", content=" + content + ", fuid=" + fuid + ", gender="
				+ gender + ", nickname=" + nickname + ", face=" + face
				+ ", dateline=" + dateline + ", funreadnum=" + funreadnum
				+ ", unreadCount=" + unreadCount + "]";
	}
	
}
