/*
 * Plain mutable holder for one user in a fans or follow list. Callers fill it through setters,
 * since it has no parser of its own. It carries no table annotations, so nothing here is
 * persisted.
 */
package com.zl.bulogame.po;

/**
 * 粉丝或关注列表中的一个用户；editable 为编辑模式下是否选中。
 */
public class FansBean {

	private int uid;

	private int gender;

	private String nickname;

	private String face;

	private String signature;

	/**
	 * fans_num and follows_num keep the server's underscore spelling in their field and accessor
	 * names.
	 */
	private int fans_num;

	private int follows_num;

	private int level;

	private int astro;

	/**
	 * Starts false on every new object; it is local view state set only through setEditable,
	 * separate from the server fields.
	 */
	private boolean editable;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getFans_num() {
		return fans_num;
	}

	public void setFans_num(int fans_num) {
		this.fans_num = fans_num;
	}

	public int getFollows_num() {
		return follows_num;
	}

	public void setFollows_num(int follows_num) {
		this.follows_num = follows_num;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setAstro(int astro) {
		this.astro = astro;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
