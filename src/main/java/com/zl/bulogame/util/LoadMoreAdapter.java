/*
 * List adapter base that keeps its own copy of the items and, when hasFooter is true, adds one row
 * after them showing a spinning progress bar. Item rows use view type 0 and are filled by a
 * subclass's convert through a ViewHolder; the footer uses type 1, so recycled footer views are
 * only handed back for the footer. add, addAll and clear change the copy and refresh the list.
 */
package com.zl.bulogame.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public abstract class LoadMoreAdapter<T> extends BaseAdapter{
	public static final String TAG = LoadMoreAdapter.class.getSimpleName();
	private final Context context;
	private final List items;
	private final int layoutRes;
	private boolean hasFooter = false;
	
	public LoadMoreAdapter(Context context, int layoutRes, List items) {
		// Copying means later changes to the caller's list do not reach the adapter.
		this.items = items == null ? new ArrayList() : new ArrayList(items);
		this.context = context;
		this.layoutRes = layoutRes;
	}
	
	@Override
	public int getCount() {
		int fc = hasFooter ? 1:0; 
		return items.size() + fc;
	}

	@Override
	public Object getItem(int position) {
		// The footer position has no item, so null is returned.
		if(position >= items.size()) {
			return null;
		}else {
			return items.get(position);
		}
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		
		return position >= items.size()? 1 : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View target;
		if(getItemViewType(position) == 0) {
			ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutRes, position);
			Object obj = getItem(position);
			convert(holder, (T) obj);
			target = holder.getView();
		}else {
			target = createIndeterminateProgressView(convertView, parent);
		}
		
		return target;
	}

	private View createIndeterminateProgressView(View convertView, ViewGroup parent) {
		View target;
		// A recycled view here is an earlier footer, because only type 1 views are passed back for
		// this position.
		if(convertView == null) {
			target = new FrameLayout(context);
			FrameLayout frame = (FrameLayout) target;
			frame.setForegroundGravity(Gravity.CENTER);
			frame.addView(new ProgressBar(context));
		}else {
			target = convertView;
		}
		return target;
	}
	
	@Override
	public boolean isEnabled(int position) {
		
		// The footer row cannot be selected or clicked.
		return position <  items.size();
	}
	
	public void add(Object item) {
		items.add(item);
		notifyDataSetChanged();
	}
	
	public void addAll(List items) {
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}
	
	protected abstract void convert(ViewHolder holder, T obj);
}
