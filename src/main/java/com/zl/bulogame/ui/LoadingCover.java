/*
 * Cover view that shows loading, failure, empty and idle hints and forwards taps to one listener.
 * onFinishInflate finds the hint text and progress bar children, so the state methods need the
 * view inflated from a layout that holds them. onStart blocks clicks while loading, and onFailed
 * and onFinish make the cover clickable again so a tap reaches the listener.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.bulogame.jiankang.R;

public class LoadingCover extends RelativeLayout
  implements View.OnClickListener
{
  private OnCoverClickListener coverClickListener;
  private ImageView logo;
  private ProgressBar progressBar;
  private TextView hintText;

  public LoadingCover(Context context)
  {
    super(context);
  }

  public LoadingCover(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public LoadingCover(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /**
   * Taps are dropped when no listener is set.
   */
  public void onClick(View view)
  {
    if (this.coverClickListener != null)
      this.coverClickListener.onCoverClick();
  }

  protected void onFinishInflate()
  {
    super.onFinishInflate();
    this.hintText = ((TextView)findViewById(R.id.tv_hint));
    this.logo = ((ImageView)findViewById(R.id.iv_logo));
    this.progressBar = ((ProgressBar)findViewById(R.id.pb_progress));
    // Registering itself as its click listener makes the cover clickable from the start.
    setOnClickListener(this);
  }

  /**
   * Unlike onFailed, this leaves clickability unchanged.
   */
  public void onDataEmpty()
  {
    this.hintText.setText("还没有任何内容哦");
    this.progressBar.setVisibility(View.GONE);
  }

  public void onFailed()
  {
    this.hintText.setText("点击重新加载");
    this.progressBar.setVisibility(View.GONE);
    setClickable(true);
  }

  public void onFailed(String text)
  {
    this.hintText.setText(text);
    this.progressBar.setVisibility(View.GONE);
    setClickable(true);
  }

  /**
   * Only hides the cover; the hint and progress bar keep their last state.
   */
  public void onFinish()
  {
    if (getVisibility() == View.VISIBLE)
      setVisibility(View.GONE);
    setClickable(true);
  }

  /**
   * Shows the cover again if it is gone, without changing clickability.
   */
  public void onPrep()
  {
    if (getVisibility() == View.GONE)
      setVisibility(View.VISIBLE);
    this.hintText.setText("点击加载历史信息");
    this.progressBar.setVisibility(View.GONE);
  }

  public void onStart()
  {
    this.hintText.setText("卖命加载中...");
    this.progressBar.setVisibility(View.VISIBLE);
    // Clicks stay blocked until onFailed or onFinish enables them again.
    setClickable(false);
    setVisibility(View.VISIBLE);
  }

  public void setHintText(String text)
  {
    this.hintText.setText(text);
  }

  public void setOnCoverClickListener(OnCoverClickListener listener)
  {
    this.coverClickListener = listener;
  }

  public static abstract interface OnCoverClickListener
  {
    public abstract void onCoverClick();
  }
}
