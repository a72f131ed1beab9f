/*
 * Share menu view that wires click handling onto its children after inflation and reports the
 * chosen item as a number. onFinishInflate tags each item layout with a code from 101 to 109.
 * onClick forwards that code to the registered OnShareItemClickListener and then hides the menu,
 * while the hide button only hides it. Clicks on the menu itself are also routed through onClick.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zl.bulogame.jiankang.R;

public class ShareMenu extends RelativeLayout implements View.OnClickListener {
	
	public static interface OnShareItemClickListener {
		public void onShareItemClick(int which);
	}
	private View weixinLayout;
	private View weixinTimelineLayout;
	private View collectLayout;
	private View reportLayout;
	private View replyLayout;
	private View healthFriendsLayout;
	private View qqLayout;
	private View tencentWeiboLayout;
	private View qzoneLayout;
	private View hideButton;
	private OnShareItemClickListener listener;
	private IWXAPI wxApi;
	
	public ShareMenu(Context context) {
		super(context);
		init(context);
	}
	public ShareMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public ShareMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context) {		
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
	}
		
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The root view listens too, so taps on the menu's own area go through onClick.
		setOnClickListener(this);
		
		// The layout must supply btn_hide_share as a Button or this cast fails; each find below
		// also assumes the id exists, since its result is used without a null check.
		hideButton = (Button) findViewById(R.id.btn_hide_share);
		hideButton.setOnClickListener(this);
		
		weixinLayout = findViewById(R.id.layout_weixin);
		weixinLayout.setOnClickListener(this);
		// Tags 101 to 109 are the codes passed to onShareItemClick, in the order below: 101 for
		// layout_weixin up to 109 for layout_qzone.
		weixinLayout.setTag(Integer.valueOf(101));
		
		weixinTimelineLayout = findViewById(R.id.layout_weixin_timeline);
		weixinTimelineLayout.setOnClickListener(this);
		weixinTimelineLayout.setTag(Integer.valueOf(102));
		
		collectLayout = findViewById(R.id.layout_collect);
		collectLayout.setOnClickListener(this);
		collectLayout.setTag(Integer.valueOf(103));
		
		reportLayout = findViewById(R.id.layout_report);
		reportLayout.setOnClickListener(this);
		reportLayout.setTag(Integer.valueOf(104));
		
		replyLayout = findViewById(R.id.layout_reply);
		replyLayout.setOnClickListener(this);
		replyLayout.setTag(Integer.valueOf(105));
		
		healthFriendsLayout = findViewById(R.id.layout_health_friends);
		healthFriendsLayout.setOnClickListener(this);
		healthFriendsLayout.setTag(Integer.valueOf(106));
		
		qqLayout = findViewById(R.id.layout_qq);
		qqLayout.setOnClickListener(this);
		qqLayout.setTag(Integer.valueOf(107));
		
		tencentWeiboLayout = findViewById(R.id.layout_tencent_weibo);
		tencentWeiboLayout.setOnClickListener(this);
		tencentWeiboLayout.setTag(Integer.valueOf(108));
		
		qzoneLayout = findViewById(R.id.layout_qzone);
		qzoneLayout.setOnClickListener(this);
		qzoneLayout.setTag(Integer.valueOf(109));
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_hide_share:
			setVisibility(View.GONE);
			break;
		// A click from the view with id layout_share is consumed without hiding the menu.
		case R.id.layout_share:
			break;
		// Every other click unboxes the view tag, so any view reaching here needs an Integer tag
		// set in onFinishInflate; the menu hides whether or not a listener is registered.
		default:
			if (listener != null) {
				listener.onShareItemClick((Integer) v.getTag());
			}
			setVisibility(View.GONE);
			break;
		}
	}
	public void setOnShareItemClickListener(OnShareItemClickListener listener) {
		this.listener = listener;
	}
	public OnShareItemClickListener getOnItemClickListener() {
		return listener;
	}
}
