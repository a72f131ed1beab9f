/*
 * Static helpers for the app: device and package identity, input-method control, validation, image
 * decoding and recompression, time and number formatting, storage paths, zip extraction and
 * drawing text into bitmaps. Several identity getters feed buildSignatureString and getUuid, which
 * join their values into one string. The image routines share one flow: read only the bounds, pick
 * an inSampleSize with a calcSampleSize helper, decode for real, then write a JPEG and recycle the
 * bitmap. The only shared mutable state is the static SimpleDateFormat fields, which are not
 * thread-safe. Callers should use them from one thread at a time.
 */
package com.zl.bulogame.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zl.bulogame.task.SingleExecutor;
import com.zl.bulogame.ui.FileModifiedComparator;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.Login;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppUtil {

	/**
	 * Log tag passed to Logger.debug by the methods below.
	 */
	final static String tag = AppUtil.class.getSimpleName();

	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	private static SimpleDateFormat dayFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.getDefault());

	/**
	 * Used by formatChineseDate. SimpleDateFormat keeps internal state while formatting, so
	 * concurrent calls on this shared instance can garble output.
	 */
	private static SimpleDateFormat chineseDateFormat = new SimpleDateFormat(
			"yyyy年MM月dd日", Locale.getDefault());

	public static boolean isNetworkAvailable(Context context) {
		  ConnectivityManager manager = (ConnectivityManager) context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        
				 // With no ConnectivityManager, the device is reported as offline rather than
				 // throwing.
				 if (manager == null) {
					 return false;
				 }
				 
				// Requires an active network that is both available and connected. Having a
				// network only registered is not enough.
				return 	(manager != null 
						&& manager.getActiveNetworkInfo() != null
						&& manager.getActiveNetworkInfo().isAvailable() 
						&& manager.getActiveNetworkInfo().isConnected());
	}

	public static String getDeviceId2(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		return deviceId;
	}
	
	/**
	 * Delegates to TokenUtil with the fixed argument 5. This value feeds both buildSignatureString
	 * and getUuid.
	 */
	public static  String getDeviceToken(Context context){
		String token =TokenUtil.getToken(5,context);
		return token;
	}

	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = info.versionName;
			// A missing or empty versionName is normalised to "", so callers and the signature
			// string never see null here.
			if (versionName==null||versionName.length()<=0) {
				versionName= "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails; the exception is only logged.
		int versioncode = 0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versioncode = info.versionCode;
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versioncode;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOsRelease() {
		return Build.VERSION.RELEASE;
	}

	public static String getAndroidId(Context context) {
		return Secure.getString(context.getContentResolver(),
				Secure.ANDROID_ID);
	}

	/**
	 * 隐藏软件盘
	 */
	
	public static void hideSoftInput(Activity context) {
		// The window token comes from whichever view currently has focus. With no focused view
		// there is no token and the keyboard is left alone.
		if (context != null) {
			View view = context.getCurrentFocus();
			IBinder iBinder = null;
			if (view != null) {
				iBinder = view.getWindowToken();
			}
			InputMethodManager imm = null;
			imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (iBinder != null) {
				imm.hideSoftInputFromWindow(iBinder,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static void showSoftInput2(Activity context) {

		View view = null;
		IBinder iBinder = null;
		if (context != null) {
			view = context.getCurrentFocus();
			if (view != null) {
				iBinder = view.getWindowToken();
			}

		}
		InputMethodManager imm = null;
		// Only when a focused view with a window token exists is the input manager fetched and
		// asked to show the keyboard for that view.
		if (iBinder != null) {
			imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	public static boolean isValidEmail(String email) {
		// Allows surrounding whitespace, dotted or hyphenated local-part segments after a leading
		// word, and a domain ending in a letters-only top-level label.
		String regex = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
		Pattern p = Pattern.compile(regex);
		Matcher matcher = p.matcher(email);
		return matcher.matches();
	}
	
	public static boolean isValidPhone(String phoneno) {
		// Null or empty input is rejected before the regex runs.
		if (TextUtils.isEmpty(phoneno))
			return false;
		// Accepts exactly 11 digits: prefixes 13x; 15x except 154; 180 or 185 to 189; each
		// followed by 8 more digits.
		return phoneno
				.matches("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
	}

	// /////////////////////////////////////////////////////////////////////////
	// Image Methods
	// 注意，返回的Bitmap可能为null，使用前必须判断
	public static Bitmap loadScaledBitmap(String imagePath, int maxWidth) {
		Bitmap bitmap = null;
		File f = new File(imagePath);
		// Returns null for a missing file. The decode below can also return null for an unreadable
		// image.
		if (!f.exists()) {
			return bitmap;
		}
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight, without allocating pixels, so the
		// sample size can be chosen before the real decode.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, o);
		// Decode with inSampleSize
		o.inSampleSize = calcSampleSizeForLimit(o.outWidth, maxWidth);
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		o.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(imagePath, o);

		return bitmap;
	}

	// 简单粗放地计算SampleSize--缩放倍率
	public static int calcSampleSizeCoarse(int imageWidth, int imageHeight,
			int maxWidth, int maxHeight) {
		// Doubles sampleSize while a side exceeds its limit by at least 200 pixels. Each pass
		// divides the already-reduced size by the new cumulative factor. Example with 3000x2000
		// and limit 1024: width 3000→1500 (factor 2), then 1500→375 (factor 4); the height loop
		// sees 250 and stops, so the result is 4.
		int sampleSize = 1;
		int limitGap = 200;
		int calcWidth = imageWidth;
		int calcHeight = imageHeight;
		while (calcWidth > maxWidth && calcWidth >= maxWidth + limitGap) {
			sampleSize = sampleSize * 2;
			calcWidth = calcWidth / sampleSize;
			calcHeight = calcHeight / sampleSize;
		}
		while (calcHeight > maxHeight && calcHeight >= maxHeight + limitGap) {
			sampleSize = sampleSize * 2;
			calcWidth = calcWidth / sampleSize;
			calcHeight = calcHeight / sampleSize;
		}
		return sampleSize;
	}

	// 简单精细地计算SampleSize--缩放倍率
	public static int calcSampleSizeFine(int imageWidth, int imageHeight,
			int maxWidth, int maxHeight) {
		int sampleSize = 1;
		// Same loop as calcSampleSizeCoarse with a 50-pixel tolerance. Images only slightly over
		// the limit are therefore still reduced.
		int limitGap = 50;
		int calcWidth = imageWidth;
		int calcHeight = imageHeight;
		while (calcWidth > maxWidth && calcWidth >= maxWidth + limitGap) {
			sampleSize = sampleSize * 2;
			calcWidth = calcWidth / sampleSize;
			calcHeight = calcHeight / sampleSize;
		}
		while (calcHeight > maxHeight && calcHeight >= maxHeight + limitGap) {
			sampleSize = sampleSize * 2;
			calcWidth = calcWidth / sampleSize;
			calcHeight = calcHeight / sampleSize;
		}
		return sampleSize;
	}

	// 计算SampleSize--缩放倍率
	public static int calcSampleSizeForLimit(int imageWidth, int maxWidth) {
		int sampleSize = 1;
		// Each pass doubles sampleSize and divides the width by it. For example, 2000 against 500
		// goes 1000 (factor 2), then 250 (factor 4), giving 4.
		while (imageWidth > maxWidth) {
			sampleSize = sampleSize * 2;
			imageWidth = imageWidth / sampleSize;
		}
		return sampleSize;
	}

	// 将Uri指定的图片文件压缩为指定的大小，并保存到saveTo指定的路径
	public static String saveCompressedImageToPath(Context context,
			String saveTo, Uri uri) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// A content Uri stream cannot be rewound after the bounds pass, so it is closed here
			// and a fresh stream is opened for the real decode.
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			int width = o.outWidth;
			int height = o.outHeight;
			// RGB_565 halves memory against ARGB_8888 and drops alpha, which the JPEG output
			// cannot keep anyway.
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			o.inPurgeable = true;
			o.inInputShareable = true;
			o.inJustDecodeBounds = false;
			o.inSampleSize = calcSampleSizeCoarse(width, height, 1024, 1024);
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o);
			in.close();
			// Returns null for an undecodable image, so a non-null result means a JPEG at quality
			// 80 was written to saveTo.
			if (bitmap == null) {
				return null;
			}
			try {
				FileOutputStream fout = new FileOutputStream(saveTo);
				if (fout != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
					fout.flush();
					fout.close();
				}
			} finally {
				// The finally block recycles the bitmap even if writing fails, so its pixel memory
				// is released promptly.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return saveTo;
	}

	// 将Uri指定的图片文件压缩为指定的大小，并保存到saveTo指定的路径
	public static void saveCompressedImageToFile(Context context, File saveTo,
			Uri uri) {
		// Unlike the String variant, this keeps ARGB_8888, bounds the image near 720 pixels and
		// reports nothing to the caller. Every exception is printed and swallowed.
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			int width = o.outWidth;
			int height = o.outHeight;
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			o.inPurgeable = true;
			o.inInputShareable = true;
			o.inJustDecodeBounds = false;
			o.inSampleSize = calcSampleSizeCoarse(width, height, 720, 720);
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o);
			in.close();
			try {
				FileOutputStream fout = new FileOutputStream(saveTo);
				if (fout != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
					fout.flush();
					fout.close();
				}
			} finally {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveBitmapToUri(Context context, Uri saveTo,
			Bitmap bitmap) {
		try {
			// Writes to the Uri's path as a plain file, so it works only for file-style Uris. It
			// writes JPEG at full quality 100, and failures are swallowed.
			FileOutputStream fout = new FileOutputStream(saveTo.getPath());
			if (fout != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				fout.flush();
				fout.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 将Uri指定的图片文件压缩为指定的大小，并保存到saveTo指定的路径
	public static String compressImageFile(Context context, String uri,
			String saveTo) {

		// Here uri is a filesystem path and is decoded directly with decodeFile, so no stream has
		// to be reopened between the two passes.
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(uri, o);
			int width = o.outWidth;
			int height = o.outHeight;
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			o.inPurgeable = true;
			o.inInputShareable = true;
			o.inJustDecodeBounds = false;
			o.inSampleSize = calcSampleSizeCoarse(width, height, 1024, 1024);
			Bitmap bitmap = BitmapFactory.decodeFile(uri, o);
			try {
				FileOutputStream fout = new FileOutputStream(saveTo);
				if (fout != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
					fout.flush();
					fout.close();
				}
			} finally {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return saveTo;
	}

	/**
	 * Overwrites the source file with its own recompressed JPEG. The path is returned on success
	 * and null on failure.
	 */
	public static String compressImageInPlace(Context context, String uri) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(uri, o);
			int width = o.outWidth;
			int height = o.outHeight;
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			o.inPurgeable = true;
			o.inInputShareable = true;
			o.inJustDecodeBounds = false;
			o.inSampleSize = calcSampleSizeCoarse(width, height, 1024, 1024);
			Bitmap bitmap = BitmapFactory.decodeFile(uri, o);
			// This null check comes before the output stream is opened. An undecodable file is
			// therefore left untouched rather than truncated.
			if (bitmap == null) {
				return null;
			}
			try {
				FileOutputStream fout = new FileOutputStream(uri);
				if (fout != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
					fout.flush();
					fout.close();
				}
			} finally {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return uri;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Datetime Methods
	public static String formatChineseDate(long unixTimeStamp) {
		// The timestamp is in seconds; multiplying by 1000 gives the milliseconds Date expects.
		Date date = new Date(unixTimeStamp * 1000);
		return chineseDateFormat.format(date);
	}

	/**
	 * Picks a label by comparing calendar fields with now. With showTime set, it gives the full
	 * yyyy/MM/dd HH:mm. A different year gives yy/MM/dd. A different month or day is tested for
	 * yesterday or the day before. The same day gives 今天 plus the time.
	 */
	public static String formatRelativeTime(Context context,
			long unixTimestamp, boolean showTime) {
		Date date = new Date(unixTimestamp * 1000);
		Date now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		Calendar nowC = Calendar.getInstance();

		String dateTime = "";
		if (showTime) {
			return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
		} else {
			if (calendar.get(Calendar.YEAR) != nowC.get(Calendar.YEAR)) {
				dateTime = new SimpleDateFormat("yy/MM/dd").format(date);
			} else if (calendar.get(Calendar.MONTH) != nowC.get(Calendar.MONTH)) {

				// Date.getDay is the weekday, 0 for Sunday through 6 for Saturday. For example, a
				// date on Monday (1) seen on Tuesday (2) within seven days is labelled 昨天 HH:mm.
				if (date.getDay() + 1 == now.getDay()
						&& (now.getTime() - date.getTime()) < (7 * 24 * 60 * 60 * 1000)) {
					dateTime = "昨天 "
							+ new SimpleDateFormat("HH:mm").format(date);
				} else if (date.getDay() + 2 == now.getDay()
						&& (now.getTime() - date.getTime()) < (7 * 24 * 60 * 60 * 1000)) {
					dateTime = "前天 "
							+ new SimpleDateFormat("HH:mm").format(date);
				} else {
					dateTime = new SimpleDateFormat("MM/dd HH:mm")
							.format(date);
				}
			} else if (calendar.get(Calendar.DAY_OF_MONTH) != nowC
					.get(Calendar.DAY_OF_MONTH)) {
				if (date.getDay() + 1 == now.getDay()
						&& (now.getTime() - date.getTime()) < (7 * 24 * 60 * 60 * 1000)) {
					dateTime = "昨天 "
							+ new SimpleDateFormat("HH:mm").format(date);
				} else if (date.getDay() + 2 == now.getDay()
						&& (now.getTime() - date.getTime()) < (7 * 24 * 60 * 60 * 1000)) {
					dateTime = "前天 "
							+ new SimpleDateFormat("HH:mm").format(date);
				} else {
					dateTime = new SimpleDateFormat("MM/dd HH:mm")
							.format(date);
				}
			} else {
				// Same calendar day as now, so only the time of day is shown after 今天.
				if ((now.getTime() - date.getTime()) < 7 * 24 * 60 * 60 * 1000)
					dateTime = "今天 "
							+ new SimpleDateFormat("HH:mm").format(date);
				else {
					dateTime = new SimpleDateFormat("MM/dd HH:mm")
							.format(date);
				}
			}
		}
		return dateTime;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Dimension Methods
	public static int dipToPx(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive results to the nearest pixel. For example,
		// 3dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dipValue * scale + 0.5f);
	}

	public static int spToPx(Context context, float spValue) {
		// Uses scaledDensity, so the result follows the user's font-size setting as well as screen
		// density.
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * scale + 0.5f);
	}

	// ////////////////////////////////////////////////////////////////////////
	// List Methods
	public static void mergeSortedLists(List s, List t,
			Comparator comparator, boolean desc) {

		// Merges t into s in place. The TreeSet sorts by the comparator, or natural order without
		// one. Elements that compare equal are kept only once, so duplicates collapse.
		if (s == null || t == null) {
			return;
		}

		TreeSet set = null;
		if (comparator != null)
			set = new TreeSet(comparator);
		else
			set = new TreeSet();

		for (Object a : s) {
			set.add(a);
		}

		for (Object b : t) {
			set.add(b);
		}

		// s is refilled in ascending set order. With desc set, it is then reversed to descending.
		s.clear();
		s.addAll(set);
		set.clear();
		set = null;

		if (desc)
			Collections.reverse(s);
	}

	/**
	 * Always merges in ascending order. Duplicates are dropped as in mergeSortedLists.
	 */
	public static void mergeLists(List s, List t, Comparator comparator) {

		mergeSortedLists(s, t, comparator, false);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Common Methods
	public static long toLong(Object l, long defaultValue) {
		// A Long is returned as-is. Anything else is parsed from its toString through TypeParser.
		// A null result or any exception leaves defaultValue.
		long lRet = defaultValue;

		try {
			if (l == null)
				return defaultValue;

			if (l instanceof Long) {
				lRet = (Long) l;
			} else {
				Long lObj = (Long) TypeParser.parse(l.toString(), Long.class);
				if (lObj != null)
					lRet = lObj;
			}
		} catch (Exception e) {
		}

		return lRet;
	}

	/**
	 * Mirrors toLong for int values. For example, "42" parses to 42, while "abc" or null returns
	 * defaultValue.
	 */
	public static int toInt(Object i, int defaultValue) {
		int iRet = defaultValue;
		try {
			if (i == null)
				return defaultValue;

			if (i instanceof Integer) {
				iRet = (Integer) i;
			} else {
				Integer iObj = (Integer) TypeParser.parse(i.toString(),
						Integer.class);
				if (iObj != null)
					iRet = iObj;
			}
		} catch (Exception e) {
		}

		return iRet;
	}

	public static String toSafeString(Object obj) {
		// Null becomes "" so callers can concatenate or compare without a null check.
		if (obj == null) {
			return "";
		}

		if (obj instanceof String) {
			return (String) obj;
		}
		return obj.toString();
	}

	// DIR / PATH METHODS
	public static boolean mkdirsIfAbsent(String path) {
		// Returns true when the path already exists, without checking that it is a directory.
		// Otherwise it returns the result of mkdirs.
		File dir = new File(path);
		boolean bSuccess = true;
		if (!dir.exists()) {
			bSuccess = dir.mkdirs();
		}
		return bSuccess;
	}

	/**
	 * Prefers a HealthNut/<folder> directory on mounted external storage; an empty or null folder
	 * returns the external root itself. Otherwise it uses the app's private getDir directory. If
	 * creation fails, it still returns a path string under /data/data/<package>, which may not
	 * exist.
	 */
	public static String getStorageDir(Context context, String folder) {
		String storeDir = null;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			if (folder == null || "".equals(folder)) {
				return Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			}

			storeDir = Environment.getExternalStorageDirectory()
					.getAbsoluteFile() + "/HealthNut/" + folder;

			if (AppUtil.mkdirsIfAbsent(storeDir)) {
				return storeDir;
			}

		} else {

			// Mode 0 is Context.MODE_PRIVATE, so the directory belongs to this app only.
			File dir = context.getDir(folder, 0);

			if (dir != null && AppUtil.mkdirsIfAbsent(dir.getAbsolutePath())) {
				return dir.getAbsolutePath();
			}

		}

		storeDir = "/data/data/" + context.getPackageName() + "/" + folder
				+ "/";

		File file = new File(storeDir);
		return file.getAbsolutePath();
	}

	public static double calcDistance(double myLa, double myLn, double otherLa,
			double otherLn) {
		// Haversine great-circle distance in kilometres. 0.01745329252 is π/180, converting the
		// degree inputs to radians.
		double AVERAGE_RADIUS_OF_EARTH_KM = 6371.004;

		myLa = myLa * 0.01745329252;
		myLn = myLn * 0.01745329252;
		otherLa = otherLa * 0.01745329252;
		otherLn = otherLn * 0.01745329252;

		// Haversine formula

		double dLa = otherLa - myLa;
		double dLo = otherLn - myLn;

		double a = Math.pow(Math.sin(dLa / 2), 2)
				+ Math.cos(myLa) * Math.cos(otherLa) * Math.pow(Math.sin(dLo / 2), 2);
		double c = 2 * Math.asin(Math.sqrt(a));

		double distance = AVERAGE_RADIUS_OF_EARTH_KM * c;
		// Rounds the distance to 15 decimal places by scaling, flooring after adding 0.5, and
		// scaling back.
		distance = Math.floor(distance * 1000000000000000l + 0.5);
		distance = distance / 1000000000000000l;
		Logger.debug(tag, "距离 " + distance);
		return distance;
	}

	/**
	 * Queues an AsyncExecuteTask on the SingleExecutor singleton and returns at once without
	 * waiting for it.
	 */
	public static void executeAsync(final Context context,final String source, final String format) {
		
			SingleExecutor.getInstance().execute(new AsyncExecuteTask(context, source, format));
		
	}

	/**
	 * Joins name, timestamp, method and the device and package identifiers with "|" separators.
	 * The ternary binds to the whole last operand, so with no user info a bare 0 is appended with
	 * no trailing separator, while a logged-in user's uid is followed by "|".
	 */
	public static String buildSignatureString(Context context, String name,
		String method, long timstamp) {
		
		StringBuilder builder=new StringBuilder();
		
		builder.append(name+"|")
		.append(timstamp+"|")
		.append(method+"|")
		.append(getDeviceId2(context)+"|")
		.append(AppUtil.getDeviceToken(context)+"|")
		.append(AppUtil.getManufacturer()+"|")
		.append(AppUtil.getModel()+"|")
		.append(AppUtil.getOsRelease()+"|")
		.append(AppUtil.getAndroidId(context)+"|")
		.append(AppUtil.getVersionName(context)+"|")
		.append(AppUtil.getPackageName(context)+"|")
		.append(	Global.get().getUserinfo()==null?0:Global.get().getUserinfo().getUid()+"|");
		
		
		return builder.toString();
	}
	
	public static boolean shouldShowImproveProfile(int status) {
		// Statuses 0 and 2 always qualify. Status 1 qualifies only when the Global flag
		// isImproveProfile is set.
		return status == 0 || status ==2
				|| (status == 1 && Global.get().isImproveProfile());
	}
	
	public static Intent createLoginIntent(Context context){
		return new Intent(context , Login.class);
	}
	
	
	public static boolean isValidStatus(int status) {
		return status == 0 || status ==2
				|| (status == 1 );
	}
	
	/**
	 * Returns true when the reader is null or closed cleanly. If close throws, it returns false
	 * after logging, so the exception never reaches the caller.
	 */
	public static boolean closeQuietly(Reader reader) {
		  if (null != reader) {
			    try {
			    	reader.close();
			    	return true;
			    } catch (IOException e) {
			    	Logger.log(e);
			    	return false;
			    }
			}
		  
		  return true;
		}
	
	
	public static boolean closeQuietly(Writer writer) {
		  if (null != writer) {
			    try {
			    	writer.close();
			    	return true;
			    } catch (IOException e) {
			    	Logger.log(e);
			    	return false;
			    }
			}
		  return true;
		}
	/**
	 * 获取目录大小
	 */
	public static long getDirSize(String path) {
		long dirSize = 0;
		File dir = new File(path);
		// Adds the length of each direct entry only. Subdirectories are not walked, and a
		// directory entry contributes whatever File.length reports for it.
		if (dir.isDirectory()) {
			File[] fileList = dir.listFiles();
			for (File file : fileList) {
				dirSize += file.length();
			}
		}
		return dirSize;
	}
	
	
	
	public static void trimOldFiles(String path,String skipFile){
		
		// Files are ordered by FileModifiedComparator. Entries that compare equal collapse to one
		// in the TreeSet and are not visited.
		TreeSet<File> sortedFiles = new TreeSet<File>(new FileModifiedComparator());
		
		
		
		File comment = new File(path);
		if (comment.isDirectory()) {
			File[] fileList = comment.listFiles();
			for (File file : fileList) {
				sortedFiles.add(file);
			}
		}
		
		// Visits at most the first ten files in comparator order. The one named skipFile is kept
		// but still counts toward the ten.
		int i=1;
		for (File file : sortedFiles) {
			if (i>10) {
				break;
			}
			if (!file.getName().equals(skipFile)) {
				file.delete();
				Logger.debug(tag,"删除文件"+file.getName());
			}
			i++;
		}
		

	}
	

	
	
	

	/**
	 * 根据身高体重获取BMI指标
	 */
	public static float computeRatio(float height, float weight) {
		// BMI is weight divided by height squared. Height 1.75 and weight 70 give 22.857…, which
		// formats to "22.9" and parses back to 22.9.
		float ratio = weight / height / height;
		
		// Locale.US forces a '.' decimal separator, so Float.valueOf can parse the formatted text
		// whatever the device locale is.
		DecimalFormat decimalFormat = new DecimalFormat(".0", new DecimalFormatSymbols(Locale.US));
		String p = decimalFormat.format(ratio);
		ratio = Float.valueOf(p);
		return ratio;
	}
	
	
	public static void unzipFile(String zipPath) throws IOException {

		File zipFile = new File(zipPath);
		if (zipFile.exists()) {
			// Extracts into a sibling folder named after the zip without its extension. For
			// example, /x/a.zip unpacks into /x/a.
			String parent = zipFile.getParent();
			File outFolder = null;
			if (parent != null) {
				outFolder = new File(parent, zipFile.getName().substring(0,
						zipFile.getName().lastIndexOf(".")));
				outFolder.mkdirs();
			}

			ZipFile zip = new ZipFile(zipFile);
			BufferedInputStream bis;
			try {
				Enumeration<?> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					File outFile = new File(outFolder, entry.getName());
					// Each entry's canonical path must stay under the target folder. Entries such
					// as ../evil that resolve outside it abort the whole extraction with an
					// IOException.
					String folderPath = outFolder.getCanonicalPath() + File.separator;
					if (!outFile.getCanonicalPath().startsWith(folderPath)) {
						throw new IOException("Zip entry is outside of the target folder: "
								+ entry.getName());
					}
					if (entry.isDirectory()) {
						outFile.mkdirs();
						continue;
					}
					// Parent directories are created first, because entries may appear before
					// their directory entries or without them.
					outFile.getParentFile().mkdirs();
					bis = new BufferedInputStream(zip.getInputStream(entry));

					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(outFile), 1024);
					byte[] buffer = new byte[1024];
					int c;

					// Both streams are closed in finally, even if a read or write fails midway;
					// the zip itself is closed in the outer finally.
					try {
						while ((c = bis.read(buffer)) != -1) {
							bos.write(buffer, 0, c);
						}
					} finally {
						bis.close();
						bos.close();
					}
				}
			} finally {
				zip.close();
			}

		}

	}



	
	 /**
	  * Returns {width, height} scaled so the width equals atLeastWidth. A narrower image is
	  * doubled until it is wide enough, then reduced. For example, 300x200 with 720 goes to
	  * 600x400, then 1200x800, giving 720x480. A zero dimension returns {0, 0}.
	  */
	 public static int[] calcScaledSize(int realWidth,int realHeight,int atLeastWidth){
		 Logger.debug(tag, "原始宽"+realWidth);
		 Logger.debug(tag, "原始高"+realHeight);
		 int[] size=new int[2];
		 if (realWidth!=0 && realHeight!=0) {
			if(realWidth >=atLeastWidth){
				   double resultHeight= realHeight / (Double.valueOf(realWidth)/Double.valueOf(atLeastWidth));
				   size[0]=atLeastWidth;
				   size[1]=(int) resultHeight;
			   }else{
				   Logger.debug(tag, "放大两倍处理");
				   size= calcScaledSize(realWidth*2, realHeight*2, atLeastWidth);
				  
			   }
		}
		 
		
		 return size;
	 }
	 
	 
	
	 /**
	  * 获取UUID
	  */
	 public static String getUuid(Context context){
		 // Concatenates IMEI, device token, Android ID and a fixed root string. The result is
		 // hashed by HashUtil, so the same device inputs always give the same identifier.
		 String androidId = Secure.getString(
					context.getContentResolver(),
					Secure.ANDROID_ID);
			
			String deviceToken= AppUtil.getDeviceToken(context);
			
			String imei=AppUtil.getDeviceId2(context);
			
			StringBuilder builder = new StringBuilder();
			String root = "http://host.example";
			builder.append(imei)
					.append(deviceToken).append(androidId).append(root);
			
			String uuid=builder.toString();
			Logger.debug(tag, "uuid:"+uuid);
	
			return HashUtil.hash(uuid);
	 }
	 
	 /**
	  * Measures a view that is not attached yet, so getMeasuredWidth and getMeasuredHeight become
	  * usable. Without layout params, it assumes FILL_PARENT width and WRAP_CONTENT height.
	  */
	 public static void measureView(View v) {
		    ViewGroup.LayoutParams p = v.getLayoutParams();
		    if (p == null) {
		        p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		                ViewGroup.LayoutParams.WRAP_CONTENT);
		    }

		    int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
		            0, p.width);
		    int lpHeight = p.height;
		    int childHeightSpec;
		    // A positive fixed height is measured exactly. WRAP_CONTENT or MATCH_PARENT heights
		    // are measured unconstrained, so the view reports its natural height.
		    if (lpHeight > 0) {
		        childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		    } else {
		        childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		    }
		    v.measure(childWidthSpec, childHeightSpec);
		}
	 public static  String base64Encode( String input) {  
	        
	        // Uses the platform default charset. Base64.DEFAULT wraps the output with line breaks,
	        // so long results contain newlines.
	        byte[] bt  = Base64.encode( input.getBytes() , Base64.DEFAULT);
	        String s = new String( bt );
	        return s;
	    }
	    
	    public static String base64Decode( String input) {
	        
	        // The decoded bytes are turned into a String with the platform default charset,
	        // matching base64Encode.
	        byte[] bt = Base64.decode( input , Base64.DEFAULT);
	        String s = new String( bt );
	        return s;
	    }
	    
	    public static boolean isTopActivity(Class cls,Context context){
	    	
	    	ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	        // Only the single most recent task is requested, so only the top activity of the
	        // foreground task is compared.
	        List<ActivityManager.RunningTaskInfo> recentActivityTasks = activityManager.getRunningTasks(1);

	        return recentActivityTasks.size() > 0 && cls.getName().equals(recentActivityTasks.get(0).topActivity.getClassName());
	    }
	    
	    public  static boolean isAppInForeground(android.content.Context context) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			String packageName = context.getPackageName();
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (processes != null) {
				for (ActivityManager.RunningAppProcessInfo p : processes) {
					// The process whose name equals the package name is taken as the app's main
					// process. It counts only at IMPORTANCE_FOREGROUND.
					if (p.processName.equals(packageName) && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						return true;
					}
				}
			}
			return false;
		}
	    
	    public static Bitmap createTextBitmap(Context context,String text,int dpHeight,int spTextSize,int color,float roundRate) {

			int sizeHeight = dipToPx(context,(float) dpHeight);

	        int textSizePx = spToPx(context,spTextSize);

	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);


	        paint.setTextSize(textSizePx);
	        paint.setTypeface(Typeface.DEFAULT_BOLD);
	        paint.setColor(Color.WHITE);
	        // The bitmap is one "哈" glyph wider than the text. Half of that glyph's width becomes
	        // padding on each side.
	        int textWidth = (int) paint.measureText(text+"哈");


			int halfTextWidth = (int) paint.measureText("哈");
	        // get accurate text height
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			// The text height runs from ascent to descent. Adding (sizeHeight - sizeForText) / 2
			// to the baseline centres the glyphs vertically in the bitmap.
			float sizeForText = fontMetrics.descent - fontMetrics.ascent;
			float baseLine = fontMetrics.leading - fontMetrics.ascent; // ascent() is negative


	        Bitmap b = Bitmap.createBitmap(textWidth, sizeHeight, Bitmap.Config.ARGB_8888);
	        Canvas c = new Canvas(b);



			RectF rec = new RectF(0, 0, textWidth, sizeHeight);

			Paint paint2=new Paint(Paint.ANTI_ALIAS_FLAG);

			paint2.setColor(color);

			// A rounded rectangle in the given colour is drawn first as the background, and the
			// bold white text is drawn over it.
			c.drawRoundRect(rec, roundRate, roundRate, paint2);

	        c.drawText(text + "", halfTextWidth / 2, baseLine + (sizeHeight - sizeForText) / 2, paint);

	        c.save(Canvas.ALL_SAVE_FLAG);
	        c.restore();

	        return b;
	    }
	    
	    public static int getScreenWidth(Context context){
	    	 return ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getWidth();
	    }
	    
	    public static int getScreenHeight(Context context) {
	    	 return ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getHeight();
	    }
	    
	    /**
	     * 获取安装渠道
	     */
	    public static   String getInstallChannel(Context context) {

		ApplicationInfo ai = null;

		try {

			ai = context.getPackageManager().getApplicationInfo(

			context.getPackageName(),

			PackageManager.GET_META_DATA);

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();

		}

		// Reads the InstallChannel manifest meta-data entry. It returns "" only when the package
		// lookup failed.
		return ai != null ? ai.metaData.getString("InstallChannel") : "";

	}
	    
	    public static String formatCount(int count){
	        String c= Integer.valueOf(count).toString();
            // Above 100000, it keeps one truncated decimal of 万: 123456 becomes "12.3万". Above
            // 10000, it keeps two decimals: 12345 becomes "1.23万" and 10500 becomes "1.05万". Up to
            // 10000, the plain number is returned.
            if (count>100000){

                c=(count/10000)+"."+(((count%10000)/1000)+"万");

            }else if(count>10000){

                int decimals = (count%10000)/100;
                c=(count/10000)+"."+((decimals<10?"0":"")+decimals+"万");

            }
	        return c;
	    }
}
