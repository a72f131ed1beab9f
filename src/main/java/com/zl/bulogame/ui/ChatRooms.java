/*
 * Runs one chat room screen: it loads the room's message history in pages, shows live messages
 * from event type 104, and sends text and photo messages through ChatRoomService. The list, its
 * adapter, the chat service and the history request all share one dataList, so every change to
 * that list is followed by notifyDataSetChanged. onCreate builds the views, the paged request and
 * the service in that order, then calls firstRequest. onResume and onPause register and unregister
 * the room's push channel, and onDestroy undoes the event registration made in onCreate.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.ChatMessageHelper;
import com.zl.bulogame.dao.ListRequest;
import com.zl.bulogame.dao.PagedListRequest;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.ui.adapter.ChatRoomAdapter;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.ImagePicker;
import com.zl.bulogame.util.MessageTimeUtils;
import com.zl.bulogame.widget.ChattingListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, touches, emoji picks, cover taps, pull-to-refresh and
 * EventCenter notifications; onCreate attaches all of them except the touch listener.
 */
public class ChatRooms extends  BaseActionBarActivity implements View.OnClickListener,View.OnTouchListener,EmojiLayout.OnEmojiClickListener,LoadingCover.OnCoverClickListener, ChattingListView.OnRefreshListener,Observer {
	ChattingListView listView;
	EditText inputText;
	LoadingCover loadingCover;
	public OfflineView offlineView; 
	/**
	 * Read from the "chatRoomId" extra with a default of 0, then sent as a string in every request
	 * and service call.
	 */
	public int chatRoomId;
	/**
	 * Comes from the "discuzId" extra and is only passed on to the CommunityMember screen.
	 */
	private int discuzId;
	public ChatRoomService chatService;
	private ChatRoomAdapter adapter;
	
	private ImageView addButton;
	private ImageView emojiButton;
	private ImageView sendButton;
	private FrameLayout loadingLayout;
	
	
	EmojiLayout emojiLayout;
	ImagePicker photoPicker;
	/** 照相调用*/
	ImagePicker.PickerOptions pickerOptions ;
	/**
	 * Called once a photo has been picked; it shows the list before sending, because a photo can
	 * be sent while the first history load is still covered.
	 */
	ImagePicker.PickCallback pickerCallback = new ImagePicker.PickCallback() {

		@Override
		public void onBack(Bitmap bmp, String imagePath) {
			
			if(loadingCover.getVisibility() == View.VISIBLE) loadingCover.setVisibility(View.GONE);
			if(listView.getVisibility() == View.GONE) listView.setVisibility(View.VISIBLE);
			
			chatService.sendPhotoMessage(chatRoomId + "", imagePath);
		}
		
	};
	
	/**
	 * 22dp converted to pixels in onCreate and used as the width and height of each inline emoji
	 * image.
	 */
	private int faceSize;//表情大小
	
	/**
	 * The same instance is given to the adapter and the chat service, so history pages, pushed
	 * messages and sent messages all land in one list.
	 */
	private List dataList;
	private MyListRequest listRequest;
	private ChatMessageHelper parser;

	private int where;
	private String roomTitle;
	private UserManager loginChecker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.chatting_msg);
		
		faceSize = AppUtil.dipToPx(getApplicationContext(), 22f);
		where = getIntent().getIntExtra("where", 0);
		photoPicker = new ImagePicker(this);
		
		pickerOptions = new ImagePicker.PickerOptions()
		.setShowCamera(false)//是否显示拍照功能
		.setCropEnabled(false)//是否剪切图片
		.setCallback(pickerCallback);
		
		loadingLayout = (FrameLayout) findViewById(R.id.layout_loading);
		loadingCover = (LoadingCover) loadingLayout.findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		//离线界面
		offlineView = (OfflineView)this.getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);
		listView = (ChattingListView)findViewById(R.id.listview1);
		listView.setOnRefreshListener(this);
		//表情
		emojiLayout = (EmojiLayout) findViewById(R.id.layout_emoji);
		emojiLayout.setOnEmojiClickListener(this);
		//按钮
		addButton = (ImageView)findViewById(R.id.btn_add);
		emojiButton = (ImageView)findViewById(R.id.btn_emoji);
		sendButton = (ImageView)findViewById(R.id.btn_send);
		inputText = (EditText)findViewById(R.id.et_content);
		addButton.setOnClickListener(this);
		emojiButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		inputText.setOnClickListener(this);
		
		
		
		
		inputText.requestFocus();
		
		chatRoomId = getIntent().getIntExtra("chatRoomId",0);
		roomTitle = getIntent().getStringExtra("chatRoomName")+"聊天室";
		//当前关联的俱乐部的主题ID
		discuzId = getIntent().getIntExtra("discuzId",0);
		//注册事件
		
		EventCenter.getInstance().register(104, this);
		
		actionBar.setTitle(roomTitle);
		
		//初始化获取历史记录的ListRequest
		PagedListRequest.Builder builder = new PagedListRequest.Builder();
		builder.setListView(listView);
		builder.setLoadingCover(loadingCover);
		builder.setJsonAdapter2(new DataAdapter());
		listRequest = new MyListRequest(this,builder);
		
		loginChecker = new UserManager(getApplicationContext());
		
		//初始化聊天室服务
		parser = new ChatMessageHelper();
		// dataList and adapter must exist before the service is built, because the service
		// receives both and adds sent messages to the shared list.
		dataList = new ArrayList();
		adapter = new ChatRoomAdapter(this, listView, dataList);
		chatService = new ChatRoomService.Builder()
		.setActivity(this)
		.setListView(listView)
		.setAdapter(adapter)
		.setDataList(dataList)
		.build();
		listView.setAdapter(adapter);
		
		// Comes last because it needs listRequest and loadingLayout, which are created above.
		firstRequest();
	}
	
	
	/**
	 * Hides the list behind the loading layout until MyListRequest.onComplete reveals it; the
	 * cover's click handler calls this again to retry.
	 */
	void firstRequest(){
		loadingLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		RequestParams params = new RequestParams();
		params.put("roomid", chatRoomId+"");
		// flag "0" with no lastid asks for the first page of up to 10 messages.
		params.put("flag", "0");
		params.put("limit", "10");
		params.put("jutt", "4");
		listRequest.firstGet("http://api.example/chatroom/getmsg", params);
	}
	
	
	@Override
	public void update(Observable observable, Object data) {
		EventCenter.EventMessage msg = (EventCenter.EventMessage) data;
		
		if(msg.type == 104){
			//新消息到达通知
			ChatMessage cm = (ChatMessage)msg.data;
			//去掉重复数据,如果cm已在dataList中,则跳过
			if(!dataList.contains(cm)){
				dataList.add(cm);
				adapter.notifyDataSetChanged();
				// Scrolls to the last row so the new message is visible.
				listView.setSelection(adapter.getCount() - 1);
			}
		}
		
		
	}
	
	/**
	 * Merges each loaded page into the shared dataList instead of letting the request keep its own
	 * copy.
	 */
	class MyListRequest extends PagedListRequest{
		public MyListRequest(Context context, PagedListRequest.Builder builder) {
			super(context, builder);
		}

		@Override
		protected void onComplete(List dataList) {
			if(dataList.size() > 0){
				// Request mode 2 puts the page at the front of the list; every other mode appends
				// it at the end.
				if(getReqModel() == 2){
					ChatRooms.this.dataList.addAll(0,dataList);
				}else{
					ChatRooms.this.dataList.addAll(dataList);
				}
				if(getReqModel() != 2){
					// Takes the lastid of the newest item in the page and stores it under a key
					// built from the stored "key_chat_room_id" value.
					ChatMessage latestRemoteChatMessage = (ChatMessage)dataList.get(dataList.size() - 1);
					//保存最新消息ID
					Prefs.putInt("key_message_id_" +Prefs.getInt("key_chat_room_id",0), latestRemoteChatMessage.getLastid());
				}
				
				// Recomputes the time markers across the whole merged list, since a page inserted
				// at the front changes which neighbours each message has.
				MessageTimeUtils.markShowTimes(ChatRooms.this.dataList, 30 * 20);
				ChatRooms.this.adapter.notifyDataSetChanged();
				
				
			}
			// Only mode 1 swaps the loading layout for the list and jumps to the bottom; this runs
			// even when the page is empty.
			if(getReqModel() == 1){
				listView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				listView.setSelection(ChatRooms.this.adapter.getCount()-1);
			}
		}
		
		
		@Override
		protected void onFaild(String message, int errorCode) {
			super.onFaild(message, errorCode);
			if(errorCode == 2){
				offlineView.show();
			}
		}
	}
	
	
	class DataAdapter implements ListRequest.JsonAdapter{
		@Override
		public List adapter(JSONObject jsonObject) {
			List list = null;
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("result");
				list = parser.parseChatMessages(jsonArray);
			} catch (JSONException e) {
			}
			
			
			return list;
		}
	}
	
	
	@Override
	public void onRefresh() {
		//如果第一次下拉但是下面没有数据
		if(dataList.size() == 0){
			listView.onRefreshComplete();
		}else{
		ChatMessage cm = (ChatMessage)dataList.get(0);
		if(cm.getLastid() > 1){
			RequestParams params = new RequestParams();
			params.put("roomid", chatRoomId+"");
			params.put("flag", "1");
			params.put("lastid", cm.getLastid()+"");
			params.put("limit", "10");
			params.put("jutt", "4");
			listRequest.pullToRefresh("http://api.example/chatroom/getmsg", params);
		}else{
			listView.onRefreshComplete();
		}}
		
	}
	


	
	@Override
	protected void onResume() {
		super.onResume();
		Global.get().regChatroomJpush(chatRoomId+"");
		Prefs.putInt("unread_count_rmessage", 0);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		//关闭键盘
		 hideInputMethod();
		Global.get().unregChatroomJpush();
		chatService.sendOfflineMessage(chatRoomId+"");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate for the same event type.
		EventCenter.getInstance().unregister(104, this);
		if(chatService != null){
			chatService.destory();
		}
	}
	
	/**
	 * 照相回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the result to the picker so it can return the image through pickerCallback.
		super.onActivityResult(requestCode, resultCode, data);
		if(photoPicker != null){
			photoPicker.onActivityResult(requestCode, resultCode, data);
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add://添加按钮
			loginChecker.checkLogin(null,
					new UserManager.LoginVerifyListener() {
						
						@Override
						public void verify(int code) {
							// Login codes 0 and 2 proceed, and code 1 proceeds only when Global
							// reports an improved profile; any other code opens LoginDialog.
							if (code == 0
									|| code == 2
									|| (code == 1 && Global
											.get().isImproveProfile())) {
								
								//隐藏表情
								if(emojiLayout.getVisibility() == View.VISIBLE) emojiLayout.setVisibility(View.GONE);
								//隐藏软键盘
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
								// Hides the keyboard so the picker window is not drawn under it.
								if (imm.isActive()) {
						            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0 ); 
						        }
								//显示照相移动窗口
								photoPicker.setTitle("添加照片");
								photoPicker.show(pickerOptions);
							} else {
								Intent intent = new Intent(ChatRooms.this,LoginDialog.class);
								startActivity(intent);
							}
						}
					});
			
			
			break;
		case R.id.btn_emoji://表情按钮
			 InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
				
			if (emojiLayout.getVisibility() == View.VISIBLE) {
				//隐藏表情
				emojiLayout.setVisibility(View.GONE);
			} else {
				//隐藏键盘
				emojiLayout.getSmile().performClick();
				emojiLayout.setVisibility(View.VISIBLE);
				
				// Pan mode keeps the layout from resizing while the keyboard closes and the emoji
				// panel takes its space.
				this.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				manager.hideSoftInputFromWindow(this.getCurrentFocus()
						.getApplicationWindowToken(), 0); // 隐藏
			}
			break;
		case R.id.btn_send:
			//手动检查登陆
			loginChecker.checkLogin(null,
					new UserManager.LoginVerifyListener() {
						@Override
						public void verify(int code) {
							if (code == 0
									|| code == 2
									|| (code == 1 && Global
											.get().isImproveProfile())) {
								
								// The field is cleared before the length check, so an empty send
								// also leaves an empty field and only shows the toast.
								String text = inputText.getText().toString();
								inputText.getText().clear();
								if(text.length() > 0){
									
									if(loadingCover.getVisibility() == View.VISIBLE) loadingCover.setVisibility(View.GONE);
									if(listView.getVisibility() == View.GONE) listView.setVisibility(View.VISIBLE);
									//发送文本消息
									chatService.sendTextMessage(chatRoomId+"",text);
								}else{
									Toast.makeText(ChatRooms.this, "内容不能为空", Toast.LENGTH_LONG).show();
								}
							} else {
								//显示登陆界面
								Intent intent = new Intent(ChatRooms.this,LoginDialog.class);
								startActivity(intent);
								
							}
						}
					});
			break;
		case R.id.et_content:
			emojiLayout.setVisibility(View.GONE);
			// Tapping the field closes the emoji panel and switches back to resize mode.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			break;
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			Intent intent = new Intent();
			intent.setClass(this, CommunityMember.class);
			intent.putExtra("discuzId",discuzId);
			startActivity(intent);
			break;
		default:
			break;
		}
	}


	@Override
	public void onCoverClick() {
		firstRequest();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (emojiLayout.getVisibility() == View.VISIBLE) {
			emojiLayout.setVisibility(View.GONE);
		}
		return false;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 重写返回键
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (emojiLayout.getVisibility() == View.VISIBLE) {
				//隐藏表情
				emojiLayout.setVisibility(View.GONE);
				return true;
			}
			if (photoPicker.isShowing()) {
				//隐藏照相移动窗口
				photoPicker.dismiss();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onEmojiDeleteClick() {
		if (inputText.isFocused()) {
			KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL);
			inputText.dispatchKeyEvent(keyEvent);
		}
		
	}


	@Override
	public void onEmojiClick(int resId) {
		if (inputText.isFocused()) {
			setFace(inputText, resId);
		}
	}
	
	/**
	 * Inserts a text tag at the cursor and covers it with an image. For example, a resource named
	 * "app:drawable/f01" splits on "/" into "f01", so "<f01>" (5 characters) is inserted at index
	 * 3 and the ImageSpan covers 3 to 8.
	 */
	private void setFace(EditText et, int faceId) {
		int index = et.getSelectionStart();
		String resName = getResources().getResourceName(faceId);
		String []names = resName.split("/");
		String faceName = names[1];
		Spannable span = et
				.getText()
				.insert(index, "<" + faceName + ">");

		Drawable d = this.getResources().getDrawable(faceId);
		d.setBounds(0, 0, faceSize, faceSize);

		// The span's source is the face name plus ".gif", while the field's text keeps the
		// "<name>" tag.
		ImageSpan imgSpan = new ImageSpan(d, faceName + ".gif",ImageSpan.ALIGN_BOTTOM);
		span.setSpan(imgSpan, index, index + ("<" + faceName + ">").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	/**
	 * Hides the keyboard only when the input field is the active target of the input method.
	 */
	void hideInputMethod() {
		InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
		if(manager.isActive(inputText)){
			manager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chatroom, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_member),MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_member:
			Intent intent = new Intent();
			intent.setClass(this, CommunityMember.class);
			intent.putExtra("discuzId",discuzId);
			startActivity(intent);
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return b;
	}
	
	
	
	
	
}
