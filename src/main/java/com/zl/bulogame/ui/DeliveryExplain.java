/*
 * Shows a web page whose address comes from the "url" extra of the starting intent, covering it
 * with a LoadingCover until the page finishes loading. The WebViewClient passes mail, map and
 * phone links to other apps. The back key and the action bar home button step back through the
 * WebView history first and only leave the screen once that history is empty. An action bar item
 * toggles the quick navigation widget.
 */
package com.zl.bulogame.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.content.Intent;
import android.net.Uri;

import com.zl.bulogame.jiankang.R;

public class DeliveryExplain extends BaseActionBarActivity {

	private QuickNavigateWidget quickNavigate;
	
	private WebView webView;
	LoadingCover loadingCover;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_delivery_explain);

		actionBar.setTitle("配送说明");
		
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		// The cover stays up until onPageFinished calls onFinish on it.
		loadingCover.onStart();
		quickNavigate = (QuickNavigateWidget) getLayoutInflater().inflate(
				R.layout.quick_navigate, null);

		webView = (WebView) findViewById(R.id.webview);

		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingCover.onFinish();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// mail, map and phone links are handed to other apps
				if (url.startsWith("mailto:") || url.startsWith("geo:")
						|| url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
					return true;
				}
				// Any other scheme gets the default behaviour, which returns false so the WebView
				// loads the address itself.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.action_quick_navigate:
			// The same menu item opens the widget and closes it again.
			if (quickNavigate.isShowing())
				quickNavigate.dismiss();
			else
				quickNavigate.show(this);
			break;
		case android.R.id.home:
			// The home button acts like back: it walks the page history and finishes the activity
			// only when there is nothing to go back to.
			if(webView.canGoBack()){
				webView.goBack();
			} else {
				finish();
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed after the activity's own teardown has run.
		webView.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is consumed here only while the WebView has history; otherwise the default handling
		// runs, which normally finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

}
