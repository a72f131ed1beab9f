/*
 * Implements a screen for composing and publishing a forum topic with a title, up to 240
 * characters of body text, inline emoji, an optional photo from the camera or gallery, and an
 * optional voice clip. Editing state lives in fields shared by the click, touch and result
 * callbacks: hasPicture and picturePath for the image, audioPath and audioLength for the
 * recording. post() validates the input and, when there is an attachment, first uploads it as
 * requestType 102; the server's stored paths are then sent with the text in a second request, 101.
 * HttpHandler routes both responses through done(), which chains the second request, returns the
 * created topic with result code 10 and finishes, or reports failure and goes back to idle (-1).
 * Recorder callbacks reach the views through MyHandler, which is detached in onDestroy.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.audio.PlaybackListener;
import com.zl.bulogame.audio.VoiceRecorder;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.po.GameDiscuzInvitationModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to text changes and touches on its own edits, to toolbar clicks and to emoji panel
 * picks; onClick also serves the publish action view from the menu.
 */
public class Topic extends BaseActionBarActivity implements TextWatcher, View.OnClickListener, EmojiLayout.OnEmojiClickListener, View.OnTouchListener {
	EditText titleEdit;
	private EditText contentEdit;

	private TextView hintText;

	private ImageView cameraImage;
	private ImageView cameraPicButton;
	private ImageView albumButton;
	private ImageView trashcanImage;
	private View cameraFrame;
	View blankView;
	private View contentLayout;
	private OfflineView offlineView;
	Dialog loadingDialog;
	private TextView loadingText;
	private MyHandler handler;
	
	private Button closePanelButton;
	private Button deleteVoiceButton;
	private TextView voiceHintText;
	private TextView voiceText;
	private ImageView micImage;
	ImageView micButton;
	private Button voiceRecordButton;
	View voiceRecordLayout;
	private View voiceDetailLayout;
	
	ImageView emojiButton;
	private View toolbarLayout;
	private int emojiSize;
	private int thumbSize;
	
	EmojiLayout emojiLayout;
	UserManager userManager;
	InputMethodManager inputMethodManager;

	/**
	 * One temp file under the app's temp_pic storage dir: camera output and the compressed gallery
	 * pick both overwrite it, it is what gets uploaded as imgfile, and onDestroy deletes it.
	 */
	private String picturePath;
	/**
	 * Filled from the attachment upload response and sent as image/audio in the body request; they
	 * stay empty for a text-only post.
	 */
	private String serverImagePath = "";
	private String serverAudioPath = "";
	/**
	 * Null until a recording is kept, and set to "" when the user deletes it; post(),
	 * hideVoicePanel and the play button treat both values as no audio.
	 */
	private String audioPath;
	
	private int[] topicIds;
	private String[] names;

	/**
	 * True only while a thumbnail is shown; together with audioPath it decides whether post()
	 * uploads attachments first.
	 */
	private boolean hasPicture;
	/**
	 * Used only by the tap path in onClick to alternate between start and stop messages.
	 */
	private boolean isRecording;

	/**
	 * Last server ret code: -1 idle, 0 success, 2 shows the offline view, anything else counts as
	 * failure; 1 is set locally on network or parse errors.
	 */
	private int requestStatus = -1;

	/**
	 * Image size reported by the attachment upload, 0 when no upload happened; forwarded as
	 * height/width in the body request.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * The bitmap currently shown in cameraImage; recycled before it is replaced, on delete and on
	 * destroy.
	 */
	private Bitmap thumbBitmap;

	private GameDiscuzInvitationModel invitation;
	
	private AsyncHttpClient httpClient;
	private HttpHandler responseHandler;
	/**
	 * -1 idle, 101 while the body request is pending, 102 while attachments upload; post() refuses
	 * to start while either is set.
	 */
	private int requestType = -1;
	
	private VoiceRecorder recorder;
	private AudioListenerImpl audioListener;
	/**
	 * Duration passed to onRecordStop for the kept take, shown with the 秒 suffix.
	 */
	private long audioLength;
	
	/**
	 * Every kept recording path, including earlier takes that audioPath no longer points to after
	 * re-recording, so onDestroy can delete them all.
	 */
	private List audioFiles;
	/**
	 * -1 when the extra is missing; sent as discuz_id with both requests.
	 */
	private int discuzId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic);
		
		userManager = new UserManager(getApplicationContext());
		topicIds = getIntent().getIntArrayExtra("id");
		names = getIntent().getStringArrayExtra("name");
		discuzId = getIntent().getIntExtra("discuz_id", -1);
		httpClient = SingtonAsyncHttpClient.getInstance();
		responseHandler = new HttpHandler();
		
		// Emoji spans are drawn 20dp square and thumbnails are sampled toward a 92dp frame.
		emojiSize = AppUtil.dipToPx(this, 20f);
		thumbSize = AppUtil.dipToPx(this, 92f);
		audioListener = new AudioListenerImpl();
		recorder = new VoiceRecorder(getApplicationContext());
		// Recorder callbacks go to audioListener, which passes all UI work on to handler.
		recorder.setListener(audioListener);
		
		audioFiles = new ArrayList();
		handler = new MyHandler(this);

		picturePath = AppUtil.getStorageDir(getApplicationContext(), "temp_pic") + "/" + "picture.png";
		Logger.log("Topic", "缩略图地址" + picturePath);
		// A property of 2 titles the screen 咨询; any other value, including a missing extra
		// (default 1), gives 发贴.
		if (getIntent().getIntExtra("property", 1) == 2) {
			actionBar.setTitle("咨询");
		} else {
			actionBar.setTitle("发贴");
		}

		titleEdit = (EditText) findViewById(R.id.et_title);
		// The title takes initial focus, so emoji picks go into it until the body is touched.
		titleEdit.requestFocus();
		titleEdit.setOnTouchListener(this);
		
		emojiButton = (ImageView) findViewById(R.id.iv_emoji);
		emojiButton.setOnClickListener(this);
		cameraImage = (ImageView) findViewById(R.id.iv_camera);

		hintText = (TextView) findViewById(R.id.hint_500);

		contentEdit = (EditText) findViewById(R.id.et_content);
		contentEdit.setOnTouchListener(this);
		contentEdit.addTextChangedListener(this);
		//限制输入的长度
		contentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(240) });

		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View loadingView = View.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(loadingView);
		loadingText = (TextView) loadingView.findViewById(R.id.show_tv);
		loadingDialog.setCanceledOnTouchOutside(false);

		emojiLayout = (EmojiLayout) findViewById(R.id.layout_emoji);
		emojiLayout.setOnEmojiClickListener(this);
		
		micButton = (ImageView) findViewById(R.id.btn_mike);
		micButton.setOnClickListener(this);
		micButton.setVisibility(View.VISIBLE);
		
		voiceDetailLayout = findViewById(R.id.layout_voice_detail);
		voiceDetailLayout.setOnClickListener(this);
		voiceRecordLayout = findViewById(R.id.layout_voice_record);
		voiceRecordButton = (Button) findViewById(R.id.btn_voice_record);
		voiceRecordButton.setOnTouchListener(new VoiceRecordTouchListener());
		
		micImage = (ImageView) findViewById(R.id.iv_mike);
		micImage.setOnClickListener(this);
		closePanelButton = (Button) findViewById(R.id.btn_close_panel);
		closePanelButton.setOnClickListener(this);
		deleteVoiceButton = (Button) findViewById(R.id.btn_delete_voice);
		deleteVoiceButton.setOnClickListener(this);
		voiceHintText = (TextView) findViewById(R.id.tv_voice_hint);
		voiceText = (TextView) findViewById(R.id.tv_voice);
		
		toolbarLayout = findViewById(R.id.layout_toolbar);
		blankView = findViewById(R.id.blank_view);
		cameraFrame = findViewById(R.id.layout_camera_frame);

		trashcanImage = (ImageView) findViewById(R.id.iv_trashcan);
		trashcanImage.setOnClickListener(this);

		albumButton = (ImageView) findViewById(R.id.btn_pic_from_album);
		albumButton.setOnClickListener(this);

		cameraPicButton = (ImageView) findViewById(R.id.btn_pic_from_camera);
		cameraPicButton.setOnClickListener(this);
 
		contentLayout = findViewById(R.id.layout_content);

		// Inflated with no parent and shown only when the server returns ret 2.
		offlineView = (OfflineView) this.getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);
		//先隐藏了删除按钮和像框
		hidePictureThumb();

		new Handler().postDelayed(new Runnable() {

			public void run() {
				AppUtil.showSoftInput2(Topic.this);
			}
		}, 300);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), "Topic", "pause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppUtil.executeAsync(getApplicationContext(), "Topic", "resume");
	}

	@Override
	protected void onDestroy() {
		// Frees the thumbnail, detaches handler so recorder messages arriving later are dropped,
		// deletes the temp picture, releases the recorder, then deletes the recorded files.
		super.onDestroy();
		Logger.log("Topic", "发帖界面onDestroy");
		recycleMarkBitmap();
		handler.release();
		
		File pictureFile = new File(picturePath);
		if (pictureFile.exists()) {
			pictureFile.delete();
		}

		if (recorder != null) {
			recorder.release();
		}

		// Walks audioFiles rather than audioPath so takes replaced by a re-recording are removed
		// too.
		for (String audioFile : (List<String>) audioFiles) {
			if (audioPath != null && !"".equals(audioFile)) {
				File audio = new File(audioFile);
				if (audio.exists()) {
					audio.delete();
					Logger.log("Topic", "删除音频文件");
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_reply, menu);
		
		MenuItem item = menu.findItem(R.id.action_post);
		// The publish item uses a custom action view; its clicks are forwarded to onClick so they
		// are handled with the other buttons by view id.
		View customView = MenuItemCompat.getActionView(item);
		customView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Topic.this.onClick(v);
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume;
		switch (item.getItemId()) {
		// The up arrow closes the keyboard before finishing.
		case android.R.id.home:
			closeInputMethod();
			finish();
			consume = true;
			break;
		default:
			consume = super.onOptionsItemSelected(item);
			break;
		}
		return consume;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (emojiLayout.getVisibility() == View.VISIBLE) {
			hideEmojiPanel();
		} else if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
			hideVoicePanel();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 发布
		case R.id.action_view_publish:
			// post() runs from the verify callback, so a post starts only once checkLogin has
			// confirmed a logged-in user.
			closeInputMethod();
			userManager.checkLogin(loadingDialog, new UserManager.LoginVerifyListener() {
				
				public void verify(int uid) {
					Topic.this.post();
				}
			});
			break;
		case R.id.iv_trashcan:
			deletePictureThumb();
			break;
		case R.id.iv_camera:
			hideEmojiPanel();
			AppUtil.hideSoftInput(this);
			break;
		case R.id.btn_pic_from_album:
			// Request code 1 is handled by the gallery branch of onActivityResult.
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
			closeInputMethod();
			hideVoicePanel();
			hideEmojiPanel();
			break;
		case R.id.btn_pic_from_camera:
			// The camera intent uses request code 0, read back in onActivityResult.
			takePhoto();
			closeInputMethod();
			hideVoicePanel();
			hideEmojiPanel();
			break;
		case R.id.iv_emoji:
			if (emojiLayout.getVisibility() == View.VISIBLE) {
				hideEmojiPanel();
				AppUtil.showSoftInput2(this);
			} else {
				hideVoicePanel();
				closeInputMethod();
				// The emoji panel is shown 150 ms after the keyboard is asked to close; the view
				// returned by getSmile is clicked straight away.
				new Handler().postDelayed(new Runnable() {
					
					public void run() {
						showEmojiPanel();
					}
				}, 150);
				emojiLayout.getSmile().performClick();
			}
			break;
		case R.id.layout_voice_detail:
		// Both the mic button and the recorded-voice summary toggle the voice panel, closing the
		// keyboard and emoji panel before showing it 150 ms later.
		case R.id.btn_mike:
			if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
				hideVoicePanel();
				AppUtil.showSoftInput2(this);
			} else {
				closeInputMethod();
				hideEmojiPanel();
				handler.postDelayed(new Runnable() {
					
					public void run() {
						showVoicePanel();
					}
				}, 150);
			}
			break;
		case R.id.iv_mike:
			// The playback animation started here is stopped by message 11 when playback ends.
			if (audioPath != null && !"".equals(audioPath)) {
				Handler handler = recorder.getHandler();
				Message msg = handler.obtainMessage(VoiceRecorder.MSG_PLAY);
				msg.obj = audioPath;
				handler.sendMessage(msg);
				micImage.setBackgroundResource(R.anim.voice_playback);
				AnimationDrawable animationDrawable = (AnimationDrawable) micImage.getBackground();
				animationDrawable.start();
			}
			break;
		case R.id.btn_delete_voice:
			if (audioPath != null && !"".equals(audioPath)) {
				File audioFile = new File(audioPath);
				if (audioFile.exists()) {
					audioFile.delete();
					// Cleared to "" so post() sends no audio; the path stays in audioFiles. If the
					// file is already gone nothing changes, including the panel.
					audioPath = "";
					resetMikeStatus();
				}
			}
			break;
		case R.id.btn_voice_record:
			// Tap mode uses the same recorder codes. isRecording tracks which code is sent next.
			if (!isRecording) {
				isRecording = true;
				Handler handler = recorder.getHandler();
				Message msg = handler.obtainMessage(VoiceRecorder.MSG_START_RECORD);
				msg.obj = audioListener;
				handler.sendMessage(msg);
			} else {
				isRecording = false;
				recorder.getHandler().sendEmptyMessage(VoiceRecorder.MSG_STOP_RECORD);
			}
			break;
		case R.id.btn_close_panel:
			hideVoicePanel();
			break;
		}
	}

	/**
	 * Returns the voice panel to its no-recording state; used after deleting a take and when a
	 * recording is too short.
	 */
	private void resetMikeStatus() {
		deleteVoiceButton.setVisibility(View.GONE);
		voiceRecordButton.setText("按住说话");
		voiceHintText.setText("添加语音");
		micImage.setBackgroundResource(R.anim.voice_playback);
		voiceText.setText("语音分享");
		voiceDetailLayout.setVisibility(View.GONE);
	}

	/**
	 * Checks both edits because either may hold the keyboard, and hides it for whichever is
	 * active.
	 */
	final void closeInputMethod() {
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager.isActive(titleEdit)) {
			inputMethodManager.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
		}

		if (inputMethodManager.isActive(contentEdit)) {
			inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		hintText.setText(240 - contentEdit.getText().toString().length() + "字");
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (emojiLayout.getVisibility() == View.VISIBLE) {
				hideEmojiPanel();
				consume = true;
			} else if(voiceRecordLayout.getVisibility() == View.VISIBLE) {
				hideVoicePanel();
				consume = true;
			} else {
				consume = super.onKeyDown(keyCode, event);
			}
		} else {
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}

	@Override
	public void onEmojiDeleteClick() {
		if (titleEdit.isFocused()) {
			titleEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		} else if (contentEdit.isFocused()) {
			contentEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		}
	}

	@Override
	public void onEmojiClick(int resourceId) {
		Logger.log("Topic", "title focus " + titleEdit.isFocused());
		Logger.log("Topic", "content focus " + contentEdit.isFocused());
		if (titleEdit.isFocused()) {
			setFace(titleEdit, resourceId);
		} else if (contentEdit.isFocused()) {
			setFace(contentEdit, resourceId);
		}
	}

	private void setFace(EditText editText, int resId) {
		//获取光标的位置
		int start = editText.getSelectionStart();
		String resourceName = getResources().getResourceName(resId);
		String faceTitle = resourceName.split("/")[1];
		Spannable spannable = (Spannable) editText.getText().insert(start, "<" + faceTitle + ">");
		Drawable drawable = getResources().getDrawable(resId);
		drawable.setBounds(0, 0, emojiSize, emojiSize);
		ImageSpan imageSpan = new ImageSpan(drawable, faceTitle + ".gif");
		spannable.setSpan(imageSpan, start, start + ("<" + faceTitle + ">").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Logger.log("Topic", "faceTitle " + faceTitle);
		Logger.log("Topic", "Spannable " + spannable.toString());
		Logger.log("Topic", "start " + start);
		Logger.log("Topic", "length" + spannable.length());
	}

	final void showVoicePanel() {
		// Made visible first so the slide can play; it moves up from one own-height below into
		// place over 200 ms.
		voiceRecordLayout.setVisibility(View.VISIBLE);
		
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		translateAnimation.setDuration(200);
		animationSet.addAnimation(translateAnimation);
	
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
			}
		});
		voiceRecordLayout.startAnimation(animationSet);
	}
	
	private void hideVoicePanel() {
		// Skips when already gone; GONE is set only at animation end so the slide stays visible.
		// It also refreshes the summary: a 7-second take shows "7秒", no take shows 语音分享.
		if (voiceRecordLayout.getVisibility() != View.GONE) {
			AnimationSet animationSet = new AnimationSet(true);
			TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			translateAnimation.setDuration(200);
			animationSet.addAnimation(translateAnimation);
			animationSet.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					voiceRecordLayout.setVisibility(View.GONE);
				}
			});
			voiceRecordLayout.startAnimation(animationSet);
			
			if (audioPath != null && !"".equals(audioPath)) {
				voiceText.setText(audioLength + "秒");
			} else {
				voiceText.setText("语音分享");
			}
		}
	}
	
	final void showEmojiPanel() {
		// Same slide-up as the voice panel but over 100 ms; on end the panel is laid out again at
		// its current bounds.
		emojiLayout.setVisibility(View.VISIBLE);
		
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);
		translateAnimation.setDuration(100);
		animationSet.addAnimation(translateAnimation);
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				emojiLayout.layout(emojiLayout.getLeft(), emojiLayout.getTop(), 
						emojiLayout.getRight(), emojiLayout.getBottom());
			}
		});
		emojiLayout.startAnimation(animationSet);
	}

	private void hideEmojiPanel() {
		// Slides down over 100 ms and becomes GONE only when the animation ends; does nothing if
		// already gone.
		if (emojiLayout.getVisibility() != View.GONE) {
			AnimationSet animationSet = new AnimationSet(true);
			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			translateAnimation.setDuration(100);
			animationSet.addAnimation(translateAnimation);
			animationSet.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					emojiLayout.setVisibility(View.GONE);
				}
			});
			emojiLayout.startAnimation(animationSet);
		}
	}

	private void showPictureThumb() {
		trashcanImage.setVisibility(View.VISIBLE);
		cameraFrame.setVisibility(View.VISIBLE);
	}

	private void hidePictureThumb() {
		trashcanImage.setVisibility(View.GONE);
		cameraFrame.setVisibility(View.GONE);
	}

	private void deletePictureThumb() {
		hasPicture = false;
		// The view is cleared before recycling so it never draws a recycled bitmap; hasPicture
		// false makes post() skip the image upload.
		cameraImage.setImageBitmap(null);
		recycleMarkBitmap();
		hidePictureThumb();
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		// The camera writes the full-size image straight into picturePath rather than returning it
		// in the intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picturePath)));
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 相机拍摄返回
		case 0:
			if (resultCode == RESULT_OK) {
	        	try{
		            // Recompresses the photo inside its own file, decodes only its bounds to get
		            // the size, then loads a copy sampled for the 92dp thumbnail.
		            AppUtil.compressImageInPlace(this, picturePath);
		            if (picturePath != null) {
		            	BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(picturePath, opts);
						int sampleSize = AppUtil.calcSampleSizeFine(opts.outWidth, opts.outHeight, thumbSize, thumbSize);
						Bitmap bitmap = ViewUtil.loadScaledBitmap(picturePath, sampleSize);
						if (bitmap != null && !bitmap.isRecycled()) {
							cameraImage.setImageBitmap(bitmap);
							showPictureThumb();
							hasPicture = true;
							// The previous thumbnail is recycled only after the new one is in the
							// view, then the field takes the new bitmap.
							recycleMarkBitmap();
							thumbBitmap = bitmap;
						}
		            }
                } catch (Exception e) {
                    Logger.log(e);
                }
			}
			break;
		case 1:
			// 选择相册图片返回
			if (resultCode == RESULT_OK) {
				// The picked image is compressed into the same picturePath, so the upload reads
				// one file whichever source was used.
				Uri source = data.getData();
				AppUtil.saveCompressedImageToPath(this, picturePath, source);
				if (picturePath != null) {
					Bitmap tempThumb = null;
					try {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						// With inJustDecodeBounds set, decodeFile returns null and only fills
						// outWidth/outHeight.
						tempThumb = BitmapFactory.decodeFile(picturePath, opts);
						int sampleSize = AppUtil.calcSampleSizeFine(opts.outWidth, opts.outHeight, thumbSize, thumbSize);
						tempThumb = ViewUtil.loadScaledBitmap(picturePath, sampleSize);
						if (tempThumb != null && !tempThumb.isRecycled()) {
							cameraImage.setImageBitmap(tempThumb);
							showPictureThumb();
							hasPicture = true;
							recycleMarkBitmap();
							thumbBitmap = tempThumb;
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} finally {
						if (tempThumb != null && !tempThumb.isRecycled()) {
							Logger.log("Topic", "缩略图宽" + tempThumb.getWidth());
							Logger.log("Topic", "缩略图高" + tempThumb.getHeight());
							Logger.log("Topic", "相框" + thumbSize);
						}
					}
				}
			}
			break;
		}

	}

	private void recycleMarkBitmap() {
		// Nulls the field after recycling, so repeated calls from delete, replace and onDestroy
		// recycle each bitmap once.
		if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
			thumbBitmap.recycle();
			thumbBitmap = null;
			Logger.log("Topic", "回收缩略图bitmap");
		}
	}

	private void dismissLoading() {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	final void post() {
		//如果网络没有连接
		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(Topic.this, "网络不给力额..");
			return;
		}

		// An empty title stops the post with the title shaking.
		if (titleEdit.getText().toString() == null || "".equals(titleEdit.getText().toString())) {
			AppUtil.hideSoftInput(this);
			titleEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			return;
		}

		// The body may be empty only when a picture is attached; a voice clip alone does not
		// count.
		if ((contentEdit.getText().toString() == null || "".equals(contentEdit.getText().toString())) && !hasPicture) {
			AppUtil.hideSoftInput(this);
			contentLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			return;
		}

		Logger.log("Topic", "标题getText长度" + titleEdit.getText().length());
		Logger.log("Topic", "标题长度" + titleEdit.getText().toString().length());

		if (titleEdit.getText().length() < 5 || titleEdit.getText().length() > 18) {
			Logger.log("Topic", titleEdit.getText().toString());
		}

		// A pending request (101 or 102) blocks a second submission until done() resets
		// requestType. Otherwise a post with neither picture nor voice sends the body directly,
		// and any attachment goes through postAudioPicture first.
		if (requestType == 101
				|| requestType == 102) {
			ToastUtil.show(Topic.this, "话题发布中,请稍等片刻亲");
			return;
		}
		//如果没有图片和语音
		if (!hasPicture && (audioPath == null || "".equals(audioPath))) {
			// 提交话题
			postMainBody();
		} else {
			// 提交语音图片
			postAudioPicture();
		}

	}

	private void postAudioPicture() {
		// Marks the upload as in flight before building the request; picture and voice go together
		// in one multipart request, with audio_length taken from the recorder's reported duration.
		requestType = 102;
		try {
			RequestParams params = new RequestParams();
			params.put("discuz_id", String.valueOf(discuzId));
			if (hasPicture) {
				Logger.log("Topic", "有图片附件");
				params.put("imgfile", new File(picturePath));
			}
			
			if (audioPath != null && !"".equals(audioPath)) {
				Logger.log("Topic", "有音频附件");
				params.put("audio", new File(audioPath));
				params.put("audio_length", String.valueOf(audioLength));
			}
			// Session cookies come from Global before each request.
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.post("https://api.forum.example/uploads/topic", params, responseHandler);
		} catch (FileNotFoundException e) {
			Logger.log(e);
		}
	}

	//提交话题正文
	private void postMainBody() {
		// Sends the text plus whatever the attachment upload returned; for a text-only post image
		// and audio are "" and height/width 0.
		requestType = 101;
		RequestParams params = new RequestParams();
		params.put("discuz_id", String.valueOf(discuzId));
		params.put("title", titleEdit.getText().toString());
		params.put("content", contentEdit.getText().toString());
		params.put("audio", serverAudioPath);
		params.put("image", serverImagePath);
		params.put("height", String.valueOf(imageHeight));
		params.put("width", String.valueOf(imageWidth));
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.post("https://api.forum.example/invitaion/add", params, responseHandler);
	}

	private void parseServerResponse(JSONObject jObject) throws JSONException {
		// ret becomes requestStatus, which done() switches on; a missing key makes
		// getInt/getString throw JSONException, which onSuccess turns into a failure.
		requestStatus = jObject.getInt("ret");
		String msg = jObject.getString("msg");

		Logger.log("Topic", "发布话题服务器reqStatus = " + requestStatus);
		Logger.log("Topic", "发布话题服务器msg = " + msg);
		if (requestStatus == 0) {
			JSONObject result = jObject.getJSONObject("result");
			JSONObject data = result.getJSONObject("topic_data");
			
			// A topic_data state of -1 leaves invitation null, so done() finishes without setting
			// a result.
			if (data.getInt("state") != -1) {
				invitation = new GameDiscuzInvitationModel();
				// Title and last reply go through FaceTextUtils with emojiSize, the same size the
				// composer uses for emoji.
				invitation.setInvitationTitle(FaceTextUtils.buildFaceText(getApplicationContext(), data.getString("title"), emojiSize));
				invitation.setLatestReplyContent(FaceTextUtils.buildFaceText(getApplicationContext(), data.getString("last_reply_content"), emojiSize));
				invitation.setLatestReplyTime(data.getLong("last_reply_time"));
				invitation.setLikeCount(data.getInt("like_num"));
				invitation.setNickname(data.getString("nickname"));
				invitation.setPortrait(data.getString("face"));
				invitation.setReplyCount(data.getInt("reply_num"));
				invitation.setUserId(data.getInt("uid"));
				invitation.setInvitationId(data.getInt("topic_id"));
				invitation.setSortId(data.getInt("sort_id"));
				invitation.setTopicType(data.getInt("topic_type"));
				invitation.setGender(data.getInt("gender"));
				invitation.setHasJinhua(data.getInt("jinhua"));
				invitation.setHasPicture(data.getInt("ispic"));
				invitation.setHasAudio(data.getInt("is_audio"));
				invitation.setIsTop(data.getInt("is_top"));
				invitation.setAge(data.getInt("age"));
				invitation.setVisitCount(data.getInt("read_num"));
				invitation.setHasAward(data.getInt("is_award"));
				invitation.setIsVote(data.getInt("is_vote"));
				invitation.setLabelId(0);
				invitation.setDiscuzId(discuzId);
				
				ToastUtil.show(this, "金豆+" + result.getInt("gold"));
			}
		}
	}

	private void parsePictureServerResponse(JSONObject jObject) throws JSONException {
		// Only stores the server's paths and image size; done() then resets state and calls
		// postMainBody, which reads these fields.
		requestStatus = jObject.getInt("ret");
		String msg = jObject.getString("msg");

		Logger.log("Topic", "发布话题图片服务器reqStatus = " + requestStatus);
		Logger.log("Topic", "发布话题图片服务器msg = " + msg);
		if (requestStatus == 0) {
			JSONObject result = jObject.getJSONObject("result");
			serverAudioPath = result.getString("audio");
			serverImagePath = result.getString("image");
			imageHeight = result.getInt("height");
			imageWidth = result.getInt("width");

			Logger.log("Topic", "服务器图片= " + serverImagePath);
			Logger.log("Topic", "服务器语音= " + serverAudioPath);
			Logger.log("Topic", "服务器宽度= " + imageWidth);
			Logger.log("Topic", "服务器高度= " + imageHeight);
		}
	}

	/**
	 * Recorder callbacks; UI changes are posted to handler so they run on the main thread that
	 * created it in onCreate.
	 */
	private class AudioListenerImpl implements PlaybackListener {

		@Override
		public void onRecordStart(boolean initSuccess) {
		}

		@Override
		public void onRecordStop(String path, long duration) {
			Logger.log("Topic", "语音时长= " + duration);
			// A take with zero duration is not kept and message 12 resets the panel; otherwise it
			// becomes the current take and message 10 shows its length.
			if (duration > 0) {
				audioPath = path;
				audioFiles.add(path);
				audioLength = duration;
				Topic.this.handler.sendEmptyMessage(10);
			} else {
				ToastUtil.show(Topic.this, "录音时间过短", 0);
				Topic.this.handler.sendEmptyMessage(12);
			}
		}

		@Override
		public void onPlaybackFinish() {
			Topic.this.handler.sendEmptyMessage(11);
		}
	}
	
	/**
	 * Holds its Topic in a field that release() clears in onDestroy, so messages arriving after
	 * that are ignored. Codes: 10 recording kept, 11 playback ended, 12 recording too short.
	 */
	static class MyHandler extends Handler {

		private Topic topic;

		public MyHandler(Topic topic) {
			this.topic = topic;
		}

		@Override
		public void handleMessage(Message msg) {
			if (topic != null) {
				switch (msg.what) {
				// 录音完成
				case 10:
					topic.deleteVoiceButton.setVisibility(View.VISIBLE);
					// A 7-second take shows 试听语音(7秒) and "7秒" in the summary.
					topic.voiceHintText.setText("试听语音(" + topic.audioLength + "秒)");
					topic.voiceRecordButton.setText("按住重新说话");
					topic.voiceText.setText(topic.audioLength + "秒");
					topic.micImage.setBackgroundResource(R.drawable.ic_voice_playback_selector);
					break;
				// 录音过短，恢复初始状态
				case 12:
					topic.resetMikeStatus();
					break;
				// 播放结束
				case 11:
					// Expects micImage's background to still be the animation set when playback
					// was started from iv_mike.
					AnimationDrawable animationDrawable = (AnimationDrawable) topic.micImage.getBackground();
					animationDrawable.stop();
					topic.micImage.setBackgroundResource(R.drawable.ic_voice_playback_selector);
					break;
				}
			}
		}

		public void release() {
			topic = null;
		}
	}

	/**
	 * One instance serves both requests; requestType tells onSuccess which parser to run.
	 */
	private class HttpHandler extends JsonHttpResponseHandler {

		@Override
		public void onStart() {
			// During the chained body request the dialog is already up, so it is not shown again.
			if (!loadingDialog.isShowing()) {
				loadingText.setText("话题发布中..");
				loadingDialog.show();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			try {
				switch (requestType) {
				case 101:
					parseServerResponse(response);
					break;
				case 102:
					parsePictureServerResponse(response);
					break;
				}
				done();
			} catch (JSONException e) {
				// A malformed body goes through onFailure, so requestStatus becomes 1 and done
				// takes the default failure branch.
				onFailure(e, "");
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			// Any network failure or parse error sets status 1 and clears requestType so post()
			// can be retried; done() then takes the default branch.
			Logger.log(error);
			requestStatus = 1;
			requestType = -1;
			done();
		}

		// async-http 1.4.4 calls onFinish before onSuccess/onFailure (it parses JSON on a thread
		// of its own), so the outcome is handled here, after them.
		private void done() {
			// With a photo: post() sends 102; ret 0 stores the image path, resets both fields to
			// -1 and posts the body as 101; ret 0 again builds the result and finishes. ret 2 at
			// either stage shows offlineView.
			switch (requestStatus) {
			
			case 0:
				if (requestType == 101) {
					closeInputMethod();
					if (invitation != null) {
						// The model is encoded, then put in the result intent under "result" with
						// result code 10 for the caller.
						invitation.encode();
						Intent intent = new Intent();
						intent.putExtra("result", invitation);
						setResult(10, intent);
					}
					finish();
					dismissLoading();
				} else if (requestType == 102) {
					// 附件上传完成后再提交正文
					requestStatus = -1;
					requestType = -1;
					postMainBody();
				}
				break;
				
			case 2:
				offlineView.show();
				dismissLoading();
				requestStatus = -1;
				requestType = -1;
				break;
				
			default:
				ToastUtil.show(Topic.this, "话题发布失败");
				dismissLoading();
				requestStatus = -1;
				requestType = -1;
				break;
			}
		}
	}
	
	/**
	 * Press-and-hold recording: down starts the recorder and the mic animation, up or cancel stops
	 * both. Returning true on ACTION_DOWN is what keeps the later UP and CANCEL events coming to
	 * this listener.
	 */
	private class VoiceRecordTouchListener implements View.OnTouchListener {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The animation is set as the background before it is cast to AnimationDrawable
				// and started below.
				micImage.setBackgroundResource(R.anim.voice_playback);
				Handler handler = recorder.getHandler();
				handler.sendMessage(handler.obtainMessage(VoiceRecorder.MSG_START_RECORD));
				voiceRecordButton.setText("松开结束录音");
				voiceRecordButton.setBackgroundResource(R.drawable.btn_voice_record_pressed);
				((AnimationDrawable) micImage.getBackground()).start();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				recorder.getHandler().sendEmptyMessage(VoiceRecorder.MSG_STOP_RECORD);
				voiceRecordButton.setBackgroundResource(R.drawable.btn_voice_record_normal);
				((AnimationDrawable) micImage.getBackground()).stop();
				break;
			}
			return true;
		}
	}
}
