/*
 * List adapter that draws NotifyBean notifications into recycled rows. Each bind sets the relative
 * top date, then hides the see-more area, portrait and content before showing the parts that the
 * bean's type uses. Types 0, 1, 2 and 8 set the title and date; types 1, 2 and 8 also load the
 * face image, and types 0, 1 and 2 show content. Any other type only updates the top date.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.NotifyBean;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.AppUtil;

import java.util.List;

public class NotifyAdapter extends BaseAdapter{
	private Context context;
	private List items;
	DisplayImageOptions imageOptions;
	Userinfo userinfo;
	private boolean loaded = false;;
	
	public NotifyAdapter(Context context, List items) {
		super();
		this.context = context;
		this.items = items;
		imageOptions = buildImageOptions();
		userinfo = Global.get().getUserinfo();
	}
	
	/**
	 * ARGB_8888 keeps full color and alpha for faces, and IN_SAMPLE_INT shrinks large images by a
	 * whole-number factor when decoding.
	 */
	private DisplayImageOptions buildImageOptions(){
		DisplayImageOptions opts = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
		return opts;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		View view = null;
		
		if(convertView == null){
			view = LayoutInflater.from(context).inflate(R.layout.dynamic_notify_list_item, null);
			vh = new ViewHolder(view);
			view.setTag(vh);
		}else{
			view = convertView;
			vh = (ViewHolder)view.getTag();
		}
		NotifyBean bean = (NotifyBean)items.get(position);
		vh.topDateView.setText(AppUtil.formatRelativeTime(context, bean.getDateline(), false));
		// All three are reset on every bind because rows are recycled. Without this, a row would
		// keep the visibility left by its previous notification type.
		vh.seeMoreLayout.setVisibility(View.GONE);
		vh.portraitLayout.setVisibility(View.GONE);
		vh.contentView.setVisibility(View.GONE);
		// Type 0 is a text notice with content and no portrait.
		if(bean.getType() == 0){
			vh.contentView.setVisibility(View.VISIBLE);
			vh.titleView.setText(bean.getTitle());
			vh.dateView.setText(AppUtil.formatChineseDate(bean.getDateline()));
			vh.contentView.setText(bean.getContent());
		}else if(bean.getType() == 1){
			vh.portraitLayout.setVisibility(View.VISIBLE);
			vh.contentView.setVisibility(View.VISIBLE);
			vh.titleView.setText(bean.getTitle());
			vh.dateView.setText(AppUtil.formatChineseDate(bean.getDateline()));
			ImageLoader.getInstance().displayImage(bean.getFace(), vh.faceView, imageOptions);
			vh.contentView.setText(bean.getContent());
		}else if(bean.getType() == 2){
			vh.titleView.setText(bean.getTitle());
			vh.dateView.setText(AppUtil.formatChineseDate(bean.getDateline()));
			vh.portraitLayout.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(bean.getFace(), vh.faceView, imageOptions);
			if(TextUtils.isEmpty(bean.getContent())){
				vh.contentView.setVisibility(View.VISIBLE);
				vh.contentView.setText("无内容");
			}else{
				vh.contentView.setVisibility(View.VISIBLE);
				vh.contentView.setText(bean.getContent());
			}
		}else if(bean.getType() == 8){
			vh.portraitLayout.setVisibility(View.VISIBLE);
			vh.titleView.setText(bean.getTitle());
			vh.dateView.setText(AppUtil.formatChineseDate(bean.getDateline()));
			ImageLoader.getInstance().displayImage(bean.getFace(), vh.faceView, imageOptions);
		}
		return view;
	}
	
	/**
	 * Holds the row's child views, found once when the row is inflated.
	 */
	static class ViewHolder{
		public final TextView dateView;
		public final FrameLayout portraitLayout;
		public final LinearLayout seeMoreLayout;
		public final TextView titleView;
		public final ImageView faceView;
		public final TextView contentView;
		public final TextView topDateView;
		
		public ViewHolder(View rootView){
			titleView = (TextView)rootView.findViewById(R.id.title_tv);
			dateView = (TextView)rootView.findViewById(R.id.txt_date);
			faceView = (ImageView)rootView.findViewById(R.id.iv_head);
			contentView = (TextView)rootView.findViewById(R.id.txt_content);
			topDateView = (TextView)rootView.findViewById(R.id.txt_top_date);
			portraitLayout = (FrameLayout)rootView.findViewById(R.id.layout_portrait);
			seeMoreLayout = (LinearLayout)rootView.findViewById(R.id.layout_see_more);
		}
	}
}
