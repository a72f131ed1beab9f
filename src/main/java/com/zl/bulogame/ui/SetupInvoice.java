/*
 * A screen where the user chooses between no invoice and a normal invoice with a header and a
 * type. onCreate loads the invoice options with the session cookie, and InvoiceHandler's success
 * callback stores the type list and builds one tappable row per type, preselecting the first.
 * selectedView holds the chosen mode and selectedTypeView the chosen type row. Pressing OK in
 * normal mode returns the header, the type name and the type tag with result code 102.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.zl.bulogame.response.InvoiceHandler;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.jiankang.R;

import java.util.List;
import java.util.Map;

public class SetupInvoice extends BaseActionBarActivity implements
		View.OnClickListener {
	private EditText headInput;
	private TextView selectedTypeView;
	private TextView notTroubleView;
	private TextView normalInvoiceView;
	private TextView selectedView;
	private Button okButton;
	private LinearLayout typeLayout;
	private LayoutInflater inflater;
	private AsyncHttpClient httpClient;
	private static final String TAG = SetupInvoice.class.getSimpleName();
	private InvoiceHandler invoiceCallback;
	Map invoiceInfo;
	/**
	 * Each entry is a Map whose "name" becomes the row text and whose "type" becomes the row tag,
	 * which onClick later casts to Integer.
	 */
	List invoiceTypes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_invoice);
		inflater = getLayoutInflater();
		httpClient = SingtonAsyncHttpClient.getInstance();
		initHandler();
		actionBar.setTitle("设置发票信息");
		typeLayout = (LinearLayout) findViewById(R.id.layout_invoice_type);
		headInput = (EditText) findViewById(R.id.et_invoice_head);
		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
		notTroubleView = (TextView) findViewById(R.id.tv_not_trouble);
		notTroubleView.setOnClickListener(this);
		normalInvoiceView = (TextView) findViewById(R.id.tv_normal_invoice);
		normalInvoiceView.setOnClickListener(this);

		// The screen starts in no-invoice mode.
		selectedView = notTroubleView;
		loadDataFromServer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), TAG, "pause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtil.executeAsync(getApplicationContext(), TAG, "resume");
	}

	/**
	 * Returns the drawable with 21dp square bounds, because setCompoundDrawables draws nothing
	 * useful without bounds.
	 */
	private Drawable getDrawable_2(int id) {
		Drawable drawable = getResources().getDrawable(id);
		drawable.setBounds(0, 0, AppUtil.dipToPx(getApplicationContext(), 21.0F),
				AppUtil.dipToPx(getApplicationContext(), 21.0F));
		return drawable;
	}

	private void initHandler() {
		invoiceCallback = new InvoiceHandler() {

			@Override
			public void onInvoiceSuccess(Map invoice, List invoiceTypes) {
				SetupInvoice.this.invoiceInfo = invoice;
				SetupInvoice.this.invoiceTypes = invoiceTypes;
				// Rows are built only after a successful load. On failure, typeLayout stays empty
				// and selectedTypeView stays null.
				initTypeLayout();
			}

			@Override
			public void onInvoiceFailure(int ret) {
				ToastUtil.show(SetupInvoice.this, "网络不给力额..");
			}

			@Override
			public void onError(Throwable e) {
				ToastUtil.show(SetupInvoice.this, "网络不给力额..");
			}

		};
	}

	final void initTypeLayout() {

		// The row at index 0 gets the selected icon and becomes selectedTypeView, so a non-empty
		// list always leaves one type chosen.
		for (int i = 0; i < invoiceTypes.size(); i++) {

			final TextView v = (TextView) inflater.inflate(
					R.layout.invoice_type_item, null);
			int selected_DRAWABLE_ID;
			if (i == 0) {
				selected_DRAWABLE_ID = R.drawable.ic_shopping_selected;
			} else {
				selected_DRAWABLE_ID = R.drawable.ic_shopping_unselected;
			}
			v.setCompoundDrawablePadding(AppUtil.dipToPx(
					getApplicationContext(), 3.0F));
			v.setCompoundDrawables(getDrawable_2(selected_DRAWABLE_ID), null,
					null, null);
			v.setText((CharSequence) ((Map) invoiceTypes.get(i)).get("name"));
			v.setTag(((Map) invoiceTypes.get(i)).get("type"));

			// Rows are inflated with a null parent, so they have layout params only after addView.
			// The margin must be set after adding.
			typeLayout.addView(v);
			LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) v.getLayoutParams();
			mp.topMargin = AppUtil.dipToPx(getApplicationContext(), 10.0F);
			v.setOnClickListener(this);
			if (i == 0) {
				selectedTypeView = v;
			}
		}
	}

	private void loadDataFromServer() {
		// Without a network, only a toast is shown and nothing retries the load.
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			ToastUtil.show(getApplicationContext(), "无法检测到可用网络");
			return;
		}
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.get("http://mall.example/mall/myorders/getInvoiceInfo", invoiceCallback);
		Logger.debug(TAG, "url=" + "http://mall.example/mall/myorders/getInvoiceInfo");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_invoice_type:
			// This swaps the check icons so that exactly one type row shows as selected. Tapping
			// the current row does nothing.
			if (selectedTypeView != v) {
				selectedTypeView.setCompoundDrawablePadding(AppUtil.dipToPx(
						getApplicationContext(), 3.0F));
				selectedTypeView.setCompoundDrawables(
						getDrawable_2(R.drawable.ic_shopping_unselected), null,
						null, null);
				((TextView) v).setCompoundDrawablePadding(AppUtil.dipToPx(
						getApplicationContext(), 3.0F));
				((TextView) v).setCompoundDrawables(
						getDrawable_2(R.drawable.ic_shopping_selected), null,
						null, null);
				selectedTypeView = (TextView) v;
			}
			break;
		case R.id.btn_ok:
			// In no-invoice mode the screen finishes without setResult, so the caller receives no
			// invoice data.
			if (selectedView == notTroubleView) {
				finish();
			} else {
				if (TextUtils.isEmpty(headInput.getText().toString())) {
					ToastUtil.show(this, "请输入发票抬头", new int[] { 0 });
					return;
				}
				// This is reached when the type list never loaded, which is why the message is the
				// network one.
				if (selectedTypeView == null) {
					ToastUtil.show(this, "网络不给力额..");
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("invoiceHead", headInput.getText().toString());
				intent.putExtra("invoiceTypeName",
						selectedTypeView.getText());
				// The cast means the "type" value from the server must be an Integer, or this
				// throws.
				intent.putExtra("invoiceType", (Integer) selectedTypeView.getTag());
				setResult(102, intent);
				finish();
			}
			break;
		case R.id.tv_not_trouble:
			// Switching modes only changes the two check icons. The header input and type rows
			// stay usable in either mode.
			if (selectedView != notTroubleView) {
				selectedView = notTroubleView;
				notTroubleView.setCompoundDrawables(
						getDrawable_2(R.drawable.ic_shopping_selected), null,
						null, null);
				normalInvoiceView.setCompoundDrawables(
						getDrawable_2(R.drawable.ic_shopping_unselected), null,
						null, null);
			}
			break;
		case R.id.tv_normal_invoice:
			if (selectedView != normalInvoiceView) {
				selectedView = normalInvoiceView;
				normalInvoiceView.setCompoundDrawables(
						getDrawable_2(R.drawable.ic_shopping_selected), null,
						null, null);
				notTroubleView.setCompoundDrawables(
						getDrawable_2(R.drawable.ic_shopping_unselected), null,
						null, null);
			}
			break;
		default:
			break;
		}
	}

}
