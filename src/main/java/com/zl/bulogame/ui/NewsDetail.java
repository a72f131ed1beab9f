/*
 * Shows a news page in a WebView, loaded from the "url" extra in single column layout. When the
 * "from_notification" extra is true, Back opens Plaza, resets the stored "unread_count_sms" value
 * to 0 and closes this screen, while Home opens Plaza and then falls through to the default
 * handling. Resume and pause are each passed to AppUtil.executeAsync with this class's tag.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

// 新闻详情页
public class NewsDetail extends BaseActionBarActivity {
	private static final String logTag = NewsDetail.class.getSimpleName();

	private WebView webView;
	private String url;

	/**
	 * Read once in onCreate and defaults to false when the extra is absent.
	 */
	private boolean fromNotification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);

		url = getIntent().getStringExtra("url");
		fromNotification = getIntent().getBooleanExtra("from_notification",
				false);

		Logger.log(logTag, "新闻url=" + url);

		actionBar.setTitle("新闻");
		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroyed after super.onDestroy, so the page is released when the activity goes away.
		webView.destroy();

		Logger.log(logTag, logTag + "回收");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (fromNotification) {
					Intent homeIntent = new Intent(getApplicationContext(),
							Plaza.class);
					startActivity(homeIntent);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean used = false;
		// Any other key, or Back when not opened from a notification, goes to the default
		// handling, whose result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK && fromNotification) {
			Intent intent = new Intent(getApplicationContext(), Plaza.class);
			startActivity(intent);
			Prefs.putInt("unread_count_sms", 0);
			finish();
			used = true;
		} else
			used = super.onKeyDown(keyCode, event);
		return used;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtil.executeAsync(getApplicationContext(), logTag, "resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), logTag, "pause");
	}
}
