/*
 * Fetches one position off the main thread, saves it with an optional reverse-geocoded address,
 * and signals completion by broadcast. updateLocation runs lastKnownLocation and, when that finds
 * a fix, save. save writes the coordinates and timestamp before it calls the geocoder, so a
 * geocoding failure still leaves fresh coordinates.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Takes the freshest last known location of the enabled providers and stores it in the prefs
 * "latitude" and "longitude" (as strings), "key_last_location_time", and, when the geocoder
 * finds it, "key_location_province", "key_location_city" and "key_location_address". Then it
 * broadcasts com.zl.bulogame.action.LOCATION_COMPLETE, also when no location was known (the
 * prefs then keep their old values).
 */
public class LocationManager {

	public static final String ACTION_LOCATION_COMPLETE = "com.zl.bulogame.action.LOCATION_COMPLETE";
	private static final String TAG = "LocationManager";

	private final Context context;

	public LocationManager(Context context) {
		// The application context is kept so the pooled task does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	/** Locates on the thread pool. */
	public void updateLocation() {
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				Location location = lastKnownLocation();
				if (location != null) {
					save(location);
				} else {
					Logger.log(TAG, "没有可用的定位");
				}
				Intent intent = new Intent(ACTION_LOCATION_COMPLETE);
				// Setting the package limits the completion broadcast to this app's own receivers.
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
		});
	}

	private Location lastKnownLocation() {
		android.location.LocationManager manager = (android.location.LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		try {
			// Only enabled providers are queried; with none enabled, or none holding a fix, null
			// is returned.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// The newest timestamp wins regardless of accuracy: a fix at time 2000 replaces
				// one at 1500.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// A missing permission stops the scan, but any fix found before the exception is still
			// returned.
			Logger.log(TAG, "没有定位权限");
		}
		return best;
	}

	private void save(Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		Prefs.putString("latitude", String.valueOf(lat));
		Prefs.putString("longitude", String.valueOf(lng));
		// Records when the fix was stored, not the fix's own time.
		Prefs.putLong("key_last_location_time", System.currentTimeMillis());
		Logger.log(TAG, "定位 " + lat + "," + lng);
		if (!Geocoder.isPresent()) {
			return;
		}
		try {
			List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(lat, lng, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				Prefs.putString("key_location_province", textOf(address.getAdminArea()));
				Prefs.putString("key_location_city", textOf(address.getLocality()));
				Prefs.putString("key_location_address",
						address.getMaxAddressLineIndex() >= 0 ? textOf(address.getAddressLine(0)) : "");
			}
		} catch (IOException | IllegalArgumentException e) {
			Logger.log(TAG, "地址解析失败 " + e);
		}
	}

	/**
	 * Turns null geocoder fields into empty strings so Prefs never receives null.
	 */
	private static String textOf(String s) {
		return s == null ? "" : s;
	}
}
