/*
 * Touch feedback for a view: on ACTION_DOWN (0) it sets the pressed action bar drawable, on
 * ACTION_UP (1) or ACTION_CANCEL (3) a transparent background, and returning false lets the click
 * listener still fire.
 */
package com.zl.bulogame.ui;

import android.view.MotionEvent;
import android.view.View;

import com.zl.bulogame.jiankang.R;

class ShoppingSearchActivity$1 implements View.OnTouchListener {
	ShoppingSearchActivity$1(ShoppingSearchActivity activity) {}

	@Override
	public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
		switch (paramMotionEvent.getAction()) {
		case 0:
			paramView.setBackgroundResource(R.drawable.bg_actionbar_menu_pressed);
			break;
		case 1:
		case 3:
			paramView.setBackgroundResource(R.color.transparent);
		}
		return false;
	}
}
