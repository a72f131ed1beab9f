/*
 * Lets the user pick one of three delivery options shown as framed text views and hands the chosen
 * label back to the calling screen. Tapping an option moves the selected frame onto it, and the OK
 * button returns the current label under "delivery" with result code 103 and closes the screen.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.jiankang.R;

public class PayDelivery extends BaseActionBarActivity implements View.OnClickListener {

	private Button okButton;
	private TextView onlyWorkingDayView;
	private TextView onlyWeekendView;
	private TextView allDayView;
	/**
	 * Option whose text the OK button returns; set to onlyWorkingDayView in onCreate, so it is
	 * never null when a click arrives.
	 */
	private TextView selectedView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_delivery);

		actionBar.setTitle("\u652f\u4ed8\u53ca\u914d\u9001");

		onlyWorkingDayView = (TextView) findViewById(R.id.tv_only_working_day);
		onlyWorkingDayView.setOnClickListener(this);
		onlyWeekendView = (TextView) findViewById(R.id.tv_only_weekend);
		onlyWeekendView.setOnClickListener(this);
		allDayView = (TextView) findViewById(R.id.tv_all_day);
		allDayView.setOnClickListener(this);
		selectedView = onlyWorkingDayView;
		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ok:
			Intent intent = new Intent();
			intent.putExtra("delivery", selectedView.getText());
			// The calling activity must check for result code 103 in onActivityResult to read the
			// extra.
			setResult(103, intent);
			this.finish();
			break;
		default:
			// Move the selected frame from the previous option to the tapped one
			if (view != selectedView) {
				selectedView
						.setBackgroundResource(R.drawable.bg_mall_frame_unselected);
				// Padding is set again after each background change because setting a background
				// resource can replace the view's padding with the drawable's own.
				selectedView.setPadding(0,
						AppUtil.dipToPx(getApplicationContext(), 10.0F), 0,
						AppUtil.dipToPx(getApplicationContext(), 10.0F));

				view.setBackgroundResource(R.drawable.bg_mall_frame_selected);
				view.setPadding(0, AppUtil.dipToPx(getApplicationContext(), 10.0F), 0,
						AppUtil.dipToPx(getApplicationContext(), 10.0F));
				// The only other view using this listener is btn_ok, which is handled above, so
				// the view here is always one of the option views.
				selectedView = (TextView) view;
			}
			break;

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
