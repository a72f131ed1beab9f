/*
 * Shows one forum post in a WebView loaded from the url in the launching intent, with a
 * reply-count action, a reply toolbar and a share panel. onCreate and onNewIntent both copy the
 * intent extras into fields and then call init. init builds the share helpers and the loading
 * dialog, starts the page load and reports a read to the server. The ids and title kept in fields
 * are reused when opening the reply screen and on the share paths. Back and Home step back through
 * WebView history before closing, and start Plaza first when the screen came from a notification.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.event.ShareManager2;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.Logger;

public class NewsInvitation extends BaseActionBarActivity implements View.OnClickListener,
		ShareMenu.OnShareItemClickListener {
	private static final String TAG = NewsInvitation.class.getSimpleName();
	/**
	 * Taken from the "reply" extra with a default of 0, and shown as the action bar counter's
	 * text.
	 */
	private int replyCount;
	private String url;
	private int discuzId;
	private int topicId;
	private ShareMenu shareMenu;
	private WebView webView;
	LoadingCover loadingCover;
	private TextView replyCountView;
	/**
	 * Read from "from_notification" in init; when true, leaving the screen starts Plaza before
	 * finishing.
	 */
	private boolean fromNotification;
	private String title;
	private ShareManager2 shareHelper;

	private ShareManager shareManager;

	private ShareManager.OnShareListener shareListener;

	/**
	 * Handed to shareHelper and shown or hidden by shareListener, so both share paths use the same
	 * spinner; touches outside it do not cancel it.
	 */
	Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_invitation);
		// Missing extras give 0 for the ids and null for url and title; init passes url straight
		// to loadUrl.
		replyCount = getIntent().getIntExtra("reply", 0);
		url = getIntent().getStringExtra("url");
		discuzId = getIntent().getIntExtra("discuzId", 0);
		topicId = getIntent().getIntExtra("topicId", 0);
		title = getIntent().getStringExtra("title");
		init();
		Logger.log(TAG, "url = " + url);
	}

	/**
	 * Runs from both onCreate and onNewIntent, so each call builds new share helpers, a new dialog
	 * and new listeners, reloads the page and sends another read-count request.
	 */
	private void init() {
		fromNotification = getIntent().getBooleanExtra("from_notification", false);
		shareHelper = new ShareManager2(this);
		shareManager = new ShareManager(getApplicationContext());
		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View view = View.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(view);
		loadingDialog.setCanceledOnTouchOutside(false);
		shareHelper.setProgressDialog(loadingDialog);
		shareListener = new ShareManager.OnShareListener() {

			@Override
			public void onShareStart() {
				loadingDialog.show();
			}

			@Override
			public void onShareFinish() {
				loadingDialog.dismiss();
			}
		};

		ShareSDK.initSDK(this);
		findViewById(R.id.layout_reply_toolbar).setOnClickListener(this);
		actionBar.setTitle("帖子");
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		// The cover stays up until the WebViewClient's onPageFinished calls onFinish.
		loadingCover.onStart();
		shareMenu = (ShareMenu) findViewById(R.id.layout_share);
		shareMenu.setOnShareItemClickListener(this);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingCover.onFinish();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean res = false;
				// mail, map and phone links are handed to other apps
				if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					res = true;
				} else {
					// Other schemes fall back to the default, which returns false, so the WebView
					// loads them itself.
					res = super.shouldOverrideUrlLoading(view, url);
				}
				return res;
			}
		});

		// In onCreate the options menu is normally not built yet, so this is null and
		// onCreateOptionsMenu sets the text; after onNewIntent the view exists and is updated
		// here.
		if (replyCountView != null) {
			replyCountView.setText(replyCount + "跟帖");
		}

		// 增加阅读数
		RequestParams params = new RequestParams();
		// Ids go out as strings, so a missing extra is sent as "0"; no callback in this class
		// reacts to the reply.
		params.put("discuz_id", String.valueOf(this.discuzId));
		params.put("topic_id", String.valueOf(this.topicId));
		SingtonAsyncHttpClient.getInstance().get(
				"http://api.example/invitaion/add_read_num",
				params, new AsyncHttpResponseHandler());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
		ShareSDK.stopSDK(this);
		Logger.log(TAG, TAG + "回收");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_invitation, menu);

		MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_reply_count), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_share), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		// Clicks on the counter's action view go to onClick, which opens the replies screen only
		// when the view's id matches one of its cases.
		View view = MenuItemCompat.getActionView(menu.findItem(R.id.action_reply_count));
		view.setOnClickListener(this);
		replyCountView = (TextView) view.findViewById(R.id.tv_reply_count);
		replyCountView.setText(replyCount + "跟帖");
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the share panel is visible, any key only hides it and is consumed. Otherwise Back
		// steps back in WebView history when it can. With no history, Back starts Plaza and resets
		// unread_count_sms to 0 when opened from a notification, then finishes. Other keys go to
		// the superclass.
		boolean res = true;
		if (shareMenu.getVisibility() == View.VISIBLE) {
			shareMenu.setVisibility(View.GONE);
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
				webView.goBack();
			} else {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (fromNotification) {
						startActivity(new Intent(getApplicationContext(),
								Plaza.class));
						Prefs.putInt("unread_count_sms", 0);
					}
					finish();
				} else {
					res = super.onKeyDown(keyCode, event);
				}
			}
		}
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		// Unlike Back, Home neither closes the share panel nor resets unread_count_sms.
		case android.R.id.home:
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				if (fromNotification) {
					startActivity(new Intent(getApplicationContext(), Plaza.class));
				}
				finish();
			}
			res = true;
			break;
		// Only logs; returning true marks the item as handled.
		case R.id.action_reply_count:
			res = true;
			Logger.log(TAG, "打开跟帖");
			break;
		case R.id.action_share:
			res = true;
			if (shareMenu.getVisibility() == View.VISIBLE) {
				shareMenu.setVisibility(View.GONE);
			} else {
				shareMenu.setVisibility(View.VISIBLE);
			}
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, such as the from_notification read in init, see
		// the new intent rather than the first one.
		setIntent(intent);
		if (shareMenu.getVisibility() == View.VISIBLE) {
			shareMenu.setVisibility(View.GONE);
		}
		replyCount = intent.getIntExtra("reply", 0);
		url = intent.getStringExtra("url");
		discuzId = intent.getIntExtra("discuzId", 0);
		topicId = intent.getIntExtra("topicId", 0);
		title = intent.getStringExtra("title");
		init();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_view_reply_count:
		case R.id.layout_reply_toolbar:
			// The extras here are keyed discuz_id and tie_id, not the discuzId and topicId keys
			// this activity reads.
			Intent intent = new Intent(NewsInvitation.this, NewsInvitationFollow.class);
			intent.putExtra("discuz_id", discuzId);
			intent.putExtra("tie_id", topicId);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onShareItemClick(int platName) {
		switch (platName) {
		case 106:
			Logger.log(TAG, "健康好友");
			// Passes the post's ids, title and url with mtype 2 to ShareSession.
			Intent intent = new Intent(getApplicationContext(), ShareSession.class);
			intent.putExtra("discuzId", discuzId);
			intent.putExtra("topicId", topicId);
			intent.putExtra("shareTitle", title);
			intent.putExtra("mtype", 2);
			intent.putExtra("url", url);
			startActivity(intent);
			break;
		case 102:
			Logger.log(TAG, "微信朋友圈");

			// Both this case and 101 go through shareManager with shareListener, so the loading
			// dialog wraps the share; 107 and 109 use shareHelper, which init gave the same
			// dialog.
			shareManager.share(ShareManager.PlatformName.WECHAT_TIMELINE, discuzId, topicId, shareListener);
			break;
		case 101:
			Logger.log(TAG, "微信好友");
			shareManager.share(ShareManager.PlatformName.WECHAT_SESSION, discuzId, topicId, shareListener);
			break;
		case 107:
			Logger.log(TAG, "QQ好友");
			shareHelper.sharePost(QQ.NAME, discuzId, topicId);
			break;
		case 109:
			Logger.log(TAG, "QQ空间");
			shareHelper.sharePost(QZone.NAME, discuzId, topicId);
			break;
		case 108:
			Logger.log(TAG, "QQ微博");
			break;
		case 103:
			Logger.log(TAG, "收藏");
			break;
		case 104:
			Logger.log(TAG, "举报");
			break;
		case 105:
			Logger.log(TAG, "回复");
			break;
		}
	}

}
