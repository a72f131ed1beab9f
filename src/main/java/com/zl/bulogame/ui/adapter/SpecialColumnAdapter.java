/*
 * Grid adapter for special-column items, grouped under sticky headers by category id. Items are
 * read from the list by position and cast to SpecialColumnModel. buildHeaderPositions numbers each
 * category in order of first appearance, and getHeaderView uses that number to pick the header's
 * indicator icon. It must therefore run after the list is filled and before headers are drawn.
 * Item and header views are recycled through holders stored as view tags.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SpecialColumnModel;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.widget.StickyGridHeadersSimpleAdapter;

import java.util.List;

public class SpecialColumnAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private static final String TAG = SpecialColumnAdapter.class.getSimpleName();

    private List items;
    private LayoutInflater inflater;
    private int headerLayoutId;
    private int itemLayoutId;
    /**
     * Maps a category id to the ordinal of its header; a category with no entry reads as -1.
     */
    private SparseIntArray sectionIndices;

    public SpecialColumnAdapter(Context context, List items, int headerLayoutId, int itemLayoutId) {
        init(context, items, headerLayoutId, itemLayoutId);
    }

    private void init(Context context, List items, int headerLayoutId, int itemLayoutId) {
        this.items = items;
        this.headerLayoutId = headerLayoutId;
        this.itemLayoutId = itemLayoutId;
        this.inflater = LayoutInflater.from(context);
        this.sectionIndices = new SparseIntArray();

    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Each time the category id changes from the previous item, it is given the next ordinal. For
     * example, ids [5,5,7,9] give {5:0, 7:1, 9:2}. Because previousChar starts at 0, a leading
     * category with id 0 gets no entry. A category that reappears after another one is overwritten
     * with its later ordinal.
     */
    public void buildHeaderPositions() {
        int previousChar = 0;
        int headerPosition = 0;

        for (int i = 0; i < items.size(); i++) {
            int currChar = ((SpecialColumnModel) items.get(i)).getCategoryId();
            if (previousChar != currChar) {
                previousChar = ((SpecialColumnModel) items.get(i)).getCategoryId();
                sectionIndices.put(previousChar, headerPosition);
                headerPosition++;
            }
        }
    }

    @Override
    public long getHeaderId(int position) {
        // The category id is returned as the header id, so the category decides which header an
        // item falls under.
        return getModel(position).getCategoryId();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(headerLayoutId, parent, false);

            vh = new HeaderViewHolder();
            vh.titleView = (TextView) convertView.findViewById(R.id.tv_header);
            vh.indicatorView = (ImageView) convertView.findViewById(R.id.iv_indicator);

            convertView.setTag(vh);
        } else {
            vh = (HeaderViewHolder) convertView.getTag();
        }
        SpecialColumnModel item = getModel(position);
        vh.titleView.setText(item.getCategoryName());

        int categoryId = item.getCategoryId();
        // Only the first three header ordinals get an icon; a fourth or later category, or an id
        // missing from the map, takes the default branch.
        switch (sectionIndices.get(categoryId, -1)) {
            case 0:
                vh.indicatorView.setImageResource(R.drawable.ic_three_circle);//set indicator to visible
                vh.indicatorView.setVisibility(View.VISIBLE);
                break;
            case 1:
                vh.indicatorView.setImageResource(R.drawable.ic_book);
                vh.indicatorView.setVisibility(View.VISIBLE);
                break;
            case 2:
                vh.indicatorView.setImageResource(R.drawable.ic_medical);
                vh.indicatorView.setVisibility(View.VISIBLE);
                break;

            default:
                // Clearing the bitmap stops a recycled header from keeping the previous category's
                // icon.
                vh.indicatorView.setImageBitmap(null);//invisible indicator
                vh.indicatorView.setVisibility(View.GONE);
                break;
        }
        Logger.debug(TAG, "headview indicator position " + position);
        return convertView;
    }

    public SpecialColumnModel getModel(int position) {
        return (SpecialColumnModel) items.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return getModel(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutId, parent, false);//not layout id of header
            vh = new ItemViewHolder();
            vh.labelView = (TextView) convertView.findViewById(R.id.tv_content);

            convertView.setTag(vh);
        } else {
            vh = (ItemViewHolder) convertView.getTag();
        }

        //set adapter data
        SpecialColumnModel item = getModel(position);
        vh.labelView.setText(item.getLabelName());

        return convertView;
    }

    protected class ItemViewHolder {
        public TextView labelView;
    }

    protected class HeaderViewHolder {
        public TextView titleView;
        public ImageView indicatorView;
    }
}
