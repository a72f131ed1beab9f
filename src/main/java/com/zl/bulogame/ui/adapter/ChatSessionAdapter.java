/*
 * Binds a list of IMessage chat entries to ListView rows, picking a right or left bubble layout by
 * isComMsg and filling text, shared-topic, photo or notification content plus send-state
 * indicators. getView builds a MessageViewHolder for each new row, or reuses the one kept in a
 * recycled row's tag, while updateItem rebinds a row that is already on screen after its message
 * changes. Long presses on content open MessageOperationPopup, whose buttons copy text, resend
 * through the chat service, or report the other user. Sibling listener classes open image
 * previews, topics and profiles. The messages list is shared with the caller and read by position
 * on every call.
 */
package com.zl.bulogame.ui.adapter;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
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
import com.zl.bulogame.dao.MessageHelper;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.ChatSession;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.widget.BetterPopupWindow;

import java.util.List;

/**
 * 消息适配器，有文本和图像两种消息形式
 */
public class ChatSessionAdapter extends BaseAdapter implements View.OnLongClickListener {
	/**
	 * Raw list shared with the caller; each element is cast to IMessage wherever it is read.
	 */
	private List messages;
	private Userinfo userInfo;
	private SessionBean session;
	private LayoutInflater inflater;
	private ListView listView;
	/**
	 * Rounded-corner options (2 dp radius) used when sent photos are loaded from the network.
	 */
	private DisplayImageOptions photoOptions;
	private DisplayImageOptions plainOptions;
	/**
	 * Largest side, in pixels, of a photo bubble, read from a dimension resource; computeImageSize
	 * clamps each side between half of this and this.
	 */
	private int photoSize;
	private ImageSize photoImageSize;
	ChatSession chatSession;
	/**
	 * Created on the first report and then reused by every popup of this adapter.
	 */
	private AsyncHttpClient httpClient;

	/**
	 * One listener shared by all rows; it reads the message from the clicked view's tag.
	 */
	View.OnClickListener imageClickListener = new ImagePreviewClickListener(this);
	Context context;
	
	public ChatSessionAdapter(ChatSession chatSession, ListView listView, List messages) {
		super();
		
		this.chatSession = chatSession;
		// Application context, used for text building, date formatting and profile intents.
		this.context = this.chatSession.getApplicationContext();
		this.messages = messages;
		this.listView = listView;
		// Read once; the avatar and uid of every message that is not isComMsg come from this
		// session.
		this.session = this.chatSession.getCurrentSession();
		
		// Signed-in user's info, whose face and uid are shown on isComMsg messages.
		this.userInfo = Global.get().getUserinfo();
		this.inflater = LayoutInflater.from(this.chatSession.getApplicationContext());
		
		this.photoOptions = createRoundedOptions();
		this.plainOptions = createPlainOptions();
		
		this.photoSize = this.chatSession.getResources().getDimensionPixelSize(R.dimen.chatroom_photo_size);
		
		this.photoImageSize = new ImageSize(photoSize, photoSize);
	}
	
	private DisplayImageOptions createRoundedOptions() {
		return new DisplayImageOptions.Builder()					
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.cacheInMemory()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.displayer(new RoundedBitmapDisplayer(AppUtil.dipToPx(context, 2.0f)))
			.build();
	}
	
	/**
	 * Like the rounded options but with no displayer, and the view is cleared before loading.
	 */
	private DisplayImageOptions createPlainOptions() {
		return new DisplayImageOptions.Builder()
			.resetViewBeforeLoading()
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.cacheInMemory()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
	}
	
	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when messages are inserted earlier in the
		// list.
		return position;
	}

	@Override
    public int getItemViewType(int position) {
    	//从message中获取到底是哪个用户发送的消息
		IMessage entity = (IMessage)messages.get(position);
		
    	// Must agree with the layout choice in getView: isComMsg rows inflate the right-hand
    	// layout and get type 0, others get the left one and type 1. A recycled convertView
    	// therefore always has the layout its message needs.
    	if (entity.isComMsg()) {
    		return 0;	
    	}else {
    		return 1;	
    	}
    }

    @Override
    public int getViewTypeCount() {
    	// One type for each of the two bubble layouts.
    	return 2;
    }
    
    
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		MessageViewHolder holder = null;
		
		IMessage message = (IMessage) messages.get(position);
		
		if (rowView == null) {
			
			if(message.isComMsg()){
				// Inflated with no parent; the holder below is built only for new rows and cached
				// in the row's tag.
				rowView = inflater.inflate(R.layout.chatroom_msg_item_right, null);
			}else{
				rowView = inflater.inflate(R.layout.chatroom_msg_item_left, null);
			}
		
			holder = new MessageViewHolder();
			
			holder.avatarView = (ImageView) rowView.findViewById(R.id.face_iv);
			holder.dateView = (TextView) rowView.findViewById(R.id.date_tv);
			holder.nicknameView = (TextView) rowView.findViewById(R.id.txt_nickname);
			holder.contentView = (TextView) rowView.findViewById(R.id.content_tv);
			holder.pictureView = (ImageView) rowView.findViewById(R.id.image_iv);
			holder.pictureLayout = (ViewGroup) rowView.findViewById(R.id.layout_image);
			holder.sendingProgress = (ProgressBar) rowView.findViewById(R.id.ProgressBar);
			holder.resendView = (ImageView) rowView.findViewById(R.id.iv_msg_resend);
			holder.moreLayout = (RelativeLayout) rowView.findViewById(R.id.layout_get_more);
			holder.loadButton = (Button) rowView.findViewById(R.id.btn_load);
			holder.loadProgress = (ProgressBar) rowView.findViewById(R.id.pb_load);
			holder.notifyLayout = (RelativeLayout)rowView.findViewById(R.id.rl_notify);
			holder.rightLayout = (RelativeLayout)rowView.findViewById(R.id.right_ll);
			// The nickname is hidden on every row.
			holder.nicknameView.setVisibility(View.GONE);
			//间接储存在了行和Holder中
			rowView.setTag(holder);
			
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}
		
		//消息的状态显示个两个圆圈
		if(message.inMsgState == IMessage.STATE_UPLOADING){
			// Uploading shows the spinner and failure shows the resend icon. Only the last branch,
			// which covers every other state, attaches the preview listener.
			holder.sendingProgress.setVisibility(View.VISIBLE);
			holder.resendView.setVisibility(View.GONE);
		}else if(message.inMsgState == IMessage.STATE_FAILURE){
			//发送失败之后显示重发的图标
			holder.sendingProgress.setVisibility(View.GONE);
			holder.resendView.setVisibility(View.VISIBLE);
		}else{//这是正常发送成功之后的消息
			holder.pictureView.setOnClickListener(imageClickListener);
			holder.sendingProgress.setVisibility(View.GONE);
			holder.resendView.setVisibility(View.GONE);
		}		
		
		if (message.inShowTime) {
			// inShowTime only controls visibility; the relative date text is set on every bind.
			holder.dateView.setVisibility(View.VISIBLE);
		}else {
			holder.dateView.setVisibility(View.GONE);	
		}	
		// The load-more area is hidden in every message row.
		holder.moreLayout.setVisibility(View.GONE);
	
		holder.dateView.setText(AppUtil.formatRelativeTime(context, message.getDateline(), false));
		
		
		// A type of -1 marks a notification row. Only the notify layout is shown, and the method
		// returns before content, avatar and click bindings are set.
		if(message.getMyType() != -1){
			holder.notifyLayout.setVisibility(View.GONE);
			holder.rightLayout.setVisibility(View.VISIBLE);
		}else{
			holder.notifyLayout.setVisibility(View.VISIBLE);
			holder.rightLayout.setVisibility(View.GONE);
			return rowView;
		}
		
		//在已经确定消息类型为通知，并且已经隐藏好右侧控件的情况下就直接返回吧，没有必要再让程序继续向下运行了，照做无用
		
		if(message.getMyType() == 1 || message.getMyType() == 2){
			holder.pictureLayout.setVisibility(View.GONE);	
			holder.contentView.setVisibility(View.VISIBLE);
			holder.contentView.setText(TextUtils.concat("分享了《", FaceTextUtils.buildFaceText(context, message.getContent(), AppUtil.dipToPx(context, 22.0f)), "》"));
			holder.contentView.setTag(message);
			holder.contentView.setOnLongClickListener(this);
			
			holder.contentView.setOnClickListener(new TopicOpenClickListener(this, message));
		}else{
			if (message.getShowType() == IMessage.TYPE_TEXT) {
				holder.pictureLayout.setVisibility(View.GONE);	
				holder.contentView.setVisibility(View.VISIBLE);
				holder.contentView.setText(FaceTextUtils.buildFaceText(context, message.getContent(), AppUtil.dipToPx(context, 22.0f)));
				// The tag carries the message so that onLongClick can read it back.
				holder.contentView.setTag(message);
				holder.contentView.setOnLongClickListener(this);
							
			}else if (message.getShowType() == IMessage.TYPE_PHOTO) {
				// 显示图片
				holder.pictureLayout.setVisibility(View.VISIBLE);
				holder.contentView.setVisibility(View.GONE);
				// Remembers which message this recycled view last showed, so that a pending local
				// image is decoded again only when the message differs or no drawable is set.
				Object previousTag = holder.pictureView.getTag();
				holder.pictureView.setTag(message);
				holder.pictureView.setOnLongClickListener(this);
				//已发送成功的图片从网络加载
				if(message.inMsgState == IMessage.STATE_NORMAL){
					ImageSize imageSize = computeImageSize(message.getWidth(), message.getHeight());
					ViewGroup.LayoutParams pps = holder.pictureView.getLayoutParams();
					pps.width = imageSize.getWidth();
					pps.height= imageSize.getHeight();
					holder.pictureView.setLayoutParams(pps);
					
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage(message.getPicture(), holder.pictureView, this.photoOptions);
				}else{//发送方法是直接采用压缩的图片
					// Unsent photos: the local picture is scaled to the photo width, rounded with
					// a radius of 5, and sized from the scaled bitmap. If loadScaledBitmap returns
					// null, the view keeps its earlier size and image.
					if(holder.pictureView.getDrawable() == null || previousTag != message){
						Bitmap bitmapScaled = AppUtil.loadScaledBitmap(message.getPicture(), photoImageSize.getWidth());
						if(bitmapScaled != null){
							Bitmap roundedBitmap = ViewUtil.getRoundedBitmap(bitmapScaled, 5f);
							ImageSize imageSize = computeImageSize(bitmapScaled.getWidth(), bitmapScaled.getHeight());
							ViewGroup.LayoutParams pps = holder.pictureView.getLayoutParams();
							pps.width = imageSize.getWidth();
							pps.height= imageSize.getHeight();
							holder.pictureView.setLayoutParams(pps);						
							holder.pictureView.setImageBitmap(roundedBitmap);
						}
					}
				}		
			
			} else {
				// 不能识别的类型
				holder.pictureLayout.setVisibility(View.GONE);	
				holder.contentView.setVisibility(View.VISIBLE);
				holder.contentView.setText("[不能识别的类型]");				
				// A null tag makes onLongClick ignore this row.
				holder.contentView.setTag(null);
			}
			
		}
		
		String faceURL;
		//这里的uid用来决定点击头像打开的资料页
		final int uid;
		
		// isComMsg rows show the signed-in user's face and uid; other rows show the session
		// partner's.
		if(message.isComMsg()){
			faceURL = userInfo.getFace();
			uid = userInfo.getUid();
		} else {
			faceURL = this.session.getFace();
			uid = this.session.getFuid();
		}
		
		//使用通用图片加载器加载头像
		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoadListener sets the loaded bitmap, or a square placeholder if loading fails.
		imageLoader.displayImage(faceURL, holder.avatarView, new ImageLoadListener(this));
	
		// A new listener is made on each bind so that it captures this row's uid.
		holder.avatarView.setOnClickListener(new ProfileOpenClickListener(this, uid));
		
		return rowView;
	}
	
	/**
	 * 刷新指定位置的消息所对应的可见行
	 * @param position 消息在列表中的位置
	 */
	public void updateItem(int position){
		// The list child index is the position plus one, relative to the first visible row. For
		// example, position 4 with first visible position 2 gives child 3. If the index is
		// negative or no child is there, the row is off screen and nothing is done.
		int currIndex = position+1;	
		int visiblePosition = listView.getFirstVisiblePosition();;
		if(currIndex-visiblePosition >= 0 && listView.getChildAt(currIndex-visiblePosition) != null){
			Logger.log("ChatSessionAdapter", "visiblePosition:" + visiblePosition);
			Logger.log("ChatSessionAdapter", "currIndex:" + currIndex);
			Logger.log("ChatSessionAdapter", "mListView.getSelectedItemId:" + listView.getSelectedItemId());
			MessageViewHolder holder = (MessageViewHolder)listView.getChildAt(currIndex-visiblePosition).getTag();			
			IMessage entity = (IMessage)messages.get(position);
			
			// The show-time marking on the shared list is updated before the views are refreshed.
			// The date view's visibility is not changed here; only its text is.
			MessageHelper.markShowTimeAt(messages, position);
			
			if(entity.inMsgState == IMessage.STATE_UPLOADING){
				holder.sendingProgress.setVisibility(View.VISIBLE);
				holder.resendView.setVisibility(View.GONE);
			}else if(entity.inMsgState == IMessage.STATE_FAILURE){
				holder.sendingProgress.setVisibility(View.GONE);
				holder.resendView.setVisibility(View.VISIBLE);
			}else{
				holder.pictureView.setOnClickListener(imageClickListener);
				holder.sendingProgress.setVisibility(View.GONE);
				holder.resendView.setVisibility(View.GONE);
			}		
			
			// Here the chatSession activity is the context passed for date formatting.
			holder.dateView.setText(AppUtil.formatRelativeTime(chatSession, entity.getDateline(), false));
			
			// Same type dispatch as getView, except that shared topics open through
			// InvitationOpenClickListener, which starts the same screens with the same extras.
			if(entity.getMyType() == 1 || entity.getMyType() == 2){
				holder.pictureLayout.setVisibility(View.GONE);	
				holder.contentView.setVisibility(View.VISIBLE);
				holder.contentView.setText(TextUtils.concat("分享了《", FaceTextUtils.buildFaceText(context, entity.getContent(), AppUtil.dipToPx(context, 22.0f)), "》"));
				holder.contentView.setTag(entity);
				holder.contentView.setOnLongClickListener(this);
				
				holder.contentView.setOnClickListener(new InvitationOpenClickListener(this, entity));
			}else{
				if (entity.getShowType() == IMessage.TYPE_TEXT) {
					holder.pictureLayout.setVisibility(View.GONE);	
					holder.contentView.setVisibility(View.VISIBLE);
					holder.contentView.setText(FaceTextUtils.buildFaceText(context, entity.getContent(), AppUtil.dipToPx(context, 22.0f)));			
					holder.contentView.setTag(entity);
					holder.contentView.setOnLongClickListener(this);
								
				}else if (entity.getShowType() == IMessage.TYPE_PHOTO) {
					// 显示图片
					holder.pictureView.setOnClickListener(imageClickListener);
					// The setTag call two lines later replaces this value, so the preview and
					// long-click listeners read the IMessage.
					holder.pictureView.setTag(entity.getPicture());
					holder.pictureLayout.setVisibility(View.VISIBLE);	
					holder.contentView.setVisibility(View.GONE);
					holder.pictureView.setTag(entity);
					holder.pictureView.setOnLongClickListener(this);
				} else if (entity.getShowType() != IMessage.TYPE_AUDIO) {
					// 文件或者不能识别的类型
					holder.pictureLayout.setVisibility(View.GONE);	
					holder.contentView.setVisibility(View.VISIBLE);
					holder.contentView.setText(FaceTextUtils.buildFaceText(context, entity.getContent(), AppUtil.dipToPx(context, 22.0f)));			
					holder.contentView.setTag(entity);
					holder.contentView.setOnLongClickListener(this);			
				}
				
			}
			
		}
	}
	
	
	/**
	 * 长按弹出对消息的各项操作
	 */
	class MessageOperationPopup extends BetterPopupWindow implements android.view.View.OnClickListener {
		
		/**
		 * Lets ReportResponseHandler2 reach the adapter's chatSession.
		 */
		final ChatSessionAdapter adapter = ChatSessionAdapter.this;
		private IMessage message;
		View copyButton;
        View resendButton;
        View reportButton;
        View dividerLine;
        View resendDivider;
		
		/**
		 * updateButtonVisibility dereferences the button fields that onCreate assigns, so those
		 * fields must already be set when this constructor body runs.
		 */
		public MessageOperationPopup(View anchor, IMessage message) {
			super(anchor);
			
			this.message = message;
			updateButtonVisibility();
		}

		@Override
		protected void onCreate() {
			
			LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup popupView = (ViewGroup)inflater.inflate(R.layout.popup_oper, null);
            copyButton = popupView.findViewById(R.id.txt_copy);
            resendButton = popupView.findViewById(R.id.layout_resend);
            reportButton = popupView.findViewById(R.id.layout_report);
            dividerLine = popupView.findViewById(R.id.line);
            resendDivider = popupView.findViewById(R.id.divid_resend);
            // 界面的监听设置
            copyButton.setOnClickListener(this);
            resendButton.setOnClickListener(this);
            reportButton.setOnClickListener(this);

			setContentView(popupView);
		}

		/**
		 * Only sent and failed messages change button visibility; for an uploading message the
		 * inflated defaults stay.
		 */
		void updateButtonVisibility() {

			// 如果是已发送状态，图片以外显示复制，对方的消息显示举报
			if(this.message.inMsgState == IMessage.STATE_NORMAL){
				// Photos cannot be copied, and the divider follows the copy button.
				boolean isCopyBtnVisible = message.getShowType() != IMessage.TYPE_PHOTO;
				copyButton.setVisibility(isCopyBtnVisible?View.VISIBLE:View.GONE);
				resendButton.setVisibility(View.GONE);
				// Report is offered only on the other party's messages.
				reportButton.setVisibility(this.message.isComMsg() ? View.GONE : View.VISIBLE);
				dividerLine.setVisibility(isCopyBtnVisible ? View.VISIBLE:View.GONE);
				
				//如果发送失败，显示复制和重发按钮
			}else if(this.message.inMsgState == IMessage.STATE_FAILURE){
				
				// A failed photo offers only resend, with its divider hidden.
				if(message.getShowType() == IMessage.TYPE_PHOTO){
					resendDivider.setVisibility(View.GONE);
					copyButton.setVisibility(View.GONE);
					resendButton.setVisibility(View.VISIBLE);
					
				}else{
					copyButton.setVisibility(View.VISIBLE);
					resendButton.setVisibility(View.VISIBLE);
				}
				reportButton.setVisibility(View.GONE);
			}
		}
		
		@TargetApi(11)
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.txt_copy) {
            	if(message != null){
    				// On API 11 and later the text goes in through ClipData; older versions use
    				// the text ClipboardManager. Both copy the message content.
    				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    					ClipboardManager clipboard = (ClipboardManager) chatSession.getSystemService(Context.CLIPBOARD_SERVICE);
    					ClipData clip = ClipData.newPlainText("label", message.getContent());
    					clipboard.setPrimaryClip(clip);
    	            } else {
    					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) chatSession.getSystemService(Context.CLIPBOARD_SERVICE);
    	                clipboard.setText(message.getContent());
    	            }
    			}
            } else if (v.getId() == R.id.layout_resend) {
            	if(message != null){
            		// The index is looked up again by inUUID through the chat service. The message
            		// at that index in the shared list decides between text and photo resend;
            		// other types are not resent.
            		int index = chatSession.chatService.findIndexByUUID(message.inUUID);
            		IMessage currentMessage = (IMessage) messages.get(index);
            		if(currentMessage.getShowType() == IMessage.TYPE_TEXT){
            			chatSession.chatService.resendTextMessage(index);
            		}else if(currentMessage.getShowType() == IMessage.TYPE_PHOTO){
            			chatSession.chatService.resendPhotoMessage(index);
            		}
    			}
            }else if (v.getId() == R.id.layout_report){          
            	if (httpClient == null) {
    				httpClient = new AsyncHttpClient();
    				httpClient.setCookieStore(Global.get().getCookie());
    			}
                // The reported uid is the other party: toUid for isComMsg messages and fromUid
                // otherwise. The reason is sent empty.
                String url = String.format("https://api.example/user/member/jubao?uid=%s&reason=%s", message.isComMsg() ? message.getToUid() : message.getFromUid(), "");
                httpClient.get(url, new ReportResponseHandler2(this));
            }
            // The popup is dismissed after any button, including when a handled message is null.
            dismiss();
        }
	}
	
	/**
	 * Every path returns true, so the long press is always consumed. Tags that are null or not an
	 * IMessage are ignored. Photos get a popup only when isComMsg and failed, and that popup then
	 * shows just resend.
	 */
	public boolean onLongClick(View v) {
		IMessage message = (IMessage) v.getTag();
		
		// 不是IMessage不能点击
		if (message == null || !(v.getTag() instanceof IMessage)) {
			return true;	
		}
		
		if(message.getShowType() == IMessage.TYPE_PHOTO){
			if(message.isComMsg() && message.inMsgState == IMessage.STATE_FAILURE){
				
			}else{
				return true;
			}
		}
		
        MessageOperationPopup popup = new MessageOperationPopup(v, message);
        // Anchored to the pressed view, with a vertical offset of half its height.
        popup.showLikeQuickAction(0, v.getHeight() / 2);
		
		return true;
	}
	
	/**
	 * Child views found once per inflated row and reused through the row's tag.
	 */
	public static class MessageViewHolder {
		public Button loadButton;
		public ProgressBar loadProgress;
		public RelativeLayout moreLayout;
		public RelativeLayout notifyLayout;
		public RelativeLayout rightLayout;
		public ImageView resendView;
		public ProgressBar sendingProgress;
		public ImageView avatarView;
		public TextView dateView;
		public TextView contentView;
		public TextView nicknameView;
		public ViewGroup pictureLayout;
		public ImageView pictureView;
		public boolean enabledFlag = true;
	}
	
	/**
	 * 计算图片的显示区域尺寸
	 */
	public ImageSize computeImageSize(int width, int height){
		int candidateWidth = 0;
		int candidateHeight = 0;
		
		if(width < this.photoSize/2){
			candidateWidth = this.photoSize/2;
		}else if(width > this.photoSize){
			candidateWidth = this.photoSize;
		}else{
			candidateWidth = width;
		}
		if(height < this.photoSize/2){
			candidateHeight = this.photoSize/2;
		}else if(height > this.photoSize){
			candidateHeight = this.photoSize;
		}else{
			candidateHeight = height;
		}
		
		return new ImageSize(candidateWidth, candidateHeight);
	}
}
