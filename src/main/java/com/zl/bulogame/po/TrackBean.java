/*
 * Stores one track record in the SQLite table tb_track through afinal's annotations. Its fields
 * use underscore names, which are also the column names. The class has only getters and setters,
 * with no logic.
 */
package com.zl.bulogame.po;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * The table name is fixed here; renaming it would leave rows in the old table unread.
 */
@Table(name = "tb_track")
public class TrackBean {
	/**
	 * Primary key column for afinal's id-based lookups.
	 */
	@Id
	private int id;
	@Property
	private int discuz_id;
	@Property
	private String discuz_name;
	@Property
	private String discuz_icon;

	@Property
	private int type; //0普通记录 1视频记录
	@Property
	private String title;
	@Property
	private int extras;
	@Property
	private long dateline;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public int getDiscuz_id() {
		return discuz_id;
	}
	public void setDiscuz_id(int discuz_id) {
		this.discuz_id = discuz_id;
	}
	public String getDiscuz_name() {
		return discuz_name;
	}
	public void setDiscuz_name(String discuz_name) {
		this.discuz_name = discuz_name;
	}
	public String getDiscuz_icon() {
		return discuz_icon;
	}
	public void setDiscuz_icon(String discuz_icon) {
		this.discuz_icon = discuz_icon;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getExtras() {
		return extras;
	}
	public void setExtras(int extras) {
		this.extras = extras;
	}
	public long getDateline() {
		return dateline;
	}
	public void setDateline(long dateline) {
		this.dateline = dateline;
	}
	
}
