/*
 * Lets the user write a product review of up to 500 characters and attach up to four photos, taken
 * with the camera or picked from the album, then posts it to the server. Chosen photos are
 * compressed, shown in four thumbnail slots and kept in `photos` under slot keys 0 to 3. On submit
 * with photos, `uploadPicture` posts the first photo. `pictureHandler` then posts each following
 * one only after the previous succeeds, collecting the returned ids in `pictureIds`. After the
 * last upload, `uploadContent` sends the text together with those ids. `picIndex` tracks progress,
 * and the failure callbacks reset it to 0.
 */
package com.zl.bulogame.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ChoosePhotoInfo;
import com.zl.bulogame.response.AddContentHandler;
import com.zl.bulogame.response.AddPictureHandler;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ProductCommentIssue extends BaseActionBarActivity implements TextWatcher, View.OnClickListener,
		AddPhotoPanel.OnPanelItemSelectedListener {
	private static final String TAG = ProductCommentIssue.class.getSimpleName();
	private ContentResolver contentResolver;
	private String picDir;// 图片文件夹
	private String picPath;// 图片路径
	private DisplayImageOptions imageOptions;// 图片加载配置
	private ImageView[] thumbnails;
	private EditText contentEdit;// 评价内容
	private TextView hintText;// 提示输入文字
	private AddPhotoPanel photoPanel;// 添加图片面板
	private View rootView;// 根结点
	/**
	 * Keys are thumbnail slots in the order photos were added; `preview` always puts at key
	 * `size()`, so keys stay contiguous and `size()` is also the next free slot.
	 */
	private SparseArray photos;
	/**
	 * Server ids from successful photo uploads, each followed by "|", e.g. "12|34|" after two
	 * uploads.
	 */
	StringBuilder pictureIds;
	/**
	 * Position in `pendingPhotos` of the photo currently being uploaded.
	 */
	int picIndex; // 图片下标索引
	List pendingPhotos;// 待上传图片

	AddPictureHandler pictureHandler;
	private AddContentHandler contentHandler;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = getLayoutInflater().inflate(R.layout.activity_product_comment_issue, null);
		setContentView(rootView);
		contentResolver = getContentResolver();
		// `picPath` starts as the directory and is replaced with a capture file name before each
		// camera request; the saved value is restored so a camera result arriving after the
		// activity is recreated still finds its file.
		picDir = picPath = AppUtil.getStorageDir(getApplicationContext(), "temp_pic");
		if (savedInstanceState != null) {
			picPath = savedInstanceState.getString("picPath", picPath);
		}
		photos = new SparseArray();
		pictureIds = new StringBuilder();
		pendingPhotos = new ArrayList();
		initHandler();
		initImageOptions();

		thumbnails = new ImageView[] { (ImageView) findViewById(R.id.iv_picture1),
				(ImageView) findViewById(R.id.iv_picture2), (ImageView) findViewById(R.id.iv_picture3),
				(ImageView) findViewById(R.id.iv_picture4) };
		for (ImageView thumbnail : thumbnails) {
			thumbnail.setOnClickListener(this);
		}

		findViewById(R.id.btn_submit).setOnClickListener(this);

		findViewById(R.id.btn_pic_from_camera).setOnClickListener(this);
		findViewById(R.id.btn_pic_from_album).setOnClickListener(this);
		actionBar.setTitle("发表评价");

		photoPanel = (AddPhotoPanel) getLayoutInflater().inflate(R.layout.add_photo_panel, (ViewGroup) rootView, false);
		photoPanel.setOnPanelItemSelectedListener(this);
		photoPanel.setVisibility(View.VISIBLE);
		hintText = (TextView) findViewById(R.id.tv_hint_500);
		contentEdit = (EditText) findViewById(R.id.et_content);
		contentEdit.addTextChangedListener(this);
		// The 500-character cap matches the counter computed in `onTextChanged`.
		contentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
		Logger.log(TAG, "商品id = " + getIntent().getIntExtra("productId", 0));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending camera output path alive while the camera app is in front and this
		// activity may be destroyed.
		outState.putString("picPath", picPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.product_comment_issue, menu);
		final MenuItem item = menu.findItem(R.id.action_submit);
		item.setActionView(R.layout.action_view_publish);
		// The custom action view gets this activity's `onClick` as its listener, so taps on it are
		// handled there and not through `onOptionsItemSelected`.
		MenuItemCompat.getActionView(item).setOnClickListener(this);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_submit), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = true;
		switch (item.getItemId()) {
		case R.id.action_submit:
			// With photos, the photos are uploaded first and the text is posted only after the
			// last one succeeds; without photos, the text is posted at once.
			if (photos.size() > 0) {
				uploadPicture();
			} else {
				uploadContent();
			}
			break;

		default:
			isSelected = super.onOptionsItemSelected(item);
			break;
		}
		return isSelected;
	}

	/** 初始化处理程序 */
	private void initHandler() {
		contentHandler = new AddContentHandler() {
			@Override
			public void onOffline() {
				ToastUtil.show(ProductCommentIssue.this, "您已处于离线状态，请重新登录");
			}

			@Override
			public void onError(Throwable e) {
				ToastUtil.show(ProductCommentIssue.this, "评价发布失败");
				// Resetting `picIndex` leaves no partial progress behind; `uploadPicture` also
				// resets it before a new submit.
				picIndex = 0;
			}

			@Override
			public void onAddContentSuccess() {
				finish();
			}

			@Override
			public void onAddContentFailure(int errorCode) {
				ToastUtil.show(ProductCommentIssue.this, "评价发布失败");
				picIndex = 0;
			}
		};

		pictureHandler = new AddPictureHandler() {
			@Override
			public void onOffline() {
				ToastUtil.show(ProductCommentIssue.this, "您已处于离线状态，请重新登录");
			}

			@Override
			public void onError(Throwable e) {
				ToastUtil.show(ProductCommentIssue.this, "评价发布失败");
				picIndex = 0;
			}

			@Override
			public void onAddPictureSuccess(int errorCode, int type, String message, String id) {
				// Example with two pending photos: the first success gives `picIndex` 1, which is
				// less than 2, so the second is posted with this same handler; the second success
				// gives 2, so `uploadContent` runs. Uploads therefore never overlap and keep slot
				// order.
				pictureIds.append(id + "|");
                picIndex++;
                if(picIndex < pendingPhotos.size()) {
                	try {
						RequestParams params = new RequestParams();
						params.put("product_id", String.valueOf(getIntent().getIntExtra("productId", 0)));
						params.put("image", new File(((ChoosePhotoInfo)pendingPhotos.get(picIndex)).getPath()));
						SingtonAsyncHttpClient.getInstance().post("http://api.example/uploads/addcommentspic", params, pictureHandler);
					} catch (FileNotFoundException e) {
						Logger.log(e);
						ToastUtil.show(ProductCommentIssue.this, "评价发布失败");
						picIndex = 0;
					}
                } else {
                	uploadContent();
                }
			}

			@Override
			public void onAddPictureFailure(int errorCode) {
				ToastUtil.show(ProductCommentIssue.this, "评价发布失败");
				picIndex = 0;
			}
		};
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Remaining count is 500 minus the current length, e.g. 120 typed characters shows 380.
		hintText.setText("还可以输入" + (500 - contentEdit.getText().toString().length()) + "个字");
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submit:
		case R.id.action_view_publish:
			if (photos.size() > 0) {
				uploadPicture();
			} else {
				uploadContent();
			}
			break;
		case R.id.iv_picture1:
			thumbnailClickEvent(0);
			break;
		case R.id.iv_picture2:
			thumbnailClickEvent(1);
			break;
		case R.id.iv_picture3:
			thumbnailClickEvent(2);
			break;
		case R.id.iv_picture4:
			thumbnailClickEvent(3);
			break;
		case R.id.btn_pic_from_camera:
			// Each capture gets its own timestamped file in `picDir`; `picPath` remembers it so
			// `handlePictureFromCamera` can compress the file the camera wrote. Request code 1
			// routes the result there.
			picPath = picDir + "/capture-" + System.currentTimeMillis() + ".jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("scale", true);// 支持缩放
			intent.putExtra("noFaceDetection", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picPath)));
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_pic_from_album:
			// Request code 0 routes the picked image to `handlePictureFromAlbum`.
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemSelected(int itemId) {
		// Item 0 opens the album and item 1 the camera, using the same request codes as the
		// buttons in `onClick`.
		switch (itemId) {
		case 0:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
			break;
		case 1:
			picPath = picDir + "/capture-" + System.currentTimeMillis() + ".jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("scale", true);// 支持缩放
			intent.putExtra("noFaceDetection", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picPath)));
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
		((ViewGroup) rootView).removeView(photoPanel);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:// 从相册获取图片
			handlePictureFromAlbum(resultCode, data);
			break;
		case 1:
			handlePictureFromCamera(resultCode, data);
			break;
		default:
			break;
		}
	}

	/**
	 * 处理相册图片
	 * 
	 * @param resultCode
	 * @param data
	 */
	private void handlePictureFromAlbum(int resultCode, Intent data) {
		Cursor cursor = null;
		try {
			String path = null;
			if (resultCode == android.app.Activity.RESULT_OK) {
				// Four is the number of thumbnail slots; a fifth photo would index past
				// `thumbnails` in `preview`.
				if (photos.size() >= 4) {
					ToastUtil.show(this, "亲 , 最多上传4张图片");
				} else {
					Uri selectedImageUri = data.getData();
					String[] projection = { MediaStore.Images.Media.DATA };
					// Reads the file path column of the picked image so its file name can be
					// reused for the compressed copy.
					cursor = contentResolver.query(selectedImageUri, projection, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						String uri = cursor.getString(index);
						// Keeps only the file name, e.g. ".../DCIM/a.jpg" becomes `picDir` +
						// "/a.jpg"; the compressed copy is written there and its returned path
						// replaces `path`.
						path = picDir + uri.substring(uri.lastIndexOf("/"));
						Logger.log(TAG, "相片路径 = " + path);
						path = AppUtil.saveCompressedImageToPath(this, path, selectedImageUri);
					}
					// If saveCompressedImageToPath gives no path, or the cursor has no row, nothing is previewed
					// or added.
					if (!TextUtils.isEmpty(path)) {
						ChoosePhotoInfo info = new ChoosePhotoInfo();
						info.setPath(path);
						info.setUrl("file://" + path);
						preview(info);
					}
				}
			}
		} catch (OutOfMemoryError e) {
			Logger.log(e);
		} catch (IllegalArgumentException e) {
			Logger.log(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 处理照相功能
	 * 
	 * @param resultCode
	 * @param data
	 */
	private void handlePictureFromCamera(int resultCode, Intent data) {
		if (resultCode == android.app.Activity.RESULT_OK) {
			if (photos.size() >= 4) {
				ToastUtil.show(this, "亲 , 最多上传4张图片");
			} else {
				// Compresses the captured file at the same path; an empty result means nothing is
				// previewed or added.
				picPath = AppUtil.compressImageInPlace(this, picPath);
				if (!TextUtils.isEmpty(picPath)) {
					ChoosePhotoInfo info = new ChoosePhotoInfo();
					info.setPath(picPath);
					info.setUrl("file://" + picPath);
					preview(info);
				}
			}
		}
	}

	/** 初始化图片加载属性 */
	private void initImageOptions() {
		// Transparent placeholders on loading, failure or an empty URI keep unused slots blank;
		// in-sample scaling decodes thumbnails at reduced size.
		imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(R.color.transparent).showImageOnFail(R.color.transparent)
				.showImageForEmptyUri(R.color.transparent).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	/**
	 * 预览照片
	 * 
	 * @param info
	 */
	private void preview(ChoosePhotoInfo info) {
		// Display must come before `put`, since `photos.size()` is the free slot only until the
		// new entry is stored; e.g. with two photos the image goes to `thumbnails[2]` and key 2.
		ImageLoader.getInstance().displayImage(info.getUrl(), thumbnails[photos.size()], imageOptions);
		photos.put(photos.size(), info);
	}

	/**
	 * 缩略图点击事件
	 * 
	 * @param index
	 */
	private void thumbnailClickEvent(int index) {
		// Only filled slots open the viewer, which gets every photo URL in key order and starts at
		// the tapped slot.
		if (photos.get(index) != null) {
			List<String> pictures = new ArrayList<String>();
			for (int i = 0; i < photos.size(); i++) {
				int key = photos.keyAt(i);
				pictures.add(((ChoosePhotoInfo) photos.get(key)).getUrl());
			}
			Intent intent = new Intent(getApplicationContext(), HDPictureBrowse.class);
			intent.putStringArrayListExtra("picture", (ArrayList<String>) pictures);
			intent.putExtra("position", index);
			startActivity(intent);
		}
	}

	/**
	 * 上传评价
	 */
	final void uploadContent() {
		// A review is rejected only when both the text is empty and no photos exist, so a
		// photo-only review is allowed.
		if (TextUtils.isEmpty(contentEdit.getText().toString()) && photos.size() == 0) {
			ToastUtil.show(this, "请输入评价内容");
		} else {
			RequestParams params = new RequestParams();
			params.put("product_id", String.valueOf(getIntent().getIntExtra("productId", 0)));
			params.put("contents", contentEdit.getText().toString());
			// Drops the trailing "|": "12|34|" becomes "12|34".
			params.put("pics", pictureIds.length() == 0 ? "" : pictureIds.substring(0, pictureIds.length() - 1));
			params.put("scores", String.valueOf(0));
			SingtonAsyncHttpClient.getInstance().post("http://api.example/mall/products/addcomments", params, contentHandler);
			Logger.log(TAG, "url = http://api.example/mall/products/addcomments?" + params);
		}
	}

	/**
	 * 上传照片
	 */
	private void uploadPicture() {
		// 重新提交时清除上次的待上传图片和已上传图片id
		pendingPhotos.clear();
		pictureIds.setLength(0);
		// Collects slots 0 to 3 in order, which fixes the upload order used by `picIndex`.
		for (int i = 0; i < 4; i++) {
			if (photos.get(i) != null) {
				pendingPhotos.add((ChoosePhotoInfo) photos.get(i));
			}
		}
		for (ChoosePhotoInfo photoInfo : (List<ChoosePhotoInfo>) pendingPhotos) {
			Logger.log(TAG, "path = " + photoInfo.getPath());
		}
		try {
			RequestParams params = new RequestParams();
			params.put("product_id", String.valueOf(getIntent().getIntExtra("productId", 0)));
			// picIndex is set back to 0 here, so a new submit starts again with the first photo.
			picIndex = 0;
			// Callers reach this only when `photos` is non-empty, so index 0 exists; the remaining
			// photos are chained from `onAddPictureSuccess`.
			params.put("image", new File(((ChoosePhotoInfo)pendingPhotos.get(picIndex)).getPath()));
			SingtonAsyncHttpClient.getInstance().post("http://api.example/uploads/addcommentspic", params, pictureHandler);
		} catch (FileNotFoundException e) {
			// Unlike the handler paths, this path leaves `picIndex` at 0 because it was just reset
			// above.
			Logger.log(e);
			ToastUtil.show(this, "评价发布失败");
		}
	}

}
