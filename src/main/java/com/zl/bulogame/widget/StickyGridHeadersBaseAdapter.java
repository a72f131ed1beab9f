/*
 * Adapter for a grid grouped under headers: the number of headers, the items under each, and each
 * header's view.
 */
package com.zl.bulogame.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter{

	
	    int getNumHeaders();

	    int getCountForHeader(int header);

	    View getHeaderView(int position, View convertView, ViewGroup parent);
}
