/*
 * Custom title bar, inflated from XML, that hands its buttons, title and search field to the
 * screens hosting it. Child views are looked up in onFinishInflate, so every getter returns null
 * until inflation is done. Tapping the close icon plays a hide animation on the search area and
 * dismisses the keyboard. When that animation ends, the title and right button come back, the
 * search area is removed and the search text is emptied.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.Logger;

public class TitleBar extends RelativeLayout implements View.OnClickListener, Animation.AnimationListener {
	private String tag = "TitleBar";
	private Button leftButton;
	private Button rightButton;
	private TextView title;
	private TextView backTitle;
	private View leftLayout;
	private View rightLayout;
	private RelativeLayout searchLayout;
	private ImageView closeSearch;
	private EditText searchEdit;
	private Animation growAnim;
	private Animation hideAnim;
	/**
	 * Kept from whichever constructor ran, because the animations and the input method service are
	 * loaded from it only after inflation.
	 */
	private Context context;
	private InputMethodManager  inputMethodManager;
	
	public TitleBar(Context context) {
		super(context);
		this.context = context;
	}
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		leftButton = (Button) findViewById(R.id.btn_left);
		leftLayout = findViewById(R.id.layout_left);
		title = (TextView) findViewById(R.id.tv_title);
		rightButton = (Button) findViewById(R.id.btn_right);
		rightLayout = findViewById(R.id.layout_right);
		searchLayout = (RelativeLayout)findViewById(R.id.layout_search);
		searchEdit = (EditText)findViewById(R.id.et_search);
		closeSearch = (ImageView)findViewById(R.id.iv_close_search);
		// Only the close icon is wired to this listener here; btn_right reaches onClick only if a
		// host registers this bar as its listener.
		closeSearch.setOnClickListener(this);
		initAnim();
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	private void initAnim(){
		growAnim = AnimationUtils.loadAnimation(context, R.anim.grow_from_right);
		hideAnim = AnimationUtils.loadAnimation(context, R.anim.hide_to_right);
		// Only hideAnim reports to this bar, so onAnimationEnd runs only after the hide.
		hideAnim.setAnimationListener(this);
	}
	
	public Button getLeftButton() {
		return leftButton;
	}
	public View getLeftLayout() {
		return leftLayout;
	}
	public TextView getTitle() {
		return title;
	}
	public Button getRightButton() {
		return rightButton;
	}
	public View getRightLayout() {
		return rightLayout;
	}
	public EditText getSearchEdit() {
		return searchEdit;
	}
	public ImageView getCloseSearch() {
		return closeSearch;
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		title.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		rightButton.setVisibility(View.VISIBLE);
		searchEdit.setText("");
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close_search:
			searchLayout.startAnimation(hideAnim);
			// Hide the keyboard if it is showing; nothing happens if it is already hidden.
			inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			break;
		default:
			break;
		}
		
		switch (v.getId()) {
		case R.id.btn_right:
			Logger.debug(tag, "分类");
			break;
		default:
			break;
		}
	}
	public TextView getBackTitle() {
		return backTitle;
	}
	public void setBackTitle(TextView backTitle) {
		this.backTitle = backTitle;
	}
	
}
