package com.zl.bulogame.widget;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup tied to an anchor view. A subclass builds its content in onCreate, which the constructor
 * calls, by passing it to setContentView. A touch outside or the back key closes it.
 */
public abstract class BetterPopupWindow {

	protected final View anchor;
	protected final PopupWindow window;
	private View root;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		onCreate();
	}

	/** Builds the content and passes it to setContentView. */
	protected abstract void onCreate();

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	/**
	 * Shows the popup centred over the anchor, its bottom yOffset pixels below the anchor's top
	 * and shifted right by xOffset; when there is no room above, it goes below the anchor instead.
	 */
	public void showLikeQuickAction(int xOffset, int yOffset) {
		if (root == null) {
			return;
		}
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();
		int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;

		int x = anchorRect.centerX() - rootWidth / 2 + xOffset;
		x = Math.max(0, Math.min(x, screenWidth - rootWidth));
		int y = anchorRect.top - rootHeight + yOffset;
		if (y < 0) {
			y = anchorRect.bottom - yOffset;
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
