/*
 * Posts a reply to a topic or to a comment, chosen by the intent action: the secret actions switch
 * to the secret board's endpoint, and the comment actions change the title and put the addressee's
 * name in the hint. onCreate reads the ids from extras, caps the text at 240 chars with a live
 * remaining count, and opens the keyboard after 300 ms. The publish button calls post, which
 * checks network, content and the posting flag, then sends the form through the shared client.
 * HttpHandler shows a loading dialog on start, and done turns the server's ret into success, an
 * offline dialog or a failure toast before clearing the flags.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复帖子或回复评论. Answers the actions REPLY_INVITATION / REPLY_COMMENT and, on the secret
 * board, REPLY_SECRET_INVITATION / REPLY_SECRET_COMMENT; a posted reply finishes with result 10.
 */
public class Reply extends BaseActionBarActivity implements TextWatcher, View.OnClickListener {

	/**
	 * Used both as the log tag and as the name passed to executeAsync on pause and resume.
	 */
	private static final String TAG = "Reply";

	/**
	 * Only these three actions are matched; any other action counts as a non-secret reply to the
	 * topic itself.
	 */
	static final String ACTION_REPLY_COMMENT = "com.zl.bulogame.jiankang.action.REPLY_COMMENT";
	static final String ACTION_REPLY_SECRET_INVITATION = "com.zl.bulogame.jiankang.action.REPLY_SECRET_INVITATION";
	static final String ACTION_REPLY_SECRET_COMMENT = "com.zl.bulogame.jiankang.action.REPLY_SECRET_COMMENT";

	/**
	 * Drives both the input filter and the counter: with 10 chars typed the hint reads 230字.
	 */
	private static final int MAX_LENGTH = 240;

	private EditText contentEdit;
	private TextView hintText;
	private View contentLayout;
	private OfflineView offlineView;
	private Dialog loadingDialog;
	private TextView loadingText;

	private AsyncHttpClient httpClient;
	private HttpHandler responseHandler;
	/**
	 * -1 while no answer has been read; done treats 0 as success, 2 as offline and anything else
	 * as failure, then sets it back to -1.
	 */
	private int requestStatus = -1;
	/**
	 * Set by post before sending and cleared only in done, so at most one reply is in flight.
	 */
	private boolean posting;

	private int discuzId;
	private int topicId;
	private int toUid;
	private int toCommentId;
	private boolean secret;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);

		String action = getIntent().getAction();
		secret = ACTION_REPLY_SECRET_INVITATION.equals(action)
				|| ACTION_REPLY_SECRET_COMMENT.equals(action);
		boolean comment = ACTION_REPLY_COMMENT.equals(action)
				|| ACTION_REPLY_SECRET_COMMENT.equals(action);
		// Missing extras default to 0 and are sent as "0".
		discuzId = getIntent().getIntExtra("discuz_id", 0);
		topicId = getIntent().getIntExtra("topic_id", 0);
		toUid = getIntent().getIntExtra("to_uid", 0);
		// 0 when the reply is to the topic itself
		toCommentId = getIntent().getIntExtra("to_comment_id", 0);
		String toUserName = getIntent().getStringExtra("to_user_name");

		httpClient = SingtonAsyncHttpClient.getInstance();
		responseHandler = new HttpHandler();

		actionBar.setTitle(comment ? "回复" : "回复楼主");

		contentLayout = findViewById(R.id.layout_content);
		hintText = (TextView) findViewById(R.id.hint_500);
		hintText.setText(MAX_LENGTH + "字");
		contentEdit = (EditText) findViewById(R.id.et_content);
		contentEdit.addTextChangedListener(this);
		// The filter stops typed or pasted text beyond 240 chars, so the counter never goes below
		// 0.
		contentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGTH) });
		// The hint names the addressee only for comment replies whose name was passed.
		if (comment && toUserName != null) {
			contentEdit.setHint("回复" + toUserName + "：");
		}
		contentEdit.requestFocus();

		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View loadingView = View.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(loadingView);
		loadingText = (TextView) loadingView.findViewById(R.id.show_tv);
		// Outside touches do not close it; done dismisses it.
		loadingDialog.setCanceledOnTouchOutside(false);

		// Inflated once here and shown by done only when ret is 2.
		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);

		// The Handler is created on the main thread, so the keyboard is requested there 300 ms
		// after creation.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				AppUtil.showSoftInput2(Reply.this);
			}
		}, 300);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), TAG, "pause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtil.executeAsync(getApplicationContext(), TAG, "resume");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_reply, menu);
		MenuItem item = menu.findItem(R.id.action_post);
		// The action view forwards its click to onClick with its own view (action_view_publish).
		MenuItemCompat.getActionView(item).setOnClickListener(this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The keyboard is hidden before finishing so it does not stay open over the previous
		// screen.
		if (item.getItemId() == android.R.id.home) {
			closeInputMethod();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 发布
		case R.id.action_view_publish:
			closeInputMethod();
			post();
			break;
		}
	}

	final void closeInputMethod() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only when the content field is its active target.
		if (inputMethodManager.isActive(contentEdit)) {
			inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Recounts from the whole text on each change: 240 minus its length.
		hintText.setText(MAX_LENGTH - contentEdit.getText().toString().length() + "字");
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	private void dismissLoading() {
		// Dismisses only a showing dialog.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	final void post() {
		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..");
			return;
		}
		String content = contentEdit.getText().toString();
		// Whitespace-only text counts as empty and gets a shake of the content area instead of a
		// toast; non-empty text is sent untrimmed.
		if ("".equals(content.trim())) {
			AppUtil.hideSoftInput(this);
			contentLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			return;
		}
		// A second tap while the reply is on its way sends nothing.
		if (posting) {
			ToastUtil.show(this, "回复发送中,请稍等片刻亲");
			return;
		}
		// Set before the request so taps during the round trip hit the check above.
		posting = true;
		RequestParams params = new RequestParams();
		params.put("discuz_id", String.valueOf(discuzId));
		params.put("topic_id", String.valueOf(topicId));
		params.put("to_uid", String.valueOf(toUid));
		params.put("to_comment_id", String.valueOf(toCommentId));
		params.put("content", content);
		// The secret board has its own endpoints (_haha), as for its pages and favourites.
		String url = secret ? "http://api.example/invitaion/reply_haha"
				: "http://api.example/invitaion/reply";
		Logger.log(TAG, "url = " + url);
		// The cookie store is set on every post so the reply carries the current session.
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.post(url, params, responseHandler);
	}

	private class HttpHandler extends JsonHttpResponseHandler {

		@Override
		public void onStart() {
			// Reuses the dialog if it is already on screen.
			if (!loadingDialog.isShowing()) {
				loadingText.setText("回复发送中..");
				loadingDialog.show();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// A missing "ret" or "msg" throws and forces status 1; e.g. {"ret":0} with no msg
			// becomes a failure, since ret is overwritten in the catch.
			try {
				requestStatus = response.getInt("ret");
				Logger.log(TAG, "回复服务器reqStatus = " + requestStatus);
				Logger.log(TAG, "回复服务器msg = " + response.getString("msg"));
			} catch (JSONException e) {
				requestStatus = 1;
			}
			done();
		}

		/** Every failure of loopj 1.4.4's JSON handler ends here. */
		@Override
		public void onFailure(Throwable error) {
			Logger.log(error);
			// Any transport or parse failure is treated as status 1, the generic failure.
			requestStatus = 1;
			done();
		}

		/**
		 * loopj 1.4.4 parses JSON on a thread of its own and calls onSuccess after onFinish, so the
		 * outcome is shown once the answer has been read.
		 */
		void done() {
			// E.g. ret 0 shows 回复成功, sets result 10 and finishes; ret 2 shows the offline view;
			// ret 5 shows 回复失败. The flags are reset on every path so the next tap can post.
			dismissLoading();
			switch (requestStatus) {
			case 0:
				ToastUtil.show(Reply.this, "回复成功");
				closeInputMethod();
				setResult(10);
				finish();
				break;
			case 2:
				offlineView.show();
				break;
			default:
				ToastUtil.show(Reply.this, "回复失败");
				break;
			}
			requestStatus = -1;
			posting = false;
		}
	}
}
