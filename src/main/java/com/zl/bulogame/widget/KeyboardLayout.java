/*
 * Reports when the soft keyboard shows or hides by tracking this layout's bottom edge across
 * layout passes. The largest bottom seen counts as the keyboard-hidden height, and any smaller
 * bottom means the keyboard is up.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 监听键盘弹起收回事件
 */
public class KeyboardLayout extends RelativeLayout {

	/**
	 * 键盘状态监听回调接口。弹起、收回。
	 */
	public interface OnKeyBoardChangeListener {
		public void onKeyBoardStateChange(int state);
	}

	/**
	 * 初始化后观察到的最大高度
	 */
	private int maxHeight;

	/**
	 * 是否已初始化观察的最大高度
	 */
	private boolean initialized;

	/**
	 * 是否键盘已经升起
	 */
	private boolean keyboardShown;
	
	private OnKeyBoardChangeListener listener;

	public KeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardLayout(Context context) {
		super(context);
	}
	
	public void setOnKeyBoardChangeListener(OnKeyBoardChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!initialized) {
			initialized = true;
			// For example, a first pass with b=1800 reports -1, a later pass with b=1000 reports
			// -3, and a return to b=1800 reports -2.
			maxHeight = b;
			if(listener != null){
				listener.onKeyBoardStateChange(-1);
			}
		} else {
			// Only grows, so a taller layout later becomes the new keyboard-hidden reference.
			maxHeight = maxHeight < b ? b : maxHeight;
		}
		// 如果由静态变为动态时，则表示键盘是升起的
		if (initialized && maxHeight > b) {
			// Fires -3 on every layout pass while the bottom stays below the maximum, not just
			// once.
			keyboardShown = true;
			if(listener != null){
				listener.onKeyBoardStateChange(-3);
			}
		}
		// 如果已由动态移为静态，则表示键盘已收回
		if (initialized && keyboardShown && maxHeight == b) {
			// Requires keyboardShown, so -2 is sent only once per return to full height.
			keyboardShown = false;
			if(listener != null){
				listener.onKeyBoardStateChange(-2);
			}
		}
	}

}
