/*
 * Binds a list of chat messages to ListView rows. It picks one of two row layouts by whether a
 * message is isComMsg, then shows text with face images or a picture, plus the sender's face,
 * nickname, relative time and send state. getView builds or reuses a ViewHolder for each row,
 * while refreshItemView rewrites one visible row's holder in place after its message changes. Long
 * presses on text or pictures open MessageActionPopup, whose buttons copy text, ask the ChatRooms
 * chat service to resend, or start a report request. The messages list is shared with the caller
 * and read by position, so it must hold ChatMessage items and stay in step with the ListView.
 */
package com.zl.bulogame.ui.adapter;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.ui.ChatRooms;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.MessageTimeUtils;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.widget.BetterPopupWindow;

import java.util.List;

/**
 * Acts as its own long-click listener, so each text and picture view it binds sends long presses
 * to onLongClick.
 */
public class ChatRoomAdapter extends BaseAdapter implements View.OnLongClickListener {
	ChatRooms chatRooms;
	Context context;
	/**
	 * Held by reference and read by index in getView, refreshItemView and the resend action, so
	 * items must be ChatMessage and indexes must match the ListView rows.
	 */
	private List messages;
	/**
	 * Used only by refreshItemView to map a message position to a visible child row.
	 */
	private ListView listView;
	private DisplayImageOptions roundedOptions;
	private DisplayImageOptions resetOptions;
	/** 缓存图片 */
	private DisplayImageOptions photoOptions;
	private LayoutInflater inflater;
	/**
	 * Created on the first report click with the cookie store from Global, then reused for later
	 * reports.
	 */
	private AsyncHttpClient httpClient;

	/**
	 * Upper bound for a picture's width and height; half of it is the lower bound that
	 * scaleImageSize applies.
	 */
	private int photoSizePx;
	/**
	 * Square target whose width is passed when decoding a local picture that is still sending.
	 */
	private ImageSize thumbSize;

	public ChatRoomAdapter(final ChatRooms chatRooms, ListView list, List messages) {
		this.chatRooms = chatRooms;
		this.context = chatRooms.getApplicationContext();
		this.messages = messages;
		this.listView=list;
		inflater = LayoutInflater.from(chatRooms.getApplicationContext());

		roundedOptions = createRoundedOptions();
		photoOptions = createPhotoOptions();
		resetOptions = createResetOptions();

		photoSizePx = this.chatRooms.getResources().getDimensionPixelSize(R.dimen.chatroom_photo_size);
		thumbSize = new ImageSize(photoSizePx, photoSizePx);
	}

	private DisplayImageOptions createRoundedOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		// Images shown with these options get rounded corners with a radius of 25.
		builder.displayer(new RoundedBitmapDisplayer(25));
		return builder.build();
	}

	private DisplayImageOptions createResetOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		return builder.build();
	}

	private DisplayImageOptions createPhotoOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		return builder.build();
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	/**
	 * Row ids are plain positions, so a row's id changes when messages are inserted before it.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns 0 for isComMsg messages and 1 otherwise, matching the two layouts getView inflates;
	 * with getViewTypeCount of 2, the ListView only recycles a row into a message of the same
	 * layout.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMessage msg = (ChatMessage) messages.get(position);
		if (msg.isComMsg()) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		final ChatMessage bean = (ChatMessage) messages.get(position);
		ViewHolder holder;
		// A row is inflated only when the ListView offers no recycled view; the view type
		// guarantees a recycled view already has the right layout.
		if (view == null) {
			if (bean.isComMsg()) {
				view = inflater.inflate(R.layout.chatroom_msg_item_right, null);
			} else {
				view = inflater.inflate(R.layout.chatroom_msg_item_left, null);
			}
			holder = new ViewHolder();
			holder.faceView = (ImageView) view.findViewById(R.id.face_iv);
			holder.dateView = (TextView) view.findViewById(R.id.date_tv);
			holder.nicknameView = (TextView) view.findViewById(R.id.txt_nickname);

			holder.contentView = (TextView) view.findViewById(R.id.content_tv);
			holder.imageView = (ImageView) view.findViewById(R.id.image_iv);
			holder.imageLayout = (ViewGroup) view.findViewById(R.id.layout_image);
			holder.sendingProgress = (ProgressBar) view.findViewById(R.id.ProgressBar);
			holder.resendIcon = (ImageView) view.findViewById(R.id.iv_msg_resend);
			holder.loadMoreLayout = (RelativeLayout) view.findViewById(R.id.layout_get_more);
			holder.loadButton =(Button) view.findViewById(R.id.btn_load);
			holder.loadProgress = (ProgressBar) view.findViewById(R.id.pb_load);

			// Storing the holder as the tag lets later binds and refreshItemView reach the child
			// views without searching again.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		//发送状态显示.
		if (bean.inMsgState == 1) {
			holder.sendingProgress.setVisibility(View.VISIBLE);
			holder.resendIcon.setVisibility(View.GONE);
		} else if (bean.inMsgState == 2) {
			holder.sendingProgress.setVisibility(View.GONE);
			holder.resendIcon.setVisibility(View.VISIBLE);
		} else {
			// The preview click listener is set only in this branch, for states other than 1 and
			// 2.
			holder.imageView.setOnClickListener(imageClickListener);
			holder.sendingProgress.setVisibility(View.GONE);
			holder.resendIcon.setVisibility(View.GONE);
		}

		if (bean.inShowTime) {
			holder.dateView.setVisibility(View.VISIBLE);
		} else {
			holder.dateView.setVisibility(View.GONE);
		}
		// The load-more area is always hidden in message rows.
		holder.loadMoreLayout.setVisibility(View.GONE);

		holder.dateView.setText(AppUtil.formatRelativeTime(context,bean.getDateline(), false));
		holder.nicknameView.setText(bean.getNickname());

		// Show type 1 is text and 2 is a picture; any other value shows a placeholder text with a
		// null tag, so onLongClick ignores it.
		if (bean.getShowType() == 1) {
			holder.imageLayout.setVisibility(View.GONE);
			holder.contentView.setVisibility(View.VISIBLE);
			// buildFaceText receives the content and a size of 22 dp converted to pixels.
			holder.contentView.setText(FaceTextUtils.buildFaceText(context,bean.getContent(),AppUtil.dipToPx(context, 22f)));
			// The tag carries the message to onLongClick and on to the popup.
			holder.contentView.setTag(bean);
			holder.contentView.setOnLongClickListener(this);

		} else if (bean.getShowType() == 2) {
			holder.imageLayout.setVisibility(View.VISIBLE);
			holder.contentView.setVisibility(View.GONE);
			holder.imageView.setTag(bean);
			holder.imageView.setOnLongClickListener(this);
			Logger.log("ChatRoomAdapter","bean.getPicture():"+bean.getPicture());
			// State 0 loads the picture through ImageLoader with photoOptions; localPicture is
			// cleared so that a later sending-state bind of this view decodes again.
			if(bean.inMsgState==0){
				Logger.log("ChatRoomAdapter","bean.inMsgState 本地:");
				holder.localPicture = null;
				ImageLoader.getInstance().displayImage(bean.getPicture(), holder.imageView, photoOptions,imageLoadingListener);
	        }else{
	        	Logger.log("ChatRoomAdapter","bean.XXX 只有在上传过程中的ImageView 判断加载了图片就不显示 :");
	        	// Decoding is skipped when the view already shows this message's picture, so repeated binds
	        	// during sending don't decode the file again.
	        	if(holder.imageView.getDrawable()==null || holder.localPicture==null || !holder.localPicture.equals(bean.getPicture())){
		        	// 显示由网络请求发送中的图片
		        	String path = bean.getPicture();
		        	// While sending, the picture field is treated as a local path, decoded at the
		        	// thumbnail width and then rounded with radius 35.
		        	Bitmap unroundedBitmap = AppUtil.loadScaledBitmap(path, thumbSize.getWidth());
		    		if (unroundedBitmap != null) {
		    			Bitmap roundedBitmap = ViewUtil.getRoundedBitmap(unroundedBitmap, 35f);
		    			// The view is resized to the bitmap's size, clamped by scaleImageSize,
		    			// before the rounded bitmap is set.
		    			ImageSize imageSize = scaleImageSize(unroundedBitmap.getWidth(), unroundedBitmap.getHeight());
		    			ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
		    			params.width =imageSize.getWidth();
		    			params.height = imageSize.getHeight();
		    			holder.imageView.setLayoutParams(params);
		    			holder.imageView.setImageBitmap(roundedBitmap);
		    			// If decoding returned null, nothing changes and localPicture keeps its
		    			// earlier value.
		    			holder.localPicture = path;
		    		}
	        	}
	        }
		} else {
			holder.imageLayout.setVisibility(View.GONE);
			holder.contentView.setVisibility(View.VISIBLE);
			holder.contentView.setText("[不能识别的类型]");
			holder.contentView.setTag(null);
		}

		String face = bean.getFace();
		// A new FaceLoadingListener and a new ProfileClickListener are made on each bind; the
		// latter is tied to this row's message.
		ImageLoader.getInstance().displayImage(face, holder.faceView,new FaceLoadingListener(this));
		holder.faceView.setOnClickListener(new ProfileClickListener(this,bean));
		return view;
	}
	/**
	 * Shared by all picture loads in getView; it puts each loaded bitmap on its view.
	 */
	private SimpleImageLoadingListener imageLoadingListener = new PhotoLoadingListener(this);

	/**
	 * Rebinds a single row without notifyDataSetChanged, and does nothing when that row is not
	 * currently a child of the ListView.
	 */
	public void refreshItemView(int position) {
		int start = listView.getFirstVisiblePosition();
		// The child index is position + 1 minus the first visible position; for example, position
		// 5 with first visible position 3 gives child 3.
		int show = position+1;
		if(show-start >=0 && listView.getChildAt(show-start) != null){
		ViewHolder holder = (ViewHolder)listView.getChildAt(show-start).getTag();
			ChatMessage bean = (ChatMessage) messages.get(position);
			// Recomputes the show-time flags around this position with a window of 10 * 60 before
			// redrawing; the date view's visibility itself is not changed here.
			MessageTimeUtils.markShowTimeAt(messages, position, 10 * 60);
			//发送状态显示.
			if (bean.inMsgState == 1) {
				holder.sendingProgress.setVisibility(View.VISIBLE);
				holder.resendIcon.setVisibility(View.GONE);
			} else if (bean.inMsgState == 2) {
				holder.sendingProgress.setVisibility(View.GONE);
				holder.resendIcon.setVisibility(View.VISIBLE);
			} else {
				holder.imageView.setOnClickListener(imageClickListener);
				holder.sendingProgress.setVisibility(View.GONE);
				holder.resendIcon.setVisibility(View.GONE);
			}
			holder.nicknameView.setText(bean.getNickname());
			holder.dateView.setText(AppUtil.formatRelativeTime(chatRooms,bean.getDateline(), false));
			// Unlike getView, show type 3 leaves the content views as they are, and every type
			// other than 2 and 3 is rebound as text; pictures are not reloaded here.
			if (bean.getShowType() == 2) {
				holder.imageView.setOnClickListener(imageClickListener);
				// This tag is replaced by the message two lines below, which is what
				// PhotoClickListener and onLongClick read.
				holder.imageView.setTag(bean.getPicture());
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.contentView.setVisibility(View.GONE);
				holder.imageView.setTag(bean);
				holder.imageView.setOnLongClickListener(this);
			} else if (bean.getShowType() == 3) {
			
			} else {
				holder.imageLayout.setVisibility(View.GONE);
				holder.contentView.setVisibility(View.VISIBLE);
				holder.contentView.setText(FaceTextUtils.buildFaceText(context,bean.getContent(),AppUtil.dipToPx(context, 22f)));
				holder.contentView.setTag(bean);
				holder.contentView.setOnLongClickListener(this);
			}
		}
	}
	
	/**
	 * The event is always consumed. A popup opens only for views tagged with a ChatMessage,
	 * excluding pictures on isComMsg messages, and is placed at half the view's height.
	 */
	@Override
	public boolean onLongClick(View v) {
		ChatMessage chatMessage = (ChatMessage)v.getTag();
		if (chatMessage != null && v.getTag() instanceof ChatMessage
				&& !(chatMessage.getShowType() == 2 && chatMessage.isComMsg())) {
			MessageActionPopup messagePop = new MessageActionPopup(v,chatMessage);
			messagePop.showLikeQuickAction(0, v.getHeight() / 2);
		}
		return true;
	}

	/**
	 * Action menu for one message, anchored at the long-pressed view; which buttons show depends
	 * on the message's send state and show type.
	 */
	class MessageActionPopup extends BetterPopupWindow implements View.OnClickListener {
		/**
		 * Exposes the outer adapter so that ReportResponseHandler can reach chatRooms.
		 */
		final ChatRoomAdapter adapter = ChatRoomAdapter.this;
		View copyButton, resendButton, reportButton;
		View divider;
		private ChatMessage message;

		public MessageActionPopup(View anchor, ChatMessage msg) {
			super(anchor);
			message = msg;
			// updateButtons dereferences the views assigned in onCreate, so they must exist by the
			// time the constructor reaches this call.
			updateButtons();
		}

		@Override
		protected void onCreate() {
			LayoutInflater inflater = (LayoutInflater)anchor.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_oper, null);
			copyButton = root.findViewById(R.id.txt_copy);
			resendButton = root.findViewById(R.id.layout_resend);
			reportButton = root.findViewById(R.id.layout_report);
			divider = root.findViewById(R.id.line);
			copyButton.setOnClickListener(this);
			resendButton.setOnClickListener(this);
			reportButton.setOnClickListener(this);
			setContentView(root);
		}

		/**
		 * In state 0, copy shows only for non-pictures, resend is hidden, and report shows only
		 * for messages that are not isComMsg. In state 2, resend shows, copy shows only for
		 * non-pictures, and report is hidden. Other states keep the layout's defaults.
		 */
		void updateButtons() {
			if (message.inMsgState == 0) {
				boolean isImage = message.getShowType() == 2;
				copyButton.setVisibility(isImage ? View.GONE : View.VISIBLE);
				resendButton.setVisibility(View.GONE);
				reportButton.setVisibility(message.isComMsg() ? View.GONE : View.VISIBLE);
				divider.setVisibility(isImage ? View.GONE : View.VISIBLE);
			} else if (message.inMsgState == 2) {
				if (message.getShowType() == 2) {
					copyButton.setVisibility(View.GONE);
					resendButton.setVisibility(View.VISIBLE);
				} else {
					copyButton.setVisibility(View.VISIBLE);
					resendButton.setVisibility(View.VISIBLE);
				}
				reportButton.setVisibility(View.GONE);
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onClick(View v) {
			// On API 11 and above the content-package clipboard is used; older versions use
			// android.text.ClipboardManager.
			if (v.getId() == R.id.txt_copy) {
				if (message != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager clip = (ClipboardManager)chatRooms.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData textCd = ClipData.newPlainText("label", message.getContent());
						clip.setPrimaryClip(textCd);
					} else {
						android.text.ClipboardManager clip = (android.text.ClipboardManager)chatRooms.getSystemService(Context.CLIPBOARD_SERVICE);
						clip.setText(message.getContent());
					}
				}
			} else if (v.getId() == R.id.layout_resend) {
				if (message != null) {
					// The message is found again by its UUID, so the resend targets its current
					// index in the list; the room id is passed as a string.
					int index = chatRooms.chatService.findIndexByUUID(message.inUUID);
					ChatMessage bean = (ChatMessage) messages.get(index);
					if (bean.getShowType() == 1) {
						chatRooms.chatService.resendTextMessage(chatRooms.chatRoomId + "", index);
					} else if (bean.getShowType() == 2) {
						chatRooms.chatService.resendPhotoMessage(chatRooms.chatRoomId + "", index);
					}
				}
			} else if (v.getId() == R.id.layout_report) {
				if (httpClient == null) {
					httpClient = new AsyncHttpClient();
					httpClient.setCookieStore(Global.get().getCookie());
				}
				// The report request carries the sender's uid and an empty reason;
				// ReportResponseHandler shows a toast when it succeeds.
				final String url = String.format("https://api.example/user/member/jubao?uid=%s&reason=%s",
						message.getUid(), "");
				httpClient.get(url, new ReportResponseHandler(this));
			}
			// The popup is dismissed after every button click, including right after the report
			// request starts.
			dismiss();
		}
	}

	/**
	 * Caches one row's child views; localPicture is the local path last decoded into imageView, or
	 * null after a network load.
	 */
	public static class ViewHolder {
		public boolean initialized;
		public ImageView faceView;
		public TextView dateView;
		public TextView nicknameView;
		public ProgressBar loadProgress;
		public TextView contentView;
		public ImageView imageView;
		public ImageView resendIcon;
		public ProgressBar sendingProgress;
		public RelativeLayout loadMoreLayout;
		public Button loadButton;
		public ViewGroup imageLayout;
		public String localPicture;
		public ViewHolder() {
			initialized = true;
		}
	}

	View.OnClickListener imageClickListener = new PhotoClickListener(this);

	/**
	 * Clamps each dimension on its own to between photoSizePx / 2 and photoSizePx, without keeping
	 * the aspect ratio; with photoSizePx 200, a 60×400 bitmap becomes 100×200.
	 */
	public ImageSize scaleImageSize(int sourceWidth, int sourceHeight) {
		int width = sourceWidth;
		int height = sourceHeight;
		if (width < photoSizePx / 2) {
			width = photoSizePx / 2;
		} else if (width > photoSizePx) {
			width = photoSizePx;
		}
		if (height < photoSizePx / 2) {
			height = photoSizePx / 2;
		} else if (height > photoSizePx) {
			height = photoSizePx;
		}
		return new ImageSize(width, height);
	}



}
