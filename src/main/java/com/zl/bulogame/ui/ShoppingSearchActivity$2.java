/*
 * Shows the activity's clearButton only while the search box holds text. After each edit it reads
 * searchEditText from the activity and hides the button when the text is empty, otherwise shows
 * it. The other two TextWatcher callbacks do nothing.
 */
package com.zl.bulogame.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

class ShoppingSearchActivity$2 implements TextWatcher {

	final ShoppingSearchActivity activity;

	ShoppingSearchActivity$2(ShoppingSearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (TextUtils.isEmpty(activity.searchEditText.getText().toString())) {
			activity.clearButton.setVisibility(View.GONE);
		} else {
			activity.clearButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
