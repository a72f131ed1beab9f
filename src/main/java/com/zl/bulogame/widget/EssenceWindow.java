/*
 * A popup window holding two drag-enabled grids. The first grid is filled with the strings "data0"
 * to "data9" and the second with "data10" to "data19". Each grid gets its own LoadMoreAdapter that
 * writes an item's string into btn_content. The window registers itself as the change listener of
 * both grids.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class EssenceWindow extends PopupWindow implements DragGridView.OnChanageListener{

	private Context context;
	private DragGridView gridFirst;
	private DragGridView gridSecond;
	private View contentView;
	private List firstData;
	private List secondData;
	
	public EssenceWindow(Context context) {
		this.context = context;
		init();
	}

	private void init() {
		// The lists must be filled before initVindow, which hands them to the adapters.
		initData();
		initVindow();
	}

	private void initData() {
		// Each list is built from plain strings formed by appending the loop index to "data".
		firstData = new ArrayList<String>();
		secondData = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			firstData.add("data"+i);
		}
		for (int i = 10; i < 20; i++) {
			secondData.add("data"+i);
		}
	}

	
	private void initVindow() {
		contentView = View.inflate(context,R.layout.window_essence, null);
		gridFirst = (DragGridView) contentView.findViewById(R.id.mGridView1);
		gridSecond = (DragGridView) contentView.findViewById(R.id.mGridView2);
		gridFirst.setAdapter(buildAdapter(firstData));
		gridSecond.setAdapter(buildAdapter(secondData));
		gridFirst.setOnChangeListener(this);
		gridSecond.setOnChangeListener(this);
        //setting
		this.setContentView(contentView);
		this.setOutsideTouchable(true);
		this.setFocusable(true);
		// Giving the popup a background drawable, together with setOutsideTouchable and
		// setFocusable, lets a touch outside the window dismiss it.
		this.setBackgroundDrawable(new ColorDrawable());
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
	}
	
	/**
	 * Each call wraps the given list in a new adapter that fills one item view per string.
	 */
	private LoadMoreAdapter buildAdapter(List data){
		return new LoadMoreAdapter<String>(context,R.layout.item_essence_window, data) {
			@Override
			protected void convert(ViewHolder holder, String item) {
				holder.setText(R.id.btn_content, item);
			}
		};
	}

	@Override
	public void OnPreChange(int i) {
		
	}

	@Override
	public void onChange(int from, int to) {
		
	}
}
