/*
 * Turns clicks on the album, camera and cancel buttons into the item codes 0, 1 and 2, and passes
 * the code to a single listener. The three buttons are wired only when inflation finishes, so the
 * panel has to come from a layout that contains all three ids.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zl.bulogame.jiankang.R;

/**
 * 添加图片面板：从相册选择(0)、拍照(1)、取消(2)，选择结果交给监听者。
 */
public class AddPhotoPanel extends LinearLayout implements View.OnClickListener {

	public static final int ITEM_ALBUM = 0;
	public static final int ITEM_CAMERA = 1;
	public static final int ITEM_CANCEL = 2;

	public interface OnPanelItemSelectedListener {
		void onItemSelected(int itemId);
	}

	private OnPanelItemSelectedListener listener;

	public AddPhotoPanel(Context context) {
		super(context);
	}

	public AddPhotoPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// onFinishInflate runs only when the panel is inflated from XML. A panel built in code
		// with the one-argument constructor gets no click wiring.
		super.onFinishInflate();
		findViewById(R.id.btn_panel_album).setOnClickListener(this);
		findViewById(R.id.btn_panel_camera).setOnClickListener(this);
		findViewById(R.id.btn_panel_cancel).setOnClickListener(this);
	}

	public void setOnPanelItemSelectedListener(OnPanelItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		int item;
		switch (v.getId()) {
		case R.id.btn_panel_album:
			item = ITEM_ALBUM;
			break;
		case R.id.btn_panel_camera:
			item = ITEM_CAMERA;
			break;
		// Every id other than album or camera falls through to ITEM_CANCEL, and that includes the
		// cancel button.
		default:
			item = ITEM_CANCEL;
			break;
		}
		// With no listener set, the click is dropped.
		if (listener != null) {
			listener.onItemSelected(item);
		}
	}
}
