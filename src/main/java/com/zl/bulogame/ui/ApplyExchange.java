/*
 * Runs the return or exchange request screen for the order passed in the "order" intent extra.
 * onCreate fills the order header and one checkable row per product. Clicks then set the request
 * type (1 or 2), toggle product ids in checkedIds and add camera photos, up to three, to
 * picturePaths. On submit, photos upload one at a time: each success callback sends the next one
 * and appends the returned id to uploadedPicIds, and after the last one submit() posts the form.
 * With no photos, submit() is called directly.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zl.bulogame.response.AddPictureHandler;
import com.zl.bulogame.response.ReturnApplyHandler;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.OrderDetailModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 退换货申请
 */
public class ApplyExchange extends BaseActionBarActivity implements View.OnClickListener {

	private static final String TAG = ApplyExchange.class.getSimpleName();

	private EditText reasonInput;
	private View exchangeTypeSelect;
	private TextView exchangeTypeText, statusText, receiverText, orderCodeText, priceSumText;
	private LinearLayout photoContainer, productContainer;
	/**
	 * Target file for the camera capture in progress. It is set before the camera starts and read
	 * in onActivityResult, so it is saved in the instance state in case the activity is recreated
	 * while the camera is in front.
	 */
	private String photoPath;

	private LayoutInflater inflater;
	/**
	 * Integer product ids taken from the check icons' tags, in the order they were checked;
	 * getProductId joins them in this order.
	 */
	private List checkedIds;
	/**
	 * Absolute paths of the photos taken, in the order they were taken. The add-photo click only
	 * proceeds while there are fewer than three.
	 */
	List picturePaths;
	private int exchangeType = 2; //退货：1   换货：2
	private OrderDetailModel order;
	/**
	 * Ids returned by the picture upload, each followed by "|", e.g. "11|12|"; submit() drops the
	 * final bar.
	 */
	StringBuilder uploadedPicIds;
	/**
	 * Position in picturePaths of the photo being uploaded; the failure callbacks set it back to
	 * 0.
	 */
	int uploadIndex;

	AddPictureHandler uploadCallback;
	private ReturnApplyHandler submitCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_exchange);

		inflater = getLayoutInflater();
		// The order is required: its consignee, code, money, status and products are all read
		// below without null checks.
		order = (OrderDetailModel) getIntent().getSerializableExtra("order");
		checkedIds = new ArrayList();
		picturePaths = new ArrayList();
		uploadedPicIds = new StringBuilder();
		// Restores the pending capture path after recreation, so a camera result that arrives
		// later still finds its file.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photoPath");
		}
		

		actionBar.setTitle("退换货申请");

		//初始化View
		photoContainer = (LinearLayout) findViewById(R.id.layout_picture_thumb);
		productContainer = (LinearLayout) findViewById(R.id.layout_product_item);
		reasonInput = (EditText) findViewById(R.id.et_reason);
		exchangeTypeSelect = findViewById(R.id.layout_exchange_type_select);
		exchangeTypeText = (TextView) findViewById(R.id.tv_exchange_type);
		statusText = (TextView) findViewById(R.id.tv_status);
		receiverText = (TextView) findViewById(R.id.tv_receiver_name);
		orderCodeText = (TextView) findViewById(R.id.tv_order_code);
		priceSumText = (TextView) findViewById(R.id.tv_price_sum);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		findViewById(R.id.layout_exchange_type).setOnClickListener(this);
		findViewById(R.id.tv_return_product).setOnClickListener(this);
		findViewById(R.id.tv_exchange_product).setOnClickListener(this);
		findViewById(R.id.layout_add_photo).setOnClickListener(this);
		receiverText.setText("收货人：" + order.getConsigneeInfo().getReceiver());
		orderCodeText.setText("订单号：" + order.getOrderCode());
		// "0.00" always gives two decimals, e.g. 12.5 becomes "￥12.50".
		priceSumText.setText("￥" + new DecimalFormat("0.00").format(order.getMoney()));
		
		// Each known status code picks a label, text colour and frame; any other code leaves the
		// status view as the layout defines it.
		switch (order.getOrderStatus()) {
		case 4:
			statusText.setText("交易成功");
			statusText.setTextColor(getResources().getColor(R.color.text_color_my_order_trade_successful));
			statusText.setBackgroundResource(R.drawable.bg_my_orders_frame_orange);
			break;
		case 1:
			statusText.setText("支付成功");
			statusText.setTextColor(getResources().getColor(R.color.text_color_my_order_payed));
			statusText.setBackgroundResource(R.drawable.bg_my_orders_frame_green);
			break;
		case 2:
			statusText.setText("已发货");
			statusText.setTextColor(getResources().getColor(R.color.text_color_my_order_payed));
			statusText.setBackgroundResource(R.drawable.bg_my_orders_frame_green);
			break;
		case 0:
			statusText.setText("未支付");
			statusText.setTextColor(getResources().getColor(R.color.text_color_my_order_no_pay));
			statusText.setBackgroundResource(R.drawable.bg_my_orders_frame_red);
			break;
		case 6:
			statusText.setText("交易取消");
			statusText.setTextColor(getResources().getColor(R.color.RGB_A8A8A8));
			statusText.setBackgroundResource(R.drawable.bg_my_orders_frame_gray);
			break;
		case 5:
			statusText.setText("交易失效");
			statusText.setTextColor(getResources().getColor(R.color.RGB_A8A8A8));
			statusText.setBackgroundResource(R.drawable.bg_my_orders_frame_gray);
			break;

		default:
			break;
		}

		// Both callbacks must exist before the product rows and click handlers can start a network
		// call.
		initHandler();
		initProductItemLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", photoPath);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			Logger.log(TAG, "退货类型" + exchangeType);
			
			//有图片需要上传, 先上传图片, 上传成功后回调用submit方法
			if (picturePaths.size() > 0) {
				uploadPicture();
			} else { //无图片需要上传, 直接调submit方法
				submit();
			}
			break;
			
		case R.id.layout_exchange_type: //收起或展开'退换货类型'选择框
			if (exchangeTypeSelect.getVisibility() == View.VISIBLE) {
				exchangeTypeSelect.setVisibility(View.GONE);
			} else {
				exchangeTypeSelect.setVisibility(View.VISIBLE);
			}
			break;
			
		case R.id.tv_exchange_product: //换货
			exchangeTypeText.setText(((TextView) v).getText());
			exchangeTypeSelect.setVisibility(View.GONE);
			exchangeType = 2;
			break;
			
		case R.id.tv_return_product: //退货
			exchangeTypeText.setText(((TextView) v).getText());
			exchangeTypeSelect.setVisibility(View.GONE);
			exchangeType = 1;
			break;
		case R.id.layout_add_photo: //点击'添加照片'
			// Adding stops at three photos; hiding the keyboard first keeps it from covering the
			// screen when the camera returns.
			if (picturePaths.size() < 3) {
				AppUtil.hideSoftInput(this);
				takePhoto();
			}
			break;
		case R.id.iv_trashcan: //点击图片上的'删除图标'
			// The trash icon sits inside the thumbnail root, so removing its parent drops the
			// whole thumbnail. Its tag is the photo path, so remove(Object) deletes that same path
			// from picturePaths.
			photoContainer.removeView((View) v.getParent());
			picturePaths.remove(v.getTag());
			break;
		// A row's tag is its check icon, so tapping the row or the icon toggles the same
		// selection.
		case R.id.layout_apply_exchange_item:
			changeCheckStatus((View) v.getTag());
			break;
		case R.id.iv_check:
			changeCheckStatus(v);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back first closes an open type dropdown and only finishes the activity when the dropdown
		// is already hidden; either way the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			//如果'退换货类型'框是展开的，先收起来
			if (exchangeTypeSelect.getVisibility() == View.VISIBLE) {
				exchangeTypeSelect.setVisibility(View.GONE);
			} else {
				finish();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 1 is the one takePhoto starts the camera with; the image is read from
		// photoPath, not from data.
		case 1: //数码相机拍照后返回
			if (resultCode == RESULT_OK) {
				Bitmap photo = null;
				try {

					//压缩图片
					AppUtil.compressImageInPlace(this, photoPath);

					if (photoPath != null) {

						BitmapFactory.Options options = new BitmapFactory.Options();

						//只返回图片宽高，而不会解析图片到内存中
						options.inJustDecodeBounds = true;
						// With inJustDecodeBounds set, only outWidth and outHeight are filled in,
						// which gives the full size used to pick a sample size for a 68dp
						// thumbnail.
						BitmapFactory.decodeFile(photoPath, options);

						int targetWidth = AppUtil.dipToPx(getApplicationContext(), 68.0F);
						int targetHeight = AppUtil.dipToPx(getApplicationContext(), 68.0F);

						int sampleSize = AppUtil.calcSampleSizeFine(options.outWidth, options.outHeight, targetWidth, targetHeight);

						photo = ViewUtil.loadScaledBitmap(photoPath, sampleSize);

						// A photo is shown and added to picturePaths only if decoding gave a live
						// bitmap; if it fails, the path is never recorded or uploaded.
						if (photo != null && !photo.isRecycled()) {
							//显示刚刚拍摄的图片
							refreshPhotoLayout(photo);
						}
					}
				} catch (Exception e) {
					Logger.log(e);
				}
			}
			break;
		}
	}

	/**
	 * 显示刚刚拍摄的图片, 并保存它的绝对路径
	 */
	private void refreshPhotoLayout(Bitmap photo) {
		// Inflating against photoContainer without attaching gives LinearLayout.LayoutParams,
		// which the cast on the next line relies on.
		View photoThumb = inflater.inflate(R.layout.apply_exchange_picture_thumb, photoContainer, false);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) photoThumb.getLayoutParams();
		layoutParams.rightMargin = AppUtil.dipToPx(getApplicationContext(), 10.0F);

		ImageView iv = (ImageView) photoThumb.findViewById(R.id.iv_picture);
		iv.setImageBitmap(photo);

		ImageView ivTrash = (ImageView) photoThumb.findViewById(R.id.iv_trashcan);
		ivTrash.setOnClickListener(this);
		ivTrash.setTag(photoPath);

		// Index 0 puts the newest thumbnail first, while picturePaths appends at the end, so
		// photos upload in the reverse of their on-screen order.
		photoContainer.addView(photoThumb, 0);
		picturePaths.add(photoPath);
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {

		//取得临时图片文件夹路径
		String photoFolder = String.valueOf(AppUtil.getStorageDir(getApplicationContext(), "temp_pic"));

		//拍好的照片先放在'临时图片'文件夹中
		photoPath = photoFolder + "/picture-" + System.currentTimeMillis() + ".jpg";
		// A timestamped name gives each capture its own file; photoPath has to be set before the
		// camera starts because onActivityResult reads it.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);

		// The camera writes the full image to this file
		// instead of returning data in the result Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));

		ApplyExchange.this.startActivityForResult(intent, 1);
	}

	private void changeCheckStatus(View view) {
		// Tags are Integer objects, so contains and remove compare by value; the icon image always
		// shows the new state.
		if (checkedIds.contains(view.getTag())) {
			checkedIds.remove(view.getTag());
			((ImageView) view).setImageResource(R.drawable.ic_apply_exchange_unchecked);
		} else {
			checkedIds.add((Integer) view.getTag());
			((ImageView) view).setImageResource(R.drawable.ic_apply_exchange_checked);
		}
	}

	/**
	 * Each failure callback shows a toast and resets uploadIndex. A repeated submit starts the
	 * whole photo upload over, and any ids already uploaded are cleared by uploadPicture.
	 */
	private void initHandler() {
		submitCallback = new ReturnApplyHandler() {
			public void onResponseSuccess() {
				ToastUtil.show(ApplyExchange.this, "申请成功");
				ApplyExchange.this.finish();
			};

			public void onResponseFailed() {
				ToastUtil.show(ApplyExchange.this, "申请失败, 请重试");
				uploadIndex = 0;
			};

			public void onOffline() {
				ToastUtil.show(ApplyExchange.this, "您已处于离线状态，请重新登录");
			};

		};
		uploadCallback = new AddPictureHandler() {

			@Override
			public void onAddPictureSuccess(int status, int flag, String message, String pictureId) {
				// Records the id for the photo just uploaded before moving on, so the ids stay in
				// upload order.
				uploadedPicIds.append(pictureId + "|");
				uploadIndex++;

				//仍有需要上传的图片
				if (uploadIndex < picturePaths.size()) {
					try {
						RequestParams params = new RequestParams();
						params.put("image", new File((String) picturePaths.get(uploadIndex)));
						SingtonAsyncHttpClient.getInstance().post("https://api.shop.example/uploads/applyReturnPic", params, uploadCallback);
					} catch (FileNotFoundException e) {
						Logger.log(e);
					}
				} else { //所有图片上传完毕，开始上传信息
					submit();
				}
			}

			@Override
			public void onAddPictureFailure(int status) {
				ToastUtil.show(ApplyExchange.this, "申请失败, 请重试");
				uploadIndex = 0;
			}

			@Override
			public void onError(Throwable error) {
				ToastUtil.show(ApplyExchange.this, "申请失败, 请重试");
				uploadIndex = 0;
			}

			@Override
			public void onOffline() {
				ToastUtil.show(ApplyExchange.this, "您已处于离线状态，请重新登录");
			}

		};
	}

	private void initProductItemLayout() {
		// If the product list is null, no rows are added.
		for (int i = 0; (order.getProductInfos() != null) && (i < order.getProductInfos().size()); i++) {
			View productItem = inflater.inflate(R.layout.apply_exchange_product_item, null);
			ImageView productIcon = (ImageView) productItem.findViewById(R.id.iv_product);
			TextView productPrice = (TextView) productItem.findViewById(R.id.tv_price);
			TextView productNum = (TextView) productItem.findViewById(R.id.tv_product_num);
			TextView productName = (TextView) productItem.findViewById(R.id.tv_product_name);
			ImageView checkBox = (ImageView) productItem.findViewById(R.id.iv_check);
			// The product id stored as an Integer on the check icon is what changeCheckStatus adds
			// to checkedIds.
			checkBox.setTag(Integer.valueOf(order.getProductInfos().get(i).getProductId()));
			productItem.setOnClickListener(this);
			productItem.setTag(checkBox);

			// Only the last row's divider loses its left margin, so it spans the full width.
			if (i == order.getProductInfos().size() - 1) {
				((RelativeLayout.LayoutParams) productItem.findViewById(R.id.divider).getLayoutParams()).leftMargin = 0;
			}

			productPrice.setText("￥" + new DecimalFormat("0.00").format(order.getProductInfos().get(i).getPrice()));
			productNum.setText("数量：" + order.getProductInfos().get(i).getBuyNum());
			productName.setText(order.getProductInfos().get(i).getProductTitle());
			ImageLoader.getInstance().displayImage(order.getProductInfos().get(i).getProductIcon(), productIcon);

			productContainer.addView(productItem);
		}
	}

	/**
	 * 提交申请
	 */
	final void submit() {
		RequestParams params = new RequestParams();
		params.put("sn", order.getOrderCode()); //订单号
		params.put("returnsfor", exchangeType + ""); //类型
		// Ids keep a trailing bar, e.g. "3|7|", and are empty when nothing is checked.
		params.put("productIDs", getProductId()); //退换货的产品ID，多个以｜分隔
		params.put("returnsReason", reasonInput.getText().toString()); //退换货理由
		// The trailing bar is dropped: "11|12|" becomes "11|12"; with no uploads the value is "".
		params.put("pics", uploadedPicIds.length() == 0 ? "" : uploadedPicIds.substring(0, uploadedPicIds.length() - 1)); //上传图片ID，多个以｜分隔
		Logger.log(TAG, "params = " + params);

		// The shared client's cookie store is set from Global before the post, so the request
		// carries the current session.
		SingtonAsyncHttpClient.getInstance().setCookieStore(Global.get().getCookie());
		SingtonAsyncHttpClient.getInstance().post("https://api.shop.example/mall/myorders/applyReturn", params, submitCallback);
	}

	/**
	 * Joins the checked ids in list order, each followed by "|".
	 */
	private String getProductId() {
		StringBuilder stringBuilder = new StringBuilder();
		Iterator iterator = checkedIds.iterator();

		while (iterator.hasNext()) {
			int i = ((Integer) iterator.next()).intValue();
			stringBuilder.append(i + "|");
		}

		return stringBuilder.toString();
	}

	/**
	 * Starts a new upload run from the first photo with cleared ids. onClick only calls this when
	 * picturePaths is not empty, so get(0) exists.
	 */
	private void uploadPicture() {
		uploadIndex = 0;
		uploadedPicIds.setLength(0);
		try {
			RequestParams params = new RequestParams();
			params.put("image", new File((String) picturePaths.get(uploadIndex)));
			SingtonAsyncHttpClient.getInstance().post("https://api.shop.example/uploads/applyReturnPic", params, uploadCallback);
		} catch (FileNotFoundException e) {
			Logger.log(e);
		}
	}
}
