/*
 * Maps one exported entry from JSON onto a row of the auth_export_info_tb table described by the
 * afinal annotations. parseArray walks the array and calls parse for each object. parse copies the
 * shared keys, stamps the caller's mainType and the current uid from Global, then reads extra keys
 * chosen by link_type. Nothing is saved here, and the local id stays 0 after parsing.
 */
package com.zl.bulogame.po;

import com.zl.bulogame.ui.Global;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "auth_export_info_tb")
public class AuthExportInfo {
	/**
	 * Local row key, separate from serverId, which receives the JSON id key.
	 */
	@Id
	private int id;
	
	@Property
	private int serverId;
	
	@Property
	private int type;
	
	@Property
	private int uid;
	
	@Property
	private int discuzId;
	
	@Property
	private int tieId;
	
	@Property
	private int rank;
	
	@Property
	private String description;
	
	@Property
	private String subject;
	
	@Property
	private int state;
	
	/**
	 * A linkType of 0 fills only discuzName; any other value fills tieTile, tieType, tieContent
	 * and tieCount instead, so the unused group stays null or 0.
	 */
	@Property
	private int linkType;
	
	@Property
	private long ctime;
	
	/**
	 * Filled from its own discription key, independent of the description key above.
	 */
	@Property
	private String discription;
	
	@Property
	private String face;
	
	@Property
	private String nickname;
	
	@Property
	private int gender;
	
	/**
	 * Not read from the JSON; copied from the mainType argument given to parseArray.
	 */
	@Property
	private int mainType;
	
	/**
	 * Uid of the user held by Global at parse time, unlike uid, which comes from the JSON.
	 */
	@Property
	private int currentUID;
	
	@Property
	private String discuzName;
	
	@Property
	private String tieTile;
	
	@Property
	private int tieType;
	
	@Property
	private String tieContent;
	
	@Property
	private int tieCount;
	
	public int getMainType() {
		return mainType;
	}

	public void setMainType(int mainType) {
		this.mainType = mainType;
	}

	public int getCurrentUID() {
		return currentUID;
	}

	public void setCurrentUID(int currentUID) {
		this.currentUID = currentUID;
	}

	public int getTieType() {
		return tieType;
	}

	public void setTieType(int tieType) {
		this.tieType = tieType;
	}

	public String getTieTile() {
		return tieTile;
	}

	public void setTieTile(String tieTile) {
		this.tieTile = tieTile;
	}

	public int getTieCount() {
		return tieCount;
	}

	public void setTieCount(int tieCount) {
		this.tieCount = tieCount;
	}

	public String getTieContent() {
		return tieContent;
	}

	public void setTieContent(String tieContent) {
		this.tieContent = tieContent;
	}

	public String getDiscuzName() {
		return discuzName;
	}

	public void setDiscuzName(String discuzName) {
		this.discuzName = discuzName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public int getTieId() {
		return tieId;
	}

	public void setTieId(int tieId) {
		this.tieId = tieId;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getLinkType() {
		return linkType;
	}

	public void setLinkType(int linkType) {
		this.linkType = linkType;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public String getDiscription() {
		return discription;
	}

	public void setDiscription(String discription) {
		this.discription = discription;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	/**
	 * An empty array gives an empty list. The first element that is not an object or lacks a
	 * required key throws JSONException, so no partial list is returned. The entries keep the
	 * array's order.
	 */
	public static List parseArray(JSONArray array, int mainType) throws JSONException {
		List list = new ArrayList();
		for (int i = 0; i <  array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			AuthExportInfo u = parse(json,mainType);
			list.add(u);
		}
		return list;
	}
	
	/**
	 * Every key read with getInt, getLong or getString is required and a missing one throws. For
	 * example, link_type 0 also needs discuz_name, while link_type 1 needs tie_title, tietype,
	 * tie_content and re_counts.
	 */
	private static AuthExportInfo parse(JSONObject json, int mainType) throws JSONException {
		AuthExportInfo exportInfo = new AuthExportInfo();
		exportInfo.setServerId(json.getInt("id"));
		exportInfo.setUid(json.getInt("uid"));
		exportInfo.setDiscuzId(json.getInt("discuz_id"));
		exportInfo.setTieId(json.getInt("tie_id"));
		exportInfo.setRank(json.getInt("rank"));
		exportInfo.setDescription(json.getString("description"));
		exportInfo.setSubject(json.getString("subject"));
		exportInfo.setState(json.getInt("state"));
		exportInfo.setLinkType(json.getInt("link_type"));
		exportInfo.setCtime(json.getLong("ctime"));
		exportInfo.setDiscription(json.getString("discription"));
		exportInfo.setFace(json.getString("face"));
		exportInfo.setNickname(json.getString("nickname"));
		exportInfo.setGender(json.getInt("gender"));
		exportInfo.setMainType(mainType);
		if(exportInfo.getLinkType() == 0){
			exportInfo.setDiscuzName(json.getString("discuz_name"));
		}else{
			exportInfo.setTieTile(json.getString("tie_title"));
			exportInfo.setTieType(json.getInt("tietype"));
			exportInfo.setTieContent(json.getString("tie_content"));
			exportInfo.setTieCount(json.getInt("re_counts"));
		}
		exportInfo.setCurrentUID(Global.get().getUid());
		return exportInfo;
	}

}
