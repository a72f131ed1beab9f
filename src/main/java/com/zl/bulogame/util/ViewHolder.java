/*
 * Row holder for adapter views. get either inflates a new row and stores the holder in its tag, or
 * takes the holder back from a recycled row. Child views found by id are cached per holder, so
 * each id is looked up once for each row view. The setters all go through that cache.
 */
package com.zl.bulogame.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 列表行的通用 ViewHolder: 行 view 的 tag 里存放自身, 查过的子 view 缓存在 SparseArray 里.
 * 设置方法返回自身, 可以连写.
 */
public class ViewHolder {
	private final View convertView;
	/**
	 * The cache lives as long as the row view, so recycled rows keep their lookups.
	 */
	private final SparseArray<View> views = new SparseArray<View>();
	/**
	 * Reset on every get, because a recycled row can show a different position.
	 */
	private int position;

	private ViewHolder(Context context, ViewGroup parent, int layoutRes) {
		convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		// Storing the holder in the tag is what lets get reuse it for a recycled row.
		convertView.setTag(this);
	}

	/** convertView 为空时从 layoutRes 新建一行, 否则复用它的 holder */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutRes, int position) {
		// A non-null convertView must have been created by this class, or the tag cast fails.
		ViewHolder holder = convertView == null ? new ViewHolder(context, parent, layoutRes)
				: (ViewHolder) convertView.getTag();
		holder.position = position;
		return holder;
	}

	public View getView() {
		return convertView;
	}

	public int getPosition() {
		return position;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int id) {
		View view = views.get(id);
		if (view == null) {
			// Looked up in the row only on first use; later calls return the cached view.
			view = convertView.findViewById(id);
			views.put(id, view);
		}
		// The cast is unchecked, so a wrong type parameter fails only where the caller uses the
		// result.
		return (T) view;
	}

	public ViewHolder setText(int id, CharSequence text) {
		((TextView) getView(id)).setText(text);
		return this;
	}

	public ViewHolder setImage(int id, String url, DisplayImageOptions options) {
		// The shared ImageLoader loads the URL into the row's ImageView; a recycled row simply
		// gets the new URL.
		ImageLoader.getInstance().displayImage(url, (ImageView) getView(id), options);
		return this;
	}

	public ViewHolder setOnClickListener(int id, View.OnClickListener listener) {
		getView(id).setOnClickListener(listener);
		return this;
	}

	public ViewHolder setTag(int id, Object tag) {
		getView(id).setTag(tag);
		return this;
	}

	public ViewHolder setVisibility(int id, int visibility) {
		getView(id).setVisibility(visibility);
		return this;
	}
}
