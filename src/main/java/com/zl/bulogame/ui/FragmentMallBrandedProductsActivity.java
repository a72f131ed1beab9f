/*
 * Activity that shows a layout, takes its action-bar title from the launching intent's "name"
 * extra, and passes its resume and pause events to AppUtil.executeAsync.
 */
package com.zl.bulogame.ui;

import android.os.Bundle;

import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.jiankang.R;

public class FragmentMallBrandedProductsActivity extends BaseActionBarActivity {

	private static final String TAG = FragmentMallBrandedProductsActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_brands_product);
		// If the intent carries no "name" extra, getStringExtra returns null.
		actionBar.setTitle(getIntent().getStringExtra("name"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends the simple class name with "resume"; onPause sends the same name with "pause".
		AppUtil.executeAsync(getApplicationContext()
				.getApplicationContext(), TAG, "resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext()
				.getApplicationContext(), TAG, "pause");
	}

}
