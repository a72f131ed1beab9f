/*
 * Supplies list rows for advert items of type MallAdvertModel, choosing one of two row layouts per
 * item by its width and filling that layout from the item's fields. getView picks the type, then
 * inflates a row and caches a holder only when no recycled row is passed in, and hands the holder
 * to the matching bind method. Callers feed data through addItems and clearItems. The two holder
 * classes share the empty ViewHolder marker so one tag slot can carry either, and pictures load
 * asynchronously through the shared ImageLoader instance with options built on each bind.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.MallAdvertModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecommendAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	/**
	 * Raw list; every element must be a MallAdvertModel, since getItemViewType and getView cast
	 * each one.
	 */
	private List items;

	public RecommendAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		items = new ArrayList();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types let the ListView recycle a row only into a slot of the same type, which keeps
		// the holder casts in getView valid.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Width decides the layout: above 300 gives type 0 (big picture), so a width of exactly
		// 300, or of 120, gives type 1 (small picture).
		MallAdvertModel advert = (MallAdvertModel) items.get(position);
		if (advert.getWidth() > 300) {
			return 0;
		}
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh row is inflated and has its child views looked up once; a recycled row
		// brings its holder back through the tag.
		if (convertView == null) {
			switch (getItemViewType(position)) {
			case 0:
				convertView = inflater.inflate(
						R.layout.community_recommend_big_picture_item, parent,
						false);
				holder = new BigPictureHolder();
				initBigPictureViews((BigPictureHolder) holder, convertView);
				break;
			case 1:
				convertView = inflater.inflate(
						R.layout.community_recommend_small_picture_item,
						parent, false);
				holder = new SmallPictureHolder();
				initSmallPictureViews((SmallPictureHolder) holder, convertView);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Binding runs on every call, new or recycled, so each bind method must overwrite every
		// view it may have changed for an earlier item.
		switch (getItemViewType(position)) {
		case 0:
			bindBigPicture((BigPictureHolder) holder,
					(MallAdvertModel) getItem(position));
			break;
		case 1:
			bindSmallPicture((SmallPictureHolder) holder,
					(MallAdvertModel) getItem(position));
			break;
		}
		return convertView;
	}

	/**
	 * Neither this nor clearItems notifies observers, so callers must call notifyDataSetChanged
	 * afterwards for the list to redraw.
	 */
	public void addItems(List adverts) {
		items.addAll(adverts);
	}

	public void clearItems() {
		items.clear();
	}

	/**
	 * Empty marker so holders of both layouts can share one tag and one local variable.
	 */
	interface ViewHolder {

	}

	static class SmallPictureHolder implements ViewHolder {
		TextView title;
		TextView content;
		TextView discuzName;
		TextView readCount;
		ImageView picture;
	}

	static class BigPictureHolder implements ViewHolder {
		TextView title;
		TextView nickname;
		TextView content; // 内容
		TextView discuzName;
		TextView readCount;
		ImageView portrait; // 头像
		ImageView picture; // 图片
	}

	/**
	 * Options for the round portrait: the RoundedBitmapDisplayer radius of 90 rounds the corners,
	 * the white rounded drawable stands in while loading, on failure and for an empty URI, and
	 * resetViewBeforeLoading clears any image left from a recycled row.
	 */
	private static DisplayImageOptions roundedOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.drawable_round_white_rect)
				.showImageOnFail(R.drawable.drawable_round_white_rect)
				.showImageForEmptyUri(R.drawable.drawable_round_white_rect)
				.displayer(new RoundedBitmapDisplayer(90))
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	/**
	 * Options for the main picture, with the same caching and reset as the portrait but a plain
	 * white placeholder and no rounding.
	 */
	private static DisplayImageOptions pictureOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.bg_white_pic)
				.showImageOnFail(R.drawable.bg_white_pic)
				.showImageForEmptyUri(R.drawable.bg_white_pic)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	private void initBigPictureViews(BigPictureHolder holder, View root) {
		holder.content = (TextView) root.findViewById(R.id.tv_content);
		holder.discuzName = (TextView) root.findViewById(R.id.tv_discuz_name);
		holder.nickname = (TextView) root.findViewById(R.id.tv_nickname);
		holder.picture = (ImageView) root.findViewById(R.id.iv_picture);
		holder.portrait = (ImageView) root.findViewById(R.id.iv_portrait);
		holder.readCount = (TextView) root.findViewById(R.id.tv_read_count);
		holder.title = (TextView) root.findViewById(R.id.tv_title);
	}

	private void initSmallPictureViews(SmallPictureHolder holder, View root) {
		holder.content = (TextView) root.findViewById(R.id.tv_content);
		holder.discuzName = (TextView) root.findViewById(R.id.tv_discuz_name);
		holder.picture = (ImageView) root.findViewById(R.id.iv_picture);
		holder.readCount = (TextView) root.findViewById(R.id.tv_read_count);
		holder.title = (TextView) root.findViewById(R.id.tv_title);
	}

	private void bindBigPicture(BigPictureHolder holder, MallAdvertModel item) {
		ImageLoader.getInstance().displayImage(item.getPicture(),
				holder.picture, pictureOptions());
		holder.title.setText(item.getTitle());
		holder.content.setText(item.getContent());
		// Advert type 1 carries author details in its value map under face, nickname and
		// readCounts; a read count of 12 shows as 12 followed by 浏览. Both branches set visibility
		// because a recycled row may still show views left from an item of the other kind.
		if (item.getAdvertType() == 1) {
			holder.portrait.setVisibility(View.VISIBLE);
			holder.nickname.setVisibility(View.VISIBLE);
			holder.readCount.setVisibility(View.VISIBLE);
			Map data = item.getValueMap();
			ImageLoader.getInstance().displayImage(
					(String) data.get("face"), holder.portrait,
					roundedOptions());
			holder.nickname.setText((String) data.get("nickname"));
			holder.readCount.setText((Integer) data.get("readCounts") + "浏览");
			holder.discuzName.setText(item.getTag());
		} else {
			holder.portrait.setVisibility(View.GONE);
			holder.nickname.setVisibility(View.GONE);
			holder.readCount.setVisibility(View.GONE);
		}
	}

	private void bindSmallPicture(SmallPictureHolder holder,
			MallAdvertModel item) {
		ImageLoader.getInstance().displayImage(item.getPicture(),
				holder.picture, pictureOptions());
		// Same split as the big layout, but here only the read count and tag depend on the advert
		// type; title and content are set for every item.
		if (item.getAdvertType() == 1) {
			holder.readCount.setVisibility(View.VISIBLE);
			Map data = item.getValueMap();
			holder.readCount.setText((Integer) data.get("readCounts") + "浏览");
			holder.discuzName.setText(item.getTag());
		} else {
			holder.readCount.setVisibility(View.GONE);
		}
		holder.title.setText(item.getTitle());
		holder.content.setText(item.getContent());
	}

}
