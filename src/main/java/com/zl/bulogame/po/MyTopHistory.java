/*
 * Holds one entry of the user's 上分 history. Fields prefixed top describe the 上分人 entry, fields
 * prefixed my hold the current user's score, place and prize, and the rest carry forum, room,
 * level and time-range data. It is a plain mutable bean with getters and setters only; no method
 * checks, converts or relates its values, so each getter returns whatever was last set, or the
 * default when nothing was.
 */
package com.zl.bulogame.po;

/**
 * 我的上分历史
 *
 */
public class MyTopHistory {
	
	/**
	 * Plain ints 0 and 1; no code here compares them with viewType or limits viewType to these two
	 * values.
	 */
	public static final int TYPE_LABEL = 0;//类型 -标签 
	public static final int TYPE_ITEM = 1;//类型- 子类
	
	/**
	 * A free-form String kept apart from the long sdateline and edateline; no setter keeps the two
	 * in step.
	 */
	private String date;
	
	private int topUid;//上分人id
	private String topNickname;//上分人昵称
	private String topFace;//上分人头像
	private int topScore;//上分人分数
	private int topPlaces;//上分人排名
	private int myscore;//我的分数
	private int myplaces;//我的排名
	private String myprize;//我的奖品
	
	private int hid;
	private String name;
	
	private int viewType;//视图类型
	private int discuzId;
	private String discuzName;
	private String discuzIcon;
    
    /**
     * Only stored and returned; this class does no paging or ordering with it.
     */
    private int lastId;
    
    private long sdateline; // 开始时间
	private long edateline; // 结束时间

    private int roomid;//房间
    private String roomname;//房间名称
	
	private int level;//级别

	public int getTopUid() {
		return topUid;
	}

	public void setTopUid(int topUid) {
		this.topUid = topUid;
	}

	public String getTopNickname() {
		return topNickname;
	}

	public void setTopNickname(String topNickname) {
		this.topNickname = topNickname;
	}

	public String getTopFace() {
		return topFace;
	}

	public void setTopFace(String topFace) {
		this.topFace = topFace;
	}

	public int getTopScore() {
		return topScore;
	}

	public void setTopScore(int topScore) {
		this.topScore = topScore;
	}

	public int getTopPlaces() {
		return topPlaces;
	}

	public void setTopPlaces(int topPlaces) {
		this.topPlaces = topPlaces;
	}

	public int getMyscore() {
		return myscore;
	}

	public void setMyscore(int myscore) {
		this.myscore = myscore;
	}

	public int getMyplaces() {
		return myplaces;
	}

	public void setMyplaces(int myplaces) {
		this.myplaces = myplaces;
	}

	public String getMyprize() {
		return myprize;
	}

	public void setMyprize(String myprize) {
		this.myprize = myprize;
	}

	public int getHid() {
		return hid;
	}

	public void setHid(int hid) {
		this.hid = hid;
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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	
}
