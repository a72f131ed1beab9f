/*
 * Stores one photo both as an afinal row in tb_photo and as a Parcelable. writeToParcel writes id,
 * photoId, uid, url, width and height in that order, and CREATOR hands the parcel to the private
 * constructor, which reads them back in the same order. The selected flag is neither stored nor
 * parceled, so it is false again after a load or a parcel round trip.
 */
package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Property;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * 用户照片墙中的一张照片，按所属用户 uid 缓存；photoId 为服务器上的id。Parcelable 以便随 Userinfo 传递。
 */
@Table(name = "tb_photo")
public class Photo implements Parcelable {

	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {

		@Override
		public Photo createFromParcel(Parcel source) {
			return new Photo(source);
		}

		@Override
		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};

	@Id
	private int id;

	@Property
	private int photoId;

	@Property
	private int uid;

	@Property
	private String url;

	@Property
	private int width;

	@Property
	private int height;

	/** 照片墙编辑时是否选中 */
	@Transient
	private boolean selected;

	public Photo() {
	}

	/**
	 * Read order must match writeToParcel exactly; a new field has to be added at the same
	 * position in both methods.
	 */
	private Photo(Parcel in) {
		id = in.readInt();
		photoId = in.readInt();
		uid = in.readInt();
		url = in.readString();
		width = in.readInt();
		height = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(photoId);
		dest.writeInt(uid);
		dest.writeString(url);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so no content flags are reported.
		return 0;
	}

	public int getId() {
		return id;
	}

	public int getPhotoId() {
		return photoId;
	}

	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
