/*
 * List adapter that draws followed posts and replies, each a FollowBean, into recycled rows whose
 * views are held in a ViewHolder. Only items with mtype 1 are filled in. A row counts as a reply
 * when its reply JSON carries a uid or its floor is not 1; a reply takes its date, content and
 * picture from that JSON, and any other row takes them from the bean. Picture size is limited by
 * computeSize to three quarters of the screen width before ImageLoader fetches the image. When
 * clickable is set, tapping an avatar opens either the user's own profile or another user's.
 */
package com.zl.bulogame.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.MyProfileOther;
import com.zl.bulogame.ui.MyProfileSelf;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.util.ToastUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowAdapter extends BaseAdapter implements View.OnClickListener{
	/**
	 * Raw list of FollowBean objects. setItems swaps it without notifying, so callers call
	 * notifyDataSetChanged themselves.
	 */
	private List items = null;
	private Context context = null;
	private DisplayImageOptions faceOptions;
	private DisplayImageOptions picOptions;
	/**
	 * Three quarters of the screen width in pixels; for example, 720 on a 960-pixel-wide screen.
	 * computeSize caps picture width at this value.
	 */
	private int maxWidth;
	private boolean clickable;
	int femaleColor;
	int maleColor;
	public void setItems(List items) {
		this.items = items;
	}
	public FollowAdapter(Context context, List items, boolean clickable){
		this.context = context;
		this.items = items;
		this.picOptions = buildPicOptions();
		this.faceOptions = buildFaceOptions();
		this.maxWidth = (int)(this.context.getResources().getDisplayMetrics().widthPixels * 0.75);
		this.clickable = clickable;
		this.femaleColor = context.getResources().getColor(R.color.female_moderator_name_color);
		this.maleColor = context.getResources().getColor(R.color.male_moderator_name_color);
	}
	
	/**
	 * RGB_565 uses two bytes per pixel instead of four, halving the memory for post pictures. The
	 * transparent stub shows while the picture loads.
	 */
	private DisplayImageOptions buildPicOptions(){
		return new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheOnDisc()
		.showStubImage(R.drawable.transparent_background)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
	}
	
	private DisplayImageOptions buildFaceOptions(){
		return new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
	}
	
	
	/**
	 * Returns {width, height}. Widths up to maxWidth pass through unchanged. A wider image has the
	 * same number of pixels taken off both sides, so its height is not scaled in proportion. If
	 * that leaves a side at zero or below, the height is instead divided by the width ratio.
	 * Example with maxWidth 720: 1000×200 gives reduce 280 and height -80, so the height becomes
	 * 200/(1000/720) = 144.
	 */
	private int[] computeSize(int origialWidth, int oriHeight){
		int[] result = new int[2];
		if(origialWidth > maxWidth){
			int reduce = origialWidth - maxWidth;
			result[0] = origialWidth - reduce;
			result[1] = oriHeight - reduce;
			if(result[0] <= 0 || result[1] <= 0){
				result[1] = (int)(oriHeight / (Float.valueOf(origialWidth) / Float.valueOf(result[0])));
			}
		}else{
			result[0] = origialWidth;
			result[1] = oriHeight;
		}
		return result;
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
		// New rows are inflated and tagged with a ViewHolder; recycled rows reuse theirs. Any
		// field left unset on a path keeps the value from the row's previous item.
		if(convertView == null){
			view =LayoutInflater.from(context).inflate(R.layout.dynamic_msg_list_item_new, null);
			vh = new ViewHolder(view);
			view.setTag(vh);
		}else{
			view = convertView;
			vh = (ViewHolder) view.getTag();
		}
		FollowBean follow = (FollowBean) items.get(position);
		switch (follow.getMtype()) {
		case 1:
			if(clickable){
				// onClick reads this uid tag back.
				vh.faceView.setTag(follow.getUid());
				vh.faceView.setOnClickListener(this);
			}
			int floor = follow.getFloor();
			// Starts as an empty object so the has calls below work when the reply string is
			// empty. A parse error is ignored and leaves the object empty.
			JSONObject detailObj = new JSONObject();
			if(!TextUtils.isEmpty(follow.getReply())){
				try {
					detailObj = new JSONObject(follow.getReply());
				} catch (JSONException e) {
				}
			}
			// Reply case: the JSON carries a uid, or the floor is anything but 1. Floor 1 with no
			// uid in the JSON is shown as the original post.
			if((detailObj != null && detailObj.has("uid")) || floor != 1){//回复
				vh.dateView.setVisibility(View.VISIBLE);
				vh.replyView.setVisibility(View.VISIBLE);
				try {
					// A missing dateline gives time 0, and 0 is also passed to toLong as its
					// fallback.
					long time = detailObj.has("dateline") ? AppUtil.toLong(detailObj.get("dateline"),0) : 0;
					vh.dateView.setText(AppUtil.formatRelativeTime(context, time, false));
					vh.nameView.setText(follow.getNickname());
					vh.replyView.setText("回:"+follow.getReplay_count());
					if(follow.getGender() == 1){
						vh.nameView.setTextColor(maleColor);
					}else{
						vh.nameView.setTextColor(femaleColor);
					}
					vh.titleView.setText(FaceTextUtils.buildFaceText(context, follow.getTitle(),AppUtil.dipToPx(context, 20)));
					vh.contentView.setText(FaceTextUtils.buildFaceText(context, detailObj.optString("content"),AppUtil.dipToPx(context, 18)));
					if(ToastUtil.isNotEmpty(follow.getFace())){
						ImageLoader.getInstance().displayImage(follow.getFace(), vh.faceView,faceOptions,new FollowAvatarFailListener(this, vh, follow));
					}
					String pic = detailObj.optString("pic");
					if(ToastUtil.isNotEmpty(pic)){
						// The reply's own picture, with its own size where the reply JSON gives one.
						// Layout height keeps the aspect ratio from the chosen width. Example:
						// 1000×800 with maxWidth 720 shows 720×576 but decodes at 720×520.
						int width = detailObj.optInt("width", follow.getWidth());
						int height = detailObj.optInt("height", follow.getHeight());
						int[] sizearr = computeSize(width, height);
						float xrate = Float.valueOf(width)/Float.valueOf(sizearr[0]);
						int varSiHeight = (int)(height/xrate);
						
						ViewGroup.LayoutParams params = vh.picView.getLayoutParams();
						params.width = sizearr[0];
						params.height = varSiHeight;
						vh.picLayout.setVisibility(View.VISIBLE);
						vh.picView.setTag(pic);
						ImageLoader.getInstance().loadImage(pic,new ImageSize(sizearr[0], sizearr[1]), picOptions,
								new ViewTagImageListener(this, vh.picView));
					}else{
						vh.picLayout.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
				}
			}else{//原帖
				// temp 0 shows the date and reply count; any other value hides them.
				if(follow.getTemp() == 0){
					vh.dateView.setVisibility(View.VISIBLE);
					vh.replyView.setVisibility(View.VISIBLE);
				}else{
					vh.dateView.setVisibility(View.GONE);
					vh.replyView.setVisibility(View.GONE);
				}
				vh.dateView.setText(AppUtil.formatRelativeTime(context, follow.getDateline(), false));
				vh.nameView.setText(follow.getNickname());
				vh.replyView.setText("回:"+follow.getReplay_count());
				if(follow.getGender() == 1){
					vh.nameView.setTextColor(maleColor);
				}else{
					vh.nameView.setTextColor(femaleColor);
				}
				vh.titleView.setText(FaceTextUtils.buildFaceText(context, follow.getTitle(),AppUtil.dipToPx(context, 20)));
				String text = FaceTextUtils.buildFaceText(context, follow.getContent(),AppUtil.dipToPx(context, 18)).toString();
				// Only the text before the first '|' is shown. The pipe is escaped because split
				// takes a regular expression.
				vh.contentView.setText(text.split("\\|")[0]);
				if(ToastUtil.isNotEmpty(follow.getFace())){
					ImageLoader.getInstance().displayImage(follow.getFace(), vh.faceView,faceOptions,new FollowAvatarListener(this, vh, follow));
				}
				if(ToastUtil.isNotEmpty(follow.getPic())){
					// Same sizing as in the reply branch, but using the bean's own width and
					// height.
					int[] sizearr = computeSize(follow.getWidth(), follow.getHeight());
					float xrate = Float.valueOf(follow.getWidth())/Float.valueOf(sizearr[0]);
					int varSiHeight = (int)(follow.getHeight()/xrate);
					
					ViewGroup.LayoutParams params = vh.picView.getLayoutParams();
					params.width = sizearr[0];
					params.height = varSiHeight;
					vh.picLayout.setVisibility(View.VISIBLE);
					vh.picView.setTag(follow.getPic());
					ImageLoader.getInstance().loadImage(follow.getPic(),new ImageSize(sizearr[0], sizearr[1]), picOptions,
							new TagCheckedImageListener(this, vh.picView));
				}else{
					vh.picLayout.setVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}
		return view;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.member_face:
			// The tag holds the uid set in getView. A uid of 0 or less opens nothing, the current
			// user's uid opens MyProfileSelf, and any other uid opens MyProfileOther; both pass
			// the uid as fuid.
			int uid = (Integer)v.getTag();
			if(uid > 0){
				if(uid == Global.get().getUid()){
					Intent mIntent = new Intent();
					mIntent.setClass(context, MyProfileSelf.class);
					mIntent.putExtra("fuid", uid);
					context.startActivity(mIntent);
				}else{
					Intent intent = new Intent();
					intent.setClass(context, MyProfileOther.class);
					intent.putExtra("fuid", uid);
					context.startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Keeps the row's child views, found once per inflated row, so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		public final ImageView faceView;
		public final TextView nameView;
		public final TextView titleView;
		public final TextView contentView;
		public final TextView dateView;
		public final TextView replyView;
		public final FrameLayout picLayout;
		public final ImageView picView;

		public ViewHolder(View root) {
			faceView = (ImageView) root.findViewById(R.id.member_face);
			nameView = (TextView) root.findViewById(R.id.name_tv);
			titleView = (TextView) root.findViewById(R.id.title_tv);
			contentView = (TextView) root.findViewById(R.id.content_tv);
			dateView = (TextView) root.findViewById(R.id.date_tv);
			replyView = (TextView) root.findViewById(R.id.reply_num_tv);
			picLayout = (FrameLayout) root.findViewById(R.id.layout_pic);
			picView = (ImageView) root.findViewById(R.id.picture_iv);
		}
	}
}
