/*
 * Supplies an adapter view with one TextView per label showing the label name. Item ids are the
 * positions.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ColumnCategoriesLabelModel;

import java.util.ArrayList;
import java.util.List;

public class ColumnLabelAdapter extends BaseAdapter {

    private List labels;
    private Context context;

    public ColumnLabelAdapter(Context context, List labels) {
        this.context = context;
        // Copies the caller's list, so later changes to that list do not affect this adapter.
        this.labels = new ArrayList<>();
        this.labels.addAll(labels);
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.column_category_label, parent, false);
        }
        // The column_category_label layout's root must itself be a TextView, since both inflated
        // and recycled views are cast directly.
        TextView textView = (TextView) convertView;
        textView.setText(((ColumnCategoriesLabelModel)labels.get(position)).getLabelName());
        return convertView;
    }
}
