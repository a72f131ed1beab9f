/*
 * Runs the flow from the choice panel to a finished picture file. show stores the options and
 * opens a PopupWindow. A camera or album item starts an external activity with a request code. The
 * activity must forward onActivityResult here, which checks the code and turns the returned data
 * into a file under "temp_pic". The file is then cropped if asked for, and a bitmap preview is
 * decoded, rounded if asked for, and given to the callback. The options field and cameraUri carry
 * state from the tap to the result, so only one pick can be in progress at a time.
 */
package com.zl.bulogame.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user take a photo (ACTION_IMAGE_CAPTURE) or choose one from the album
 * (ACTION_GET_CONTENT) from a panel at the bottom of the activity. The activity forwards its
 * onActivityResult and back key here. The picture is copied into a new file in the "temp_pic"
 * storage folder, compressed (by default), cropped to the options' CropSize when crop is enabled,
 * and handed to the options' callback with a bitmap of it (round when setRound(true)).
 */
public class ImagePicker {

	/**
	 * Log tag used when copying a picture fails.
	 */
	private static final String TAG = "ImagePicker";
	/**
	 * The request codes are how onActivityResult tells this picker's results apart from the host
	 * activity's own requests.
	 */
	private static final int REQUEST_CAMERA = 5101;
	private static final int REQUEST_ALBUM = 5102;
	/**
	 * Passed to AppUtil.loadScaledBitmap as the width for the preview bitmap that goes to the
	 * callback.
	 */
	private static final int PREVIEW_WIDTH = 480;

	private final Activity activity;
	/**
	 * When the title is null or empty, the panel has no title row.
	 */
	private String title = "";
	/**
	 * Options of the most recent show; onActivityResult reads them, and with null it drops the
	 * result.
	 */
	private PickerOptions options;
	private PopupWindow panel;
	/** Where the camera writes its picture, or null when it only returns a thumbnail. */
	private Uri cameraUri;

	public ImagePicker(Activity activity) {
		this.activity = activity;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** Shows the choice panel; the picked picture goes to options' callback. */
	public void show(PickerOptions options) {
		// The options are stored before anything else, so a result that arrives later uses these
		// options.
		this.options = options;
		// Closes a panel still open from an earlier show, so only one is ever on screen.
		dismiss();
		int pad = AppUtil.dipToPx(activity, 14);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		if (title != null && title.length() > 0) {
			TextView titleView = addItem(layout, title, pad);
			// The title row is grey and has no click listener, so it only labels the panel.
			titleView.setTextColor(Color.GRAY);
		}
		if (options.showCamera) {
			addItem(layout, "拍照", pad).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each item closes the panel first, so the panel is not still showing when the
					// other app returns.
					dismiss();
					openCamera();
				}
			});
		}
		addItem(layout, "从相册选择", pad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				openAlbum();
			}
		});
		addItem(layout, "取消", pad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		panel = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Gives the window a background drawable, which PopupWindow uses so that a touch outside
		// can close the panel.
		panel.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		panel.setOutsideTouchable(true);
		// Anchored to the decor view at the bottom, the panel spans the full width under all of
		// the activity's content.
		panel.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	private TextView addItem(LinearLayout layout, String text, int pad) {
		TextView item = new TextView(activity);
		item.setText(text);
		item.setTextSize(16);
		item.setTextColor(Color.BLACK);
		item.setGravity(Gravity.CENTER);
		item.setPadding(pad, pad, pad, pad);
		layout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return item;
	}

	public boolean isShowing() {
		return panel != null && panel.isShowing();
	}

	public void dismiss() {
		if (isShowing()) {
			panel.dismiss();
		}
	}

	/** Back closes an open panel; returns true when the key was used. */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is used, and only while the panel is open; otherwise the activity
		// handles the key itself.
		if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
			dismiss();
			return true;
		}
		return false;
	}

	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// Inserts an empty MediaStore image entry to get a URI the camera can write a
			// full-size picture into.
			cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new ContentValues());
		} catch (RuntimeException e) {
			// If the insert fails, no output URI is set and the camera returns only a small
			// thumbnail in the result extras.
			cameraUri = null;
		}
		if (cameraUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		}
		start(intent, REQUEST_CAMERA);
	}

	private void openAlbum() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		start(intent, REQUEST_ALBUM);
	}

	private void start(Intent intent, int requestCode) {
		try {
			// If no installed app handles the intent, a toast is shown and nothing else happens.
			activity.startActivityForResult(intent, requestCode);
		} catch (android.content.ActivityNotFoundException e) {
			ToastUtil.show(activity, "没有可用的应用");
		}
	}

	/** Finishes a pick this picker started; other request codes are ignored. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Foreign request codes return at once, so the activity can forward every result here.
		if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
			return;
		}
		// The camera URI is taken and cleared in one step, so a later result cannot reuse a stale
		// entry.
		Uri shot = requestCode == REQUEST_CAMERA ? cameraUri : null;
		cameraUri = null;
		if (resultCode != Activity.RESULT_OK || options == null) {
			// On cancel, or with no options, the empty media entry made for the camera is removed.
			deleteShot(shot);
			return;
		}
		// The timestamp in the name gives each pick its own file in the temp_pic folder.
		File out = new File(AppUtil.getStorageDir(activity, "temp_pic"), "pick_" + System.currentTimeMillis() + ".jpg");
		boolean saved;
		if (requestCode == REQUEST_ALBUM) {
			// An album pick needs a content URI in the result data; without one it counts as a
			// failure.
			saved = data != null && data.getData() != null && save(data.getData(), out);
		} else if (shot != null) {
			saved = save(shot, out);
			// The picture has already been copied into our own file, so the media store entry is
			// deleted.
			deleteShot(shot);
		} else {
			// With no output URI, the camera's thumbnail bitmap under the "data" extra is used and
			// written as JPEG.
			Object thumb = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
			saved = thumb instanceof Bitmap && writeJpeg((Bitmap) thumb, out);
		}
		if (!saved) {
			// On failure the user sees a toast and the callback is not called.
			ToastUtil.show(activity, "图片读取失败");
			return;
		}
		// Cropping needs both the flag and a CropSize; it rewrites the same file in place.
		if (options.cropEnabled && options.cropSize != null) {
			crop(out, options.cropSize);
		}
		Bitmap bitmap = AppUtil.loadScaledBitmap(out.getAbsolutePath(), PREVIEW_WIDTH);
		// Rounding is skipped when decoding failed, so the callback can receive a null bitmap.
		if (bitmap != null && options.round) {
			bitmap = round(bitmap);
		}
		if (options.callback != null) {
			options.callback.onBack(bitmap, out.getAbsolutePath());
		}
	}

	private void deleteShot(Uri shot) {
		if (shot != null) {
			try {
				activity.getContentResolver().delete(shot, null, null);
			} catch (RuntimeException e) {
				// the entry is left to the media store
			}
		}
	}

	private boolean save(Uri uri, File out) {
		// With compression enabled, AppUtil writes the file, and a non-null return counts as
		// success.
		if (options.compressEnabled) {
			return AppUtil.saveCompressedImageToPath(activity, out.getAbsolutePath(), uri) != null;
		}
		InputStream in = null;
		OutputStream os = null;
		try {
			in = activity.getContentResolver().openInputStream(uri);
			// openInputStream can return null, and that is treated as a failure.
			if (in == null) {
				return false;
			}
			os = new FileOutputStream(out);
			byte[] buffer = new byte[8192];
			int len;
			// Copies the stream as is in 8 KB chunks, keeping the original bytes and format.
			while ((len = in.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			return true;
		} catch (IOException | SecurityException e) {
			Logger.log(TAG, "读取图片失败 " + e);
			return false;
		} finally {
			// Both streams are closed in finally, on success and on failure alike.
			close(in);
			close(os);
		}
	}

	private static boolean writeJpeg(Bitmap bitmap, File out) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(out);
			// JPEG at quality 90; the result is whatever compress returns.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} catch (IOException e) {
			return false;
		} finally {
			close(os);
		}
	}

	/** Cuts the largest centred part with the size's aspect ratio and scales it to the output size. */
	private static void crop(File file, CropSize size) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first decode reads only the image size and allocates no pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), o);
		// If the file cannot be decoded, it is left uncropped.
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return;
		}
		int sample = 1;
		// Doubles the sample size while the halved image is still at least the output size. For
		// example, 4000x3000 with a 400x400 output stops at sample 4 (1000x750), because
		// 3000/8=375 is below 400.
		while (o.outWidth / (sample * 2) >= size.outputX && o.outHeight / (sample * 2) >= size.outputY) {
			sample *= 2;
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = sample;
		Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath(), o);
		if (src == null) {
			return;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int cropW = w;
		// Starts from the full width and the height that the aspect ratio gives. If that is too
		// tall, it uses the full height instead. With 1:1 on 1000x750 this gives 750x750, and
		// left=125, top=0.
		int cropH = w * size.aspectY / size.aspectX;
		if (cropH > h) {
			cropH = h;
			cropW = h * size.aspectX / size.aspectY;
		}
		int left = (w - cropW) / 2;
		int top = (h - cropH) / 2;
		// The result always has exactly outputX by outputY pixels, whatever the source size was.
		Bitmap dst = Bitmap.createBitmap(size.outputX, size.outputY, Bitmap.Config.ARGB_8888);
		new Canvas(dst).drawBitmap(src, new Rect(left, top, left + cropW, top + cropH),
				new Rect(0, 0, size.outputX, size.outputY), new Paint(Paint.FILTER_BITMAP_FLAG));
		src.recycle();
		// The cropped JPEG overwrites the picked file, so callers keep using the same path.
		writeJpeg(dst, file);
		dst.recycle();
	}

	private static Bitmap round(Bitmap src) {
		// The side of the largest square that fits.
		int d = Math.min(src.getWidth(), src.getHeight());
		Bitmap dst = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		// Shifts the shader so that the centred square lines up with the output. For example,
		// 600x400 gives d=400 and a shift of -100, 0.
		matrix.setTranslate(-(src.getWidth() - d) / 2f, -(src.getHeight() - d) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		// Everything outside the inscribed circle stays transparent.
		new Canvas(dst).drawCircle(d / 2f, d / 2f, d / 2f, paint);
		return dst;
	}

	/**
	 * Closes quietly, skipping nulls, so the finally blocks can always call it.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/** Width and height ratio of the cut, and the size in pixels of the resulting picture. */
	public static class CropSize {
		/**
		 * The aspect values must be non-zero, because crop divides by them.
		 */
		final int aspectX;
		final int aspectY;
		/**
		 * Output size in pixels; both values must be positive for createBitmap.
		 */
		final int outputX;
		final int outputY;

		public CropSize(int aspectX, int aspectY, int outputX, int outputY) {
			this.aspectX = aspectX;
			this.aspectY = aspectY;
			this.outputX = outputX;
			this.outputY = outputY;
		}
	}

	public static class PickerOptions {
		/**
		 * By default the camera item shows and compression is on; crop and round are off, and
		 * there is no callback.
		 */
		boolean showCamera = true;
		boolean cropEnabled;
		boolean compressEnabled = true;
		boolean round;
		CropSize cropSize;
		PickCallback callback;

		public PickerOptions setShowCamera(boolean showCamera) {
			this.showCamera = showCamera;
			return this;
		}

		public PickerOptions setCropEnabled(boolean cropEnabled) {
			this.cropEnabled = cropEnabled;
			return this;
		}

		public PickerOptions setCompressEnabled(boolean compressEnabled) {
			this.compressEnabled = compressEnabled;
			return this;
		}

		public PickerOptions setRound(boolean round) {
			this.round = round;
			return this;
		}

		public PickerOptions setCropSize(CropSize cropSize) {
			this.cropSize = cropSize;
			return this;
		}

		public PickerOptions setCallback(PickCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/** Given the picked picture as a bitmap (null when it cannot be decoded) and its file. */
	public interface PickCallback {
		/**
		 * Called on the main thread from onActivityResult, after the file at path is fully
		 * written.
		 */
		void onBack(Bitmap bitmap, String path);
	}
}
