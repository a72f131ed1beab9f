/*
 * One BMI record as a row of tb_bmi_record that also travels between screens as a Parcel. parse
 * builds records from the server's JSON array, tags each with the uid logged in at that moment and
 * leaves the local id at 0. writeToParcel and the Parcel constructor copy the same nine fields in
 * the same order.
 */
package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;

import com.zl.bulogame.ui.Global;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条BMI记录。本地按 currentUID 区分用户，ctime/utime 为毫秒。Parcelable 以便放进 Fragment 的参数。
 */
@Table(name = "tb_bmi_record")
public class BMIRecord implements Parcelable {

	public static final Parcelable.Creator<BMIRecord> CREATOR = new Parcelable.Creator<BMIRecord>() {

		@Override
		public BMIRecord createFromParcel(Parcel source) {
			return new BMIRecord(source);
		}

		@Override
		public BMIRecord[] newArray(int size) {
			return new BMIRecord[size];
		}
	};

	@Id
	private int id;

	@Property
	private int sid;// 服务器记录id

	@Property
	private float health;// BMI值，0表示没有值

	@Property
	private boolean sex;

	@Property
	private int height;// 厘米

	@Property
	private int weight;// 公斤

	@Property
	private long ctime;

	@Property
	private long utime;

	@Property
	private int currentUID;

	public BMIRecord() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so a new field must go in
	 * at the same place in both.
	 */
	private BMIRecord(Parcel in) {
		id = in.readInt();
		sid = in.readInt();
		health = in.readFloat();
		// sex travels as int 1 or 0; any other value reads as false.
		sex = in.readInt() == 1;
		height = in.readInt();
		weight = in.readInt();
		ctime = in.readLong();
		utime = in.readLong();
		currentUID = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(sid);
		dest.writeFloat(health);
		dest.writeInt(sex ? 1 : 0);
		dest.writeInt(height);
		dest.writeInt(weight);
		dest.writeLong(ctime);
		dest.writeLong(utime);
		dest.writeInt(currentUID);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getSid() {
		return sid;
	}

	public float getHealth() {
		return health;
	}

	public void setHealth(float health) {
		this.health = health;
	}

	public void setSex(boolean sex) {
		this.sex = sex;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public long getUtime() {
		return utime;
	}

	public void setUtime(long utime) {
		this.utime = utime;
	}

	public void setCurrentUID(int currentUID) {
		this.currentUID = currentUID;
	}

	/**
	 * 解析服务器的记录列表，记录归当前登录用户。
	 */
	public static List<BMIRecord> parse(JSONArray array) throws JSONException {
		List<BMIRecord> records = new ArrayList<BMIRecord>();
		// A null array gives an empty list rather than an error.
		if (array == null) {
			return records;
		}
		// Read once, so every record from one call gets the same uid.
		int uid = Global.get().getUid();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			BMIRecord record = new BMIRecord();
			// getInt and the other getters throw when a key is missing or has the wrong type, so
			// one bad element fails the whole call and no partial list is returned.
			record.sid = object.getInt("sid");
			record.sex = object.getBoolean("sex");
			record.height = object.getInt("height");
			record.weight = object.getInt("weight");
			// The server value is a double narrowed to float, so 22.857142857 becomes about
			// 22.857143.
			record.health = (float) object.getDouble("health");
			record.ctime = object.getLong("ctime");
			record.utime = object.getLong("utime");
			record.currentUID = uid;
			records.add(record);
		}
		return records;
	}
}
