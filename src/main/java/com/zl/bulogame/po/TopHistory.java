/*
 * Stores one top-score history record in the SQLite table tb_top_history through afinal's
 * annotations, keeping the ranking itself as a raw JSON array string in topscore. adapter2Table
 * parses that string into TableTopScore rows once and caches them in the transient tables field.
 * Later calls return that cached list until setTables replaces it. Changing topscore through
 * setTopscore after the first parse does not refresh the cache, so callers who change the JSON
 * must also call setTables(null) to force a new parse.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name="tb_top_history")
public class TopHistory {
	@Id
	private int id;
	@Property
	private String topscore;
	@Property
	private int viewType;// 0:标签，1：team
	@Property
	private int discuzId;
	@Property
	private String discuzName;
	@Property
	private String discuzIcon;
	@Property
	private int lastId;//最后数据ID
	@Property
	private String name;//主题
	@Property
	private int totalUser;//总人数
	@Property
	private String date;
	@Property
	private long sdateline;
	@Property
	private long edateline; 
	/**
	 * Not a database column; it holds the list built by adapter2Table or handed in through
	 * setTables, and null means not parsed yet.
	 */
	@Transient
	private List tables;
	
	public List getTables() {
		return tables;
	}

	public void setTables(List tables) {
		this.tables = tables;
	}

	
	/**
	 * Returns the cached list when there is one; otherwise it reads each array element's roomid,
	 * roomname, uid, nickname, face, score and level into a new TableTopScore, in array order.
	 */
	public List adapter2Table() {
		if (tables != null) {
			return tables;
		}
		// The list is assigned before parsing, so a JSON failure still leaves a non-null cached
		// list and later calls do not retry the parse.
		tables = new ArrayList();
		try {
			JSONArray array = new JSONArray(topscore);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					TableTopScore tableTopScore = new TableTopScore();
					// getJSONObject and the typed getters throw JSONException on a missing or
					// unconvertible key; the half-filled row is then not added, but rows added
					// before it stay. For example, if the third element lacks "score", the result
					// keeps two rows.
					JSONObject jsonObject = array.getJSONObject(i);
					tableTopScore.setRoomid(jsonObject.getInt("roomid"));
					tableTopScore.setRoomname(jsonObject.getString("roomname"));
					tableTopScore.setUid(jsonObject.getInt("uid"));
					tableTopScore.setNickname(jsonObject.getString("nickname"));
					tableTopScore.setFace(jsonObject.getString("face"));
					tableTopScore.setScore(jsonObject.getInt("score"));
					tableTopScore.setLevel(jsonObject.getInt("level"));
					tables.add(tableTopScore);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tables;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTopscore() {
		return topscore;
	}

	/**
	 * Only replaces the JSON string; a list already cached in tables is kept, so adapter2Table
	 * keeps returning the old rows.
	 */
	public void setTopscore(String toppos) {
		this.topscore = toppos;
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public int getDiscuzId() {
		return discuzId;
	}

	public void setDiscuzId(int discuzId) {
		this.discuzId = discuzId;
	}

	public String getDiscuzName() {
		return discuzName;
	}

	public void setDiscuzName(String discuzName) {
		this.discuzName = discuzName;
	}

	public String getDiscuzIcon() {
		return discuzIcon;
	}

	public void setDiscuzIcon(String discuzIcon) {
		this.discuzIcon = discuzIcon;
	}
	/**顶圈数据类型标签**/
	@Transient
	public static final int TYPE_LABEL=0;
	/**顶圈数据类型team**/
	@Transient
	public static final int TYPE_ITEM=1;
	
	
	
	public int getLastId() {
		return lastId;
	}

	public void setLastId(int lastId) {
		this.lastId = lastId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTotalUser() {
		return totalUser;
	}

	public void setTotalUser(int totalUser) {
		this.totalUser = totalUser;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getSdateline() {
		return sdateline;
	}

	public void setSdateline(long sdateline) {
		this.sdateline = sdateline;
	}

	public long getEdateline() {
		return edateline;
	}

	public void setEdateline(long edateline) {
		this.edateline = edateline;
	}

	/**
	 * One ranked row; adapter2Table fills it from a JSON object, and it has no table annotation of
	 * its own.
	 */
	public static class TableTopScore{
		private int roomid;
		private String roomname;
		private int uid;
		private String nickname;
		private int score;
		private int level;
		private String face;

		public String getFace() {
			return face;
		}

		public void setFace(String face) {
			this.face = face;
		}

		public int getRoomid() {
			return roomid;
		}

		public void setRoomid(int roomid) {
			this.roomid = roomid;
		}

		public String getRoomname() {
			return roomname;
		}

		public void setRoomname(String roomname) {
			this.roomname = roomname;
		}

		public int getUid() {
			return uid;
		}

		public void setUid(int uid) {
			this.uid = uid;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public int getScore() {
			return score;
		}

		public void setScore(int score) {
			this.score = score;
		}

		public int getLevel() {
			return level;
		}
		
		/**
		 * Only levels 2 to 5 have their own label; any other value, including 0, 1 or a negative
		 * number, gets 新手场. For example, level 4 returns 高级场 and level 7 returns 新手场.
		 */
		public String getLevelString(){
			
			if(level==2){
				return "初级场";
			}else if(level==3){
				return "中极场";
			}else if(level==4){
				return "高级场";
			}else if(level==5){
				return "超级场";
			}else{
				return "新手场";
			}
			
		}

		public void setLevel(int level) {
			this.level = level;
		}
	}
}
