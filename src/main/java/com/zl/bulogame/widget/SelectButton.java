/*
 * Two-segment toggle whose segments come from the layout XML: onFinishInflate looks up the left
 * and right layouts and texts by id, applies currentItem and wires clicks and touches. A click on
 * the unselected segment sets currentItem to 0 for left or 1 for right and calls changeSelected,
 * which updates selection and text colors and notifies the SelectButtonListener. While a finger is
 * down on the unselected segment, the touch listeners paint it as chosen and restore it on release
 * or cancel.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.bulogame.jiankang.R;

public class SelectButton extends RelativeLayout {
	RelativeLayout leftLayout;
	RelativeLayout rightLayout;
	TextView leftText;
	TextView rightText;
	int currentItem;
	private SelectButtonListener listener;
	
	public void setListener(SelectButtonListener listener) {
		this.listener = listener;
	}

	public int getmCurrentItem() {
		return currentItem;
	}

	/**
	 * Sets the segment from code without notifying the listener; the null check lets it be called
	 * before inflation, though the visuals then wait for onFinishInflate.
	 */
	public void setmCurrentItem(int mCurrentItem) {
		this.currentItem = mCurrentItem;

		if (leftLayout != null && rightLayout != null) {
			if (currentItem == 0) {
				leftLayout.setSelected(true);
				rightLayout.setSelected(false);
				
			} else {
				leftLayout.setSelected(false);
				rightLayout.setSelected(true);
			}

			leftText.setTextColor(getResources().getColor(currentItem == 0 ? R.color.white : R.color.home_blue));
			rightText.setTextColor(getResources().getColor(currentItem == 1 ? R.color.white : R.color.home_blue));
		}
	}

	public SelectButton(Context context) {
		super(context);
	}

	public SelectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		leftLayout = (RelativeLayout) this.findViewById(R.id.rl_select_left);
		rightLayout = (RelativeLayout) this.findViewById(R.id.rl_select_right);
		leftText = (TextView) this.findViewById(R.id.tv_select_left);
		rightText = (TextView) this.findViewById(R.id.tv_select_right);

		// The listener is notified here only if setListener was called before inflation finished.
		changeSelected();
		
		leftLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (currentItem != 0) {
					currentItem = 0;
					changeSelected();
				}
			}
		});
		
		rightLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentItem != 1) {
					currentItem = 1;
					changeSelected();
				}
			}
		});
		
		// Returning false leaves the event to the view, so its click listener still fires after
		// ACTION_UP.
		leftLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Only the unselected segment gets the pressed look; UP and CANCEL put back the
				// selector drawable and blue text.
				case MotionEvent.ACTION_CANCEL:
					if (currentItem == 1) {
						leftText.setTextColor(getResources().getColor(R.color.home_blue));
						leftLayout.setBackgroundResource(R.drawable.selector_home_left);
					}
					
					break;
					
				case MotionEvent.ACTION_DOWN:
					
					if (currentItem == 1) {
						leftText.setTextColor(getResources().getColor(R.color.white));
						leftLayout.setBackgroundResource(R.drawable.drawable_home_select_left);
					}
					
					break;
					
				case MotionEvent.ACTION_UP:
					
					if (currentItem == 1) {
						leftText.setTextColor(getResources().getColor(R.color.home_blue));
						leftLayout.setBackgroundResource(R.drawable.selector_home_left);
					}
					
					break;

				default:
					break;
				}
				return false;
			}
		});
		
		rightLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
					if (currentItem == 0) {
						rightText.setTextColor(getResources().getColor(R.color.home_blue));
						rightLayout.setBackgroundResource(R.drawable.selector_home_right);
					}
					
					break;
					
				case MotionEvent.ACTION_DOWN:
					
					if (currentItem == 0) {
						rightText.setTextColor(getResources().getColor(R.color.white));
						rightLayout.setBackgroundResource(R.drawable.drawable_home_select_right);
					}
					
					break;
					
				case MotionEvent.ACTION_UP:
					
					if (currentItem == 0) {
						rightText.setTextColor(getResources().getColor(R.color.home_blue));
						rightLayout.setBackgroundResource(R.drawable.selector_home_right);
					}
					
					break;

				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Notifies the listener on every call, including the first one from onFinishInflate.
	 */
	final void changeSelected() {
		if (currentItem == 0) {
			leftLayout.setSelected(true);
			rightLayout.setSelected(false);
			if (listener != null) {
				listener.leftSelected();
			}
			
		} else {
			leftLayout.setSelected(false);
			rightLayout.setSelected(true);
			if (listener != null) {
				listener.rightSelected();
			}
		}

		leftText.setTextColor(getResources().getColor(currentItem == 0 ? R.color.white : R.color.home_blue));
		rightText.setTextColor(getResources().getColor(currentItem == 1 ? R.color.white : R.color.home_blue));
	}
	
	/**
	 * Needs onFinishInflate to have run, since leftText is only found there.
	 */
	public void setLeftText(String str) {
		leftText.setText(str);
		
	}
	
	public void setRightText(String str) {
		rightText.setText(str);
	}
	
	
	
	public interface SelectButtonListener {
		public void leftSelected();
		public void rightSelected();
	}
}
