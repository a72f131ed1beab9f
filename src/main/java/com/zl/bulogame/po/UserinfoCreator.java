/*
 * Rebuilds Userinfo objects from a Parcel for Userinfo.CREATOR, and the Userinfo(Parcel)
 * constructor does the field reading.
 */
package com.zl.bulogame.po;

import android.os.Parcel;
import android.os.Parcelable;

class UserinfoCreator implements Parcelable.Creator{

	@Override
	public Userinfo[] newArray(int size) {
		return new Userinfo[size];
	}

	@Override
	public Userinfo createFromParcel(Parcel source) {
		return new Userinfo(source);
	}

}
