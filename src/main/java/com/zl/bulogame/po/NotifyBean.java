/*
 * One notification that is both a table row and a Parcelable. The private Parcel constructor and
 * writeToParcel move the same twelve fields in the same order, including the row id, so a copy
 * rebuilt through CREATOR matches the sender's object field by field. getJsonAppend parses the
 * stored append text on every call and turns any parse failure into null.
 */
package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条通知。type 1、8 来自用户 fuid；type 2 关联帖子，append 为 {"discuzid":..,"tid":..}；
 * count 为未读数。Parcelable 以便随广播传递。
 */
@Table(name = "tb_notify_bean")
public class NotifyBean implements Parcelable {

	/**
	 * Parcelable needs this public static CREATOR; Android calls it to rebuild single instances
	 * and arrays when unparcelling.
	 */
	public static final Parcelable.Creator<NotifyBean> CREATOR = new Parcelable.Creator<NotifyBean>() {

		@Override
		public NotifyBean createFromParcel(Parcel source) {
			return new NotifyBean(source);
		}

		@Override
		public NotifyBean[] newArray(int size) {
			return new NotifyBean[size];
		}
	};

	@Id
	private int id;

	@Property
	private int type;

	@Property
	private int msgid;

	@Property
	private int fuid;

	@Property
	private int gender;

	@Property
	private String nickname;

	@Property
	private String title;

	@Property
	private String face;

	@Property
	private String content;

	@Property
	private long dateline;

	@Property
	private String append;

	@Property
	private int count;

	/**
	 * Public no-argument constructor for the ORM and for callers; the Parcel constructor stays
	 * private, so only CREATOR uses it.
	 */
	public NotifyBean() {
	}

	/**
	 * Reads must follow writeToParcel exactly: five ints, four strings, a long, a string, then
	 * count. A new field must be added at the same spot in both methods.
	 */
	private NotifyBean(Parcel in) {
		id = in.readInt();
		type = in.readInt();
		msgid = in.readInt();
		fuid = in.readInt();
		gender = in.readInt();
		nickname = in.readString();
		title = in.readString();
		face = in.readString();
		content = in.readString();
		dateline = in.readLong();
		append = in.readString();
		count = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the private constructor's read order.
		dest.writeInt(id);
		dest.writeInt(type);
		dest.writeInt(msgid);
		dest.writeInt(fuid);
		dest.writeInt(gender);
		dest.writeString(nickname);
		dest.writeString(title);
		dest.writeString(face);
		dest.writeString(content);
		dest.writeLong(dateline);
		dest.writeString(append);
		dest.writeInt(count);
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMsgid() {
		return msgid;
	}

	public void setMsgid(int msgid) {
		this.msgid = msgid;
	}

	public int getFuid() {
		return fuid;
	}

	public void setFuid(int fuid) {
		this.fuid = fuid;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public void setAppend(String append) {
		this.append = append;
	}

	/**
	 * append 解析为 JSON 对象；为空或不是 JSON 对象时返回 null。
	 */
	public JSONObject getJsonAppend() {
		// Null or empty text returns before any JSON parsing.
		if (TextUtils.isEmpty(append)) {
			return null;
		}
		try {
			// Builds a fresh JSONObject on each call, so edits to the result do not change append.
			return new JSONObject(append);
		} catch (JSONException e) {
			return null;
		}
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
