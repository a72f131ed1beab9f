/*
 * Drives an expandable list of column categories. Each group row shows a category's name and icon,
 * and its single child row is a GridView. The children list holds one ListAdapter per group,
 * matched to groups by index. Each grid carries its group index as a tag, so onItemClick can find
 * the tapped label and open SpecialColumnDetail with its id and name. GroupIconLoadingListener
 * sizes each group icon from the loaded bitmap.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ColumnCategoriesModelV2;
import com.zl.bulogame.ui.SpecialColumnDetail;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ColumnCategoryAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemClickListener {

    /**
     * Tag used when logging the tapped label name.
     */
    private static final String logTag = ColumnCategoryAdapter.class.getSimpleName();
    Context context;

    /**
     * Both lists are private copies of the caller's lists, so later changes to those lists do not
     * reach the adapter. setGroups and setChildren replace the contents.
     */
    private List groups;
    /**
     * Element i must be a ListAdapter for group i. getChildView reads it by group index, so this
     * list needs at least as many entries as groups.
     */
    private List children;

    private DisplayImageOptions displayOptions;
    private int itemWidth;

    public ColumnCategoryAdapter(Context context, List groups, List children) {
        this.groups = new ArrayList<>();
        this.groups.addAll(groups);
        this.children = new ArrayList<>();
        this.children.addAll(children);
        this.context = context;
        displayOptions = buildDisplayOptions();
        itemWidth = AppUtil.getScreenWidth(context);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Exactly one child per group: the grid holding that group's labels.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * The child row is built from the children list by index, not through this method, so it
     * returns null.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Expanded groups get the up arrow and an INVISIBLE divider that still keeps its space.
     * Collapsed groups get the down arrow and a visible divider.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.column_category_group, parent, false);
            GroupHolder holder = new GroupHolder();
            holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            holder.dividerView = convertView.findViewById(R.id.iv_divider);
            convertView.setTag(holder);
        }
        GroupHolder holder = (GroupHolder) convertView.getTag();
        if (isExpanded) {
            holder.arrowView.setImageResource(R.drawable.ic_column_arrow_up);
            holder.dividerView.setVisibility(View.INVISIBLE);
        } else {
            holder.arrowView.setImageResource(R.drawable.ic_column_arrow_down);
            holder.dividerView.setVisibility(View.VISIBLE);
        }
        holder.titleView.setText(((ColumnCategoriesModelV2) groups.get(groupPosition)).getCategoryName());
        // The icon URL tag lets GroupIconLoadingListener resize the view only while the view still
        // belongs to this group.
        holder.iconView.setTag(((ColumnCategoriesModelV2) groups.get(groupPosition)).getIcon());
        // Two requests go out for the same URL. The loadImage listener sizes the view from the
        // bitmap width, and displayImage shows the image with the placeholder options.
        ImageLoader.getInstance().loadImage(((ColumnCategoriesModelV2) groups.get(groupPosition)).getIcon(),
                displayOptions, new GroupIconLoadingListener(this, holder.iconView));
        ImageLoader.getInstance().displayImage(((ColumnCategoriesModelV2) groups.get(groupPosition)).getIcon(),
                holder.iconView, displayOptions);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GridHolder gridHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.column_category_label_container, parent, false);
            gridHolder = new GridHolder();
            gridHolder.gridView = (GridView) convertView.findViewById(R.id.gridview);
            // The adapter itself takes grid item taps, which is why isChildSelectable returns
            // false.
            gridHolder.gridView.setOnItemClickListener(this);
            convertView.setTag(gridHolder);
        } else {
            gridHolder = (GridHolder) convertView.getTag();
        }
        // The grid's adapter is replaced on every bind because a recycled child row may have
        // belonged to another group. The tag set next is the index onItemClick reads.
        gridHolder.gridView.setAdapter((ListAdapter)children.get(groupPosition));
        gridHolder.gridView.setTag(groupPosition);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Replaces the group contents and refreshes the list.
     */
    public void setGroups(List groups) {
        this.groups.clear();
        this.groups.addAll(groups);
        notifyDataSetChanged();
    }

    /**
     * Replaces the child adapters without calling notifyDataSetChanged. Grids pick up the new
     * adapters when their rows are next bound, for example after setGroups.
     */
    public void setChildren(List children) {
        this.children.clear();
        this.children.addAll(children);
    }

    /**
     * Returns a copy, so callers cannot change the adapter's groups through it.
     */
    public List getGroups() {
        return new ArrayList(groups);
    }

    /**
     * A transparent placeholder shows while loading, on failure and for an empty URI.
     * ImageScaleType.NONE keeps the original bitmap size, which GroupIconLoadingListener uses to
     * size the view.
     */
    private DisplayImageOptions buildDisplayOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .cacheInMemory(true).cacheOnDisk(true)
                        .showImageOnLoading(R.drawable.transparent_background)
                        .showImageOnFail(R.drawable.transparent_background)
                        .showImageForEmptyUri(R.drawable.transparent_background)
                        .imageScaleType(ImageScaleType.NONE)
                        .build();
    }

    /**
     * The group index comes from the grid's tag and the label from the tapped position. For
     * example, tag 2 with position 3 opens the fourth label of the third category.
     * FLAG_ACTIVITY_NEW_TASK is set because Android requires it when starting an activity from a
     * context that is not an Activity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(context, SpecialColumnDetail.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tid", ((ColumnCategoriesModelV2)groups.get((int) parent.getTag())).getLabels().get(position).getLabelId());
        intent.putExtra("name", ((ColumnCategoriesModelV2)groups.get((int) parent.getTag())).getLabels().get(position).getLabelName());
        context.startActivity(intent);
        Logger.log(logTag, ((ColumnCategoriesModelV2)groups.get((int) parent.getTag())).getLabels().get(position).getLabelName());
    }

    /**
     * Views of one group row, cached as its tag.
     */
    static class GroupHolder {
        ImageView arrowView;
        TextView titleView;
        ImageView iconView;
        View dividerView;
    }

    static class GridHolder {
        GridView gridView;
    }
}
