/*
 * A five-tab emoji keyboard built from an inflated layout. onFinishInflate looks up the tab
 * buttons, the five ViewPagers and their page indicators, and registers this view as click and
 * page-change listener on them; initEmoji then fills grid pages from the emoji groups. A tab click
 * shows one pager and one indicator, hides the rest, and records the tab in selectedTab, which
 * onPageSelected reads to redraw the matching indicator. Taps on a grid cell and on the delete
 * button go to the OnEmojiClickListener given to setOnEmojiClickListener, when one is set.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.widget.EmojiPageIndicator;
import com.zl.bulogame.widget.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own click listener for the six buttons and page-change listener for the five
 * pagers, so one onClick and one onPageSelected handle every source.
 */
public class EmojiLayout extends LinearLayout implements
    ViewPager.OnPageChangeListener, View.OnClickListener {
  private Button smileButton;
  private Button bellButton;
  private Button flowerButton;
  private Button carButton;
  private Button numberButton;
  private Button deleteButton;

  private ViewPager smilePager;
  private ViewPager bellPager;
  private ViewPager flowerPager;
  private ViewPager carPager;
  private ViewPager numberPager;

  private PageIndicator smileIndicator;
  private EmojiPageIndicator bellIndicator;
  private EmojiPageIndicator flowerIndicator;
  private EmojiPageIndicator carIndicator;
  private EmojiPageIndicator numberIndicator;

  /**
   * Package-visible and may stay null; every call through it is guarded by a null check, so taps
   * made before a listener is set do nothing.
   */
  OnEmojiClickListener emojiClickListener;
  /**
   * Kept for the LayoutInflater and SimpleAdapter calls in initEmoji.
   */
  private Context context;

  public EmojiLayout(Context context) {
    super(context);
    this.context = context;
  }

  public EmojiLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  /**
   * Index of the active tab as onPageSelected reads it: bell 0, car 1, flower 2, number 3, smile
   * 4. It starts at 0, so before any tab click a page change redraws the bell indicator.
   */
  private int selectedTab;

  /**
   * Runs once the XML children exist, which is why every lookup and initEmoji happen here rather
   * than in the constructors. The casts require the layout to hold these view types under these
   * ids.
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    this.bellIndicator = (EmojiPageIndicator) findViewById(R.id.bell_indicator);
    this.carIndicator = (EmojiPageIndicator) findViewById(R.id.car_indicator);
    this.flowerIndicator = (EmojiPageIndicator) findViewById(R.id.flower_indicator);
    this.numberIndicator = (EmojiPageIndicator) findViewById(R.id.number_indicator);
    this.smileIndicator = (PageIndicator) findViewById(R.id.smile_indicator);

    smileButton = (Button) findViewById(R.id.btn_smile);
    smileButton.setOnClickListener(this);
    bellButton = (Button) findViewById(R.id.btn_bell);
    bellButton.setOnClickListener(this);
    flowerButton = (Button) findViewById(R.id.btn_flower);
    flowerButton.setOnClickListener(this);
    carButton = (Button) findViewById(R.id.btn_car);
    carButton.setOnClickListener(this);
    numberButton = (Button) findViewById(R.id.btn_number);
    numberButton.setOnClickListener(this);

    deleteButton = (Button) findViewById(R.id.btn_delete);
    deleteButton.setOnClickListener(this);

    bellPager = (ViewPager) findViewById(R.id.pager_bell);
    carPager = (ViewPager) findViewById(R.id.pager_car);
    flowerPager = (ViewPager) findViewById(R.id.pager_flower);
    numberPager = (ViewPager) findViewById(R.id.pager_number);
    smilePager = (ViewPager) findViewById(R.id.pager_smail);

    // All five pagers report to the same onPageSelected, so the indicator that is redrawn depends
    // on selectedTab, not on which pager fired.
    bellPager.setOnPageChangeListener(this);

    carPager.setOnPageChangeListener(this);
    flowerPager.setOnPageChangeListener(this);
    numberPager.setOnPageChangeListener(this);
    smilePager.setOnPageChangeListener(this);
    initEmoji();
  }

  /**
   * Builds nine pages, one per EmojiResource group, each an inflated emoji_page_view whose
   * GridView lists that group's entries, and installs them all as the pages of smilePager.
   */
  private void initEmoji() {
    List<View> pageViews = new ArrayList<View>();
    // The loop bound and the switch must agree: an index without a case would leave emojiGroup
    // null, and the length read below would throw.
    for (int i = 0; i < 9; i++) {
      View item = LayoutInflater.from(context).inflate(
          R.layout.emoji_page_view, null);
      final GridView gd = (GridView) item.findViewById(R.id.emoji_gd);
      int[] emojiGroup = null;

      switch (i) {
      case 0:
        emojiGroup = EmojiResource.emojiGroup1;
        break;
      case 1:
        emojiGroup = EmojiResource.emojiGroup2;
        break;
      case 2:
        emojiGroup = EmojiResource.emojiGroup3;
        break;
      case 3:
        emojiGroup = EmojiResource.emojiGroup4;
        break;
      case 4:
        emojiGroup = EmojiResource.emojiGroup5;
        break;
      case 5:
        emojiGroup = EmojiResource.emojiGroup6;
        break;
      case 6:
        emojiGroup = EmojiResource.emojiGroup7;
        break;
      case 7:
        emojiGroup = EmojiResource.emojiGroup8;
        break;
      case 8:
        emojiGroup = EmojiResource.emojiGroup9;
        break;
      }

      // Each array entry becomes a one-key map. SimpleAdapter binds the "emoji" value to image_iv,
      // and for an Integer bound to an ImageView it sets that value as an image resource, so a
      // group of 20 ints yields a 20-cell grid.
      List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
      for (int j = 0; j < emojiGroup.length; j++) {
        Map<String, Object> listItem = new HashMap<String, Object>();
        listItem.put("emoji", emojiGroup[j]);
        listItems.add(listItem);
      }

      SimpleAdapter as = new SimpleAdapter(context, listItems, R.layout.emoji_item,
          new String[] { "emoji" }, new int[] { R.id.image_iv });
      gd.setAdapter(as);
      // emojiGroup is reassigned in the switch, so the anonymous listener cannot capture it; this
      // final copy pins the array for this page.
      final int[] tempEmojiGroup1 = emojiGroup;
      gd.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position,
            long id) {
          // The argument passed is the array entry at the tapped cell, not the cell index.
          if (emojiClickListener != null) {
            emojiClickListener.onEmojiClick(tempEmojiGroup1[position]);
          }
        }
      });

      pageViews.add(item);
    }

    // The pages are built once and reused: the adapter hands back these same View objects whenever
    // the pager asks for them.
    EmojiAdapter emojiAdapter = new EmojiAdapter(pageViews);
    smilePager.setAdapter(emojiAdapter);
  }

  public void setOnEmojiClickListener(OnEmojiClickListener listener) {
    this.emojiClickListener = listener;
  }

  public Button getSmile() {
    return smileButton;
  }

  public Button getBell() {
    return bellButton;
  }

  public Button getFlower() {
    return flowerButton;
  }

  public Button getCar() {
    return carButton;
  }

  public Button getNumber() {
    return numberButton;
  }

  /**
   * Each tab case makes one pager and one indicator visible, resets that pager to page 0, draws
   * its indicator for page 0, and stores the tab index used by onPageSelected. Only the smile tab
   * switches smileButton to its selected background; every other tab restores the normal one.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btn_smile:
      bellPager.setVisibility(View.GONE);
      carPager.setVisibility(View.GONE);
      flowerPager.setVisibility(View.GONE);
      numberPager.setVisibility(View.GONE);
      smilePager.setVisibility(View.VISIBLE);

      smileButton.setBackgroundResource(R.drawable.smail_select);
      // The smile indicator is given the pager through setViewPage and refreshed with
      // notifyDataSetChanged. The other tabs instead pass a page index and a fixed count to
      // drawPageIndicator.
      smilePager.setCurrentItem(0, true);

      smileIndicator.setViewPage(smilePager);
      smileIndicator.notifyDataSetChanged();

      smileIndicator.setVisibility(View.VISIBLE);
      bellIndicator.setVisibility(View.GONE);
      flowerIndicator.setVisibility(View.GONE);
      numberIndicator.setVisibility(View.GONE);
      carIndicator.setVisibility(View.GONE);

      selectedTab = 4;
      break;

    case R.id.btn_flower:
      bellPager.setVisibility(View.GONE);
      carPager.setVisibility(View.GONE);
      flowerPager.setVisibility(View.VISIBLE);
      numberPager.setVisibility(View.GONE);
      smilePager.setVisibility(View.GONE);

      smileButton.setBackgroundResource(R.drawable.smail_normal);
      flowerPager.setCurrentItem(0);
      // The count 6 here must match the flower case in onPageSelected; the bell (11), car (5) and
      // number (10) cases are paired the same way, so each pair changes together.
      flowerIndicator.drawPageIndicator(0, 6);

      smileIndicator.setVisibility(View.GONE);
      bellIndicator.setVisibility(View.GONE);
      flowerIndicator.setVisibility(View.VISIBLE);
      numberIndicator.setVisibility(View.GONE);
      carIndicator.setVisibility(View.GONE);

      selectedTab = 2;
      break;
    case R.id.btn_bell:
      bellPager.setVisibility(View.VISIBLE);
      carPager.setVisibility(View.GONE);
      flowerPager.setVisibility(View.GONE);
      numberPager.setVisibility(View.GONE);
      smilePager.setVisibility(View.GONE);

      smileButton.setBackgroundResource(R.drawable.smail_normal);
      bellPager.setCurrentItem(0);
      bellIndicator.drawPageIndicator(0, 11);

      smileIndicator.setVisibility(View.GONE);
      bellIndicator.setVisibility(View.VISIBLE);
      flowerIndicator.setVisibility(View.GONE);
      numberIndicator.setVisibility(View.GONE);
      carIndicator.setVisibility(View.GONE);

      selectedTab = 0;
      break;

    case R.id.btn_car:
      bellPager.setVisibility(View.GONE);
      carPager.setVisibility(View.VISIBLE);
      flowerPager.setVisibility(View.GONE);
      numberPager.setVisibility(View.GONE);
      smilePager.setVisibility(View.GONE);

      smileButton.setBackgroundResource(R.drawable.smail_normal);
      carPager.setCurrentItem(0);
      carIndicator.drawPageIndicator(0, 5);

      smileIndicator.setVisibility(View.GONE);
      bellIndicator.setVisibility(View.GONE);
      flowerIndicator.setVisibility(View.GONE);
      numberIndicator.setVisibility(View.GONE);
      carIndicator.setVisibility(View.VISIBLE);

      selectedTab = 1;
      break;

    case R.id.btn_number:
      bellPager.setVisibility(View.GONE);
      carPager.setVisibility(View.GONE);
      flowerPager.setVisibility(View.GONE);
      numberPager.setVisibility(View.VISIBLE);
      smilePager.setVisibility(View.GONE);

      smileButton.setBackgroundResource(R.drawable.smail_normal);
      numberPager.setCurrentItem(0);
      numberIndicator.drawPageIndicator(0, 10);

      smileIndicator.setVisibility(View.GONE);
      bellIndicator.setVisibility(View.GONE);
      flowerIndicator.setVisibility(View.GONE);
      numberIndicator.setVisibility(View.VISIBLE);
      carIndicator.setVisibility(View.GONE);

      selectedTab = 3;
      break;

    // Delete changes no tab or pager state; it only notifies the listener, if there is one.
    case R.id.btn_delete:
      if (emojiClickListener != null) {
        emojiClickListener.onEmojiDeleteClick();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Serves prebuilt Views held in a list. instantiateItem attaches the view at the requested
   * position and returns that view as the page key, which is why isViewFromObject compares by
   * identity and destroyItem can detach by list lookup.
   */
  private class EmojiAdapter extends PagerAdapter {
    private List pageViews;

    public EmojiAdapter(List pageViews) {
      super();
      this.pageViews = pageViews;
    }

    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {
      ((ViewPager) arg0).removeView((View) pageViews.get(arg1));
    }

    @Override
    public void finishUpdate(View arg0) {

    }

    @Override
    public int getCount() {

      // A null list reports zero pages rather than failing.
      return pageViews != null ? pageViews.size() : 0;
    }

    @Override
    public Object instantiateItem(View arg0, int arg1) {
      ((ViewPager) arg0).addView((View) pageViews.get(arg1), 0);
      return pageViews.get(arg1);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      return arg0 == arg1;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    /**
     * Returns null, so the pager keeps no adapter state of its own across saves.
     */
    @Override
    public Parcelable saveState() {
      return null;
    }

    @Override
    public void startUpdate(View arg0) {
    }

  }

  @Override
  public void onPageScrollStateChanged(int arg0) {

  }

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {

  }

  /**
   * Redraws only the indicator of the tab recorded in selectedTab, using the same counts as
   * onClick. Example: after the car tab, swiping to page 2 calls carIndicator.drawPageIndicator(2,
   * 5). A value outside 0 to 4 matches no case and draws nothing.
   */
  @Override
  public void onPageSelected(int arg0) {
    switch (selectedTab) {
    case 0:
      bellIndicator.drawPageIndicator(arg0, 11);
      break;
    case 1:
      carIndicator.drawPageIndicator(arg0, 5);
      break;
    case 2:
      flowerIndicator.drawPageIndicator(arg0, 6);
      break;
    case 3:
      numberIndicator.drawPageIndicator(arg0, 10);
      break;
    case 4:
      smileIndicator.setViewPage(smilePager);
      smileIndicator.notifyDataSetChanged();
      break;
    }
  }

  /**
   * Callback for the host: onEmojiClick receives the entry of the tapped group, and
   * onEmojiDeleteClick fires for the delete button.
   */
  public interface OnEmojiClickListener {

    void onEmojiClick(int position);

    void onEmojiDeleteClick();
  }
}
