/*
 * Stand-in for the android-spinnerwheel widget library (antistatic.spinnerwheel), written for
 * this project. A wheel holds an adapter's items and a current item. It shows the current item
 * with up to visibleItems / 2 neighbours on each side, laid out along its orientation, and a tap
 * on a shown item, while the wheel is enabled, makes it current. setCurrentItem ignores an index
 * outside the items; a change tells each changing listener (wheel, old, new).
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends LinearLayout {

	/** How many items are shown at once, the current one in the middle. */
	protected int visibleItems = 5;

	private NumericWheelAdapter viewAdapter;
	private int currentItem;
	private int firstShown;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isEnabled()) {
				setCurrentItem(firstShown + indexOfChild(v));
			}
		}
	};

	public AbstractWheel(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setGravity(Gravity.CENTER);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		viewAdapter = adapter;
		if (adapter == null || currentItem >= adapter.getItemsCount()) {
			currentItem = 0;
		}
		removeAllViews();
		showItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
			return;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, index);
			}
		}
		showItems();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/** Rebuilds the shown items around the current one, handing old item views back for reuse. */
	private void showItems() {
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			old.add(getChildAt(i));
		}
		removeAllViews();
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		int half = Math.max(visibleItems, 1) / 2;
		firstShown = Math.max(0, currentItem - half);
		int last = Math.min(viewAdapter.getItemsCount() - 1, currentItem + half);
		boolean horizontal = getOrientation() == HORIZONTAL;
		for (int index = firstShown; index <= last; index++) {
			int slot = index - firstShown;
			View view = viewAdapter.getItem(index, slot < old.size() ? old.get(slot) : null, this);
			view.setOnClickListener(itemClickListener);
			addView(view, horizontal ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
					: new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}
}
