/*
 * Lays out a grouped adapter as grid cells: for each group a header cell followed by fillers that
 * complete its row, then the group's items, then fillers that pad the group's last row. setAdapter
 * either uses a StickyGridHeadersBaseAdapter directly or wraps a StickyGridHeadersSimpleAdapter in
 * SimpleAdapterWrapper, which derives groups from runs of equal header ids. GridAdapter then
 * flattens the groups into parallel cell and header arrays sized to the current column count. It
 * rebuilds them when setNumColumns is called, when a measure pass yields a different count, or
 * when the grouped data reports a change. A click listener installed on the superclass turns the
 * clicked cell back into the adapter's item position and drops header and filler clicks.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView that shows a grouped adapter (StickyGridHeadersSimpleAdapter or
 * StickyGridHeadersBaseAdapter) with a header row before each group: the header view in the
 * first column, the rest of its row and of the group's last row left empty. Item clicks reach
 * the listener with the adapter's own item position; headers and empty cells are not clickable.
 * The number of columns is android:numColumns (or the measured one for auto_fit).
 */
public class StickyGridHeadersGridView extends GridView {

	/**
	 * Last value given to setNumColumns; columns() falls back to it while getNumColumns has no
	 * positive count yet.
	 */
	private int requestedColumns;
	/**
	 * Null when no adapter is set or the adapter is not grouped; clicks then pass through with
	 * their positions unchanged.
	 */
	private GridAdapter gridAdapter;
	/**
	 * The caller's listener; the superclass slot always holds the translating listener built in
	 * the constructor.
	 */
	private OnItemClickListener itemClickListener;

	public StickyGridHeadersGridView(Context context) {
		this(context, null);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registered on super because this class's setOnItemClickListener override only stores the
		// caller's listener and never replaces this one.
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemClickListener == null) {
					return;
				}
				// Maps a cell index to an item position. With 3 columns and cells H F F 0 1,
				// clicking cell 3 reports item 0, while header, filler or out-of-range cells give
				// a negative value.
				int itemPosition = gridAdapter == null ? position : gridAdapter.itemPosition(position);
				// Negative values mark headers, fillers or stale cells, so those clicks never
				// reach the caller.
				if (itemPosition >= 0) {
					itemClickListener.onItemClick(parent, view, itemPosition, id);
				}
			}
		});
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		// Deliberately not passed to super, so the translating listener stays in place.
		this.itemClickListener = listener;
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		// Stored before the rebuild because build() reads columns(), which uses this value while
		// no measured count exists; a measured count that differs is corrected by the next
		// onMeasure.
		requestedColumns = numColumns;
		if (gridAdapter != null) {
			gridAdapter.rebuild();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A base adapter is used as is and a simple adapter is wrapped; any other adapter reaches
		// super unchanged.
		StickyGridHeadersBaseAdapter grouped = null;
		if (adapter instanceof StickyGridHeadersBaseAdapter) {
			grouped = (StickyGridHeadersBaseAdapter) adapter;
		} else if (adapter instanceof StickyGridHeadersSimpleAdapter) {
			grouped = new SimpleAdapterWrapper((StickyGridHeadersSimpleAdapter) adapter);
		}
		if (gridAdapter != null) {
			// Unregisters the old adapter's observers (and the wrapper's observer on the simple
			// adapter) so old data no longer rebuilds this grid.
			gridAdapter.detach();
			gridAdapter = null;
		}
		if (grouped == null) {
			super.setAdapter(adapter);
			return;
		}
		// The cells are built at once with the column count known now.
		gridAdapter = new GridAdapter(grouped);
		super.setAdapter(gridAdapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// After super.onMeasure the grid has resolved its column count, auto_fit included.
		// Example: cells built with the fallback of 1 column, then measured at 3, are rebuilt into
		// 3-wide rows.
		if (gridAdapter != null && gridAdapter.columns != columns()) {
			gridAdapter.rebuild();
		}
	}

	/**
	 * Prefers the measured count, then the requested one, then 1, so build() never computes count
	 * % columns with zero or a negative divisor (auto_fit is negative before measuring).
	 */
	int columns() {
		int measured = getNumColumns();
		if (measured > 0) {
			return measured;
		}
		return requestedColumns > 0 ? requestedColumns : 1;
	}

	/** Groups a simple adapter's items by runs of equal header ids. */
	static class SimpleAdapterWrapper extends BaseAdapter implements StickyGridHeadersBaseAdapter {

		private final StickyGridHeadersSimpleAdapter delegate;
		/** First item position of each header. */
		private final List<Integer> headerStarts = new ArrayList<Integer>();

		/**
		 * Regroups before notifying, so the GridAdapter observing this wrapper rebuilds from the
		 * new group starts.
		 */
		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				group();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				group();
				notifyDataSetInvalidated();
			}
		};

		SimpleAdapterWrapper(StickyGridHeadersSimpleAdapter delegate) {
			this.delegate = delegate;
			delegate.registerDataSetObserver(observer);
			// Grouped at once so counts are ready when GridAdapter builds in its constructor.
			group();
		}

		/**
		 * Called only from GridAdapter.detach.
		 */
		private void release() {
			delegate.unregisterDataSetObserver(observer);
		}

		/**
		 * Groups are runs, not distinct ids: header ids 7,7,9,7 give starts 0,2,3. An empty
		 * delegate gives no groups.
		 */
		private void group() {
			headerStarts.clear();
			for (int i = 0; i < delegate.getCount(); i++) {
				if (i == 0 || delegate.getHeaderId(i) != delegate.getHeaderId(i - 1)) {
					headerStarts.add(i);
				}
			}
		}

		@Override
		public int getNumHeaders() {
			return headerStarts.size();
		}

		@Override
		public int getCountForHeader(int header) {
			// A group ends where the next starts, the last at the delegate's count. With starts
			// 0,2,3 and 4 items, group 2 holds 4 - 3 = 1 item.
			int end = header + 1 < headerStarts.size() ? headerStarts.get(header + 1) : delegate.getCount();
			return end - headerStarts.get(header);
		}

		@Override
		public View getHeaderView(int header, View convertView, ViewGroup parent) {
			// The header view is made from the group's first item position.
			return delegate.getHeaderView(headerStarts.get(header), convertView, parent);
		}

		@Override
		public int getCount() {
			return delegate.getCount();
		}

		@Override
		public Object getItem(int position) {
			return delegate.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return delegate.getItemId(position);
		}

		@Override
		public int getItemViewType(int position) {
			return delegate.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return delegate.getViewTypeCount();
		}

		@Override
		public boolean isEnabled(int position) {
			return delegate.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return delegate.getView(position, convertView, parent);
		}
	}

	/** The cells of the grid: headers, items and empty fillers, row by row. */
	private class GridAdapter extends BaseAdapter {

		/**
		 * Both markers are negative, so any cell value >= 0 is an item position; itemPosition,
		 * isEnabled and getItem rely on this.
		 */
		private static final int HEADER = -2;
		private static final int FILLER = -1;

		private final StickyGridHeadersBaseAdapter grouped;
		/**
		 * Any data change rebuilds the whole cell layout.
		 */
		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				rebuild();
			}

			@Override
			public void onInvalidated() {
				rebuild();
			}
		};
		/** For each cell: the item position (>= 0), HEADER or FILLER. */
		private int[] cells = new int[0];
		/** For each cell: the header it belongs to. */
		private int[] headers = new int[0];
		/**
		 * Column count the cells were built for; onMeasure compares it with the current one.
		 */
		int columns;

		GridAdapter(StickyGridHeadersBaseAdapter grouped) {
			this.grouped = grouped;
			grouped.registerDataSetObserver(observer);
			build();
		}

		void detach() {
			grouped.unregisterDataSetObserver(observer);
			if (grouped instanceof SimpleAdapterWrapper) {
				((SimpleAdapterWrapper) grouped).release();
			}
		}

		void rebuild() {
			build();
			notifyDataSetChanged();
		}

		/**
		 * Item positions count up across groups, so group h's items must follow group h-1's in the
		 * grouped adapter's order. Example with 3 columns and groups of 2 and 4 items: H F F 0 1
		 * F, then H F F 2 3 4 5 F F, 15 cells in all.
		 */
		private void build() {
			columns = columns();
			List<int[]> list = new ArrayList<int[]>();
			int position = 0;
			for (int h = 0; h < grouped.getNumHeaders(); h++) {
				list.add(new int[] { HEADER, h });
				for (int i = 1; i < columns; i++) {
					list.add(new int[] { FILLER, h });
				}
				int count = grouped.getCountForHeader(h);
				for (int i = 0; i < count; i++) {
					list.add(new int[] { position++, h });
				}
				// Pads the last item row to full width; zero when the count is a multiple of
				// columns, including a group with no items, which keeps only its header row.
				int rest = count % columns == 0 ? 0 : columns - count % columns;
				for (int i = 0; i < rest; i++) {
					list.add(new int[] { FILLER, h });
				}
			}
			cells = new int[list.size()];
			headers = new int[list.size()];
			for (int i = 0; i < cells.length; i++) {
				cells[i] = list.get(i)[0];
				headers[i] = list.get(i)[1];
			}
		}

		int itemPosition(int cell) {
			// Out-of-range cells give -1, so a click that arrives after a rebuild shrank the grid
			// is dropped.
			return cell >= 0 && cell < cells.length ? cells[cell] : -1;
		}

		@Override
		public int getCount() {
			return cells.length;
		}

		@Override
		public Object getItem(int cell) {
			return cells[cell] >= 0 ? grouped.getItem(cells[cell]) : null;
		}

		@Override
		public long getItemId(int cell) {
			return cells[cell] >= 0 ? grouped.getItemId(cells[cell]) : -1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False so the grid asks isEnabled per cell and headers and fillers stay unclickable.
			return false;
		}

		@Override
		public boolean isEnabled(int cell) {
			return cells[cell] >= 0 && grouped.isEnabled(cells[cell]);
		}

		@Override
		public int getViewTypeCount() {
			// Two types beyond the grouped adapter's: with 1 item type, items use 0, headers 1 and
			// fillers 2, so recycled views never cross kinds.
			return grouped.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int cell) {
			if (cells[cell] == HEADER) {
				return grouped.getViewTypeCount();
			}
			if (cells[cell] == FILLER) {
				return grouped.getViewTypeCount() + 1;
			}
			return grouped.getItemViewType(cells[cell]);
		}

		@Override
		public View getView(int cell, View convertView, ViewGroup parent) {
			if (cells[cell] == HEADER) {
				return grouped.getHeaderView(headers[cell], convertView, parent);
			}
			if (cells[cell] == FILLER) {
				// Reusing convertView is sound because recycling by view type only hands filler
				// views to filler cells.
				return convertView != null ? convertView : new View(parent.getContext());
			}
			return grouped.getView(cells[cell], convertView, parent);
		}
	}
}
