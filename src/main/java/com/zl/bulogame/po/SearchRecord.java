/*
 * Holds one search keyword with a count, stored in tb_searchrecord and passed between components
 * as a Parcelable. The two-argument constructor stamps the record with the uid from Global, so
 * Global must be ready when it runs. Equality rests on keyWord alone.
 */
package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;

import com.zl.bulogame.ui.Global;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 帖子的搜索纪录
 * 
 *
 */
@Table(name="tb_searchrecord")
public class SearchRecord implements Parcelable {
	@Id
	private int id;
	@Property
	private String keyWord;
	@Property
	private int times;
	@Property
	private int currentUID;
	
	public int getCurrentUID() {
		return currentUID;
	}

	public void setCurrentUID(int currentUID) {
		this.currentUID = currentUID;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}
	
	public SearchRecord(){
	}
	
	/**
	 * currentUID takes whatever uid Global holds at construction, which ties the record to that
	 * user.
	 */
	public SearchRecord(String keyWord, int times){
		this.keyWord=keyWord;
		this.times=times;
		this.currentUID=Global.get().getUid();
	}

	public static final Parcelable.Creator CREATOR = new Creator() {
		@Override
		public SearchRecord[] newArray(int size) {
			return new SearchRecord[size];
		}
		@Override
		public SearchRecord createFromParcel(Parcel source) {
			return new SearchRecord(source);
		}
	};

	
	/**
	 * Reads back only keyWord and times, in the order writeToParcel wrote them, so id and
	 * currentUID stay 0 on the copy.
	 */
	public SearchRecord(Parcel source) {
			keyWord=source.readString();
			times=source.readInt();
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(keyWord);
		dest.writeInt(times);
	}

	/**
	 * Two records match when the other's keyWord is non-null and equal, whatever their times or
	 * ids; a record with a null keyWord matches nothing.
	 */
	public boolean equals(Object o) {
		if (o instanceof SearchRecord) {
			SearchRecord m = (SearchRecord) o;
			if (m.keyWord != null && m.keyWord.equals(this.keyWord)) {
				return true;
			}
		}
		return false;
	}
}
