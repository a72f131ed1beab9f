/*
 * Adds long-press dragging to a GridView. The long-click listener records the picked position and
 * view and dims the view. onTouchEvent then takes over all touches until the finger lifts or the
 * gesture is cancelled. At that point it restores the view, reports the move if the finger is over
 * a different item, and sends a cancel to the GridView so its own touch handling resets.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * GridView whose items can be moved: a long press picks an item up (OnPreChange), and lifting the
 * finger over another item reports the move (onChange(from, to)) to the listener, which reorders
 * its data.
 */
public class DragGridView extends GridView {

	/**
	 * The interface and method names are used as they stand by the listeners that implement them.
	 */
	public interface OnChanageListener {
		void OnPreChange(int position);

		void onChange(int from, int to);
	}

	private OnChanageListener onChangeListener;
	/**
	 * INVALID_POSITION means no drag is in progress.
	 */
	private int dragPosition = INVALID_POSITION;
	private View dragView;

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragPosition = position;
				dragView = view;
				// The picked item is half transparent until the drag ends.
				view.setAlpha(0.5f);
				if (onChangeListener != null) {
					onChangeListener.OnPreChange(position);
				}
				// Returning true uses up the long press, so no item click follows it.
				return true;
			}
		});
	}

	public void setOnChangeListener(OnChanageListener listener) {
		this.onChangeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no drag in progress, the GridView gets the event as usual.
		if (dragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int from = dragPosition;
			// The item under the finger; it is INVALID_POSITION between or outside items.
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			// The drag state is reset before the listener runs, so the listener sees the grid
			// idle.
			dragPosition = INVALID_POSITION;
			if (dragView != null) {
				dragView.setAlpha(1f);
				dragView = null;
			}
			// Only a real lift over a different item is reported; a cancel or a drop on the same
			// spot changes nothing.
			if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from
					&& onChangeListener != null) {
				onChangeListener.onChange(from, to);
			}
			// The GridView gets a copy of the event marked as a cancel, so it clears its pressed
			// state without firing a click.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		// During a drag every event is used here, so moves never scroll the grid.
		return true;
	}
}
