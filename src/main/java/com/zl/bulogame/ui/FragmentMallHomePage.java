/*
 * Builds the mall home page: an auto-scrolling advert pager, an activities icon grid, a hot-brand
 * grid padded to full rows of three, five theme tiles with a countdown, and a pull-to-refresh list
 * of hot products whose footer loads further pages. On the first view creation, init wires the
 * views and loadCacheFromDB reads the five DAO tables on a ThreadPool thread and posts them to
 * MyHandler, which paints any cached data and then calls loadDataFromServer. The JSON answer
 * reaches HttpHandler, which fills the working lists according to loadState (0 initial, 1 pull
 * refresh, 2 load more, -1 idle); acquireDataFinish then saves the cache and repaints. scrollTask
 * and countdownTask repost themselves on uiHandler every 2 s and 1 s; onStart posts them and
 * onStop removes them, and onDestroy makes both handlers drop their fragment reference.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.BrandsDao;
import com.zl.bulogame.dao.HotProductDao;
import com.zl.bulogame.dao.MallActivitiesDao;
import com.zl.bulogame.dao.MallAdvertDao;
import com.zl.bulogame.dao.MallThemeDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.BrandsModel;
import com.zl.bulogame.po.HotProductModel;
import com.zl.bulogame.po.MallActivities;
import com.zl.bulogame.po.MallAdvertModel;
import com.zl.bulogame.po.MallTheme;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewHolder;
import com.zl.bulogame.widget.PageIndicator;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商城首页
 */
public class FragmentMallHomePage extends Fragment implements
		ViewPager.OnPageChangeListener, PopupMenu.OnMenuItemClickListener,
		View.OnClickListener,AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener, FooterView.OnFooterViewClickListener, LoadingCover.OnCoverClickListener {
	/**
	 * Static so the nested static classes below can log under the same tag.
	 */
	static final String logTag = FragmentMallHomePage.class.getSimpleName();
	/**
	 * rootView outlives onDestroyView: it is detached there and handed back by the next
	 * onCreateView, so the page keeps its state when the fragment is shown again.
	 */
	private View rootView, headView;
    private TextView cartCountView;

	/**
	 * Package-private, unlike most fields, and read by the nested tasks and handlers.
	 */
	ViewPager advertPager;
	AdvertFragmentAdapter advertAdapter;
	private PageIndicator pageIndicator;
    private OfflineView offlineView;
    private QuickNavigateWidget quickNavigate; //快速导航
    /**商品列表部分相关组件**/
    private GridView activitiesGrid, hotBrandGrid;
    private FooterView footerView;
    private LoadingCover loadingCover;
    private PullToRefreshListView listView;
    /**
     * Each themeItemN view below pairs with themes.get(N-1); refreshMallTheme fills them and
     * onClick reads the index back from the layout tag.
     */
    private RelativeLayout hotBrandLayout, themeLayout, themeItem1Layout, themeItem2Layout, themeItem3Layout, themeItem4Layout, themeItem5Layout;
    private TextView themeItem1Title, themeItem2Title, themeItem3Title, themeItem4Title, themeItem5Title, themeItem1Content, themeItem2Content,
                    themeItem3Content, themeItem4Content, themeItem5Content;
    private ImageView themeItem1Image, themeItem2Image, themeItem3Image, themeItem4Image, themeItem5Image;
    TextView countdownView;
    RelativeLayout countdownLayout;

	/**当前滚动到第几页*/
    int currentPage, screenWidth;
    /**上下文*/
    Context appContext;
	/**数据集合**/
	List advertList, activities, hotBrands, hotProducts,themes;
	/**
	 * Scratch lists that HttpHandler clears and refills from every successful response; the
	 * display lists above are then updated from them according to loadState.
	 */
	private List brandList,hotProductList, themeList;
	/**
	 * Each adapter is built over one of the display lists, so the list field must exist before its
	 * build method runs.
	 */
	private LoadMoreAdapter hotBrandAdapter, activitiesAdapter, hotProductAdapter;
	// loadState: 0-init, 1-pull to refresh, 2-slide to loadmore
	private int loadState = 0, pageNumber = 1/*页码*/;
	/**默认左滑*/ int scrollDirection = 0;
    /**向服务器请求数据**/
    private AsyncHttpClient httpClient;
	/**
	 * Local tables that mirror the last good response, read at start and rewritten by
	 * saveCache2DB.
	 */
	MallAdvertDao advertCache;
	BrandsDao brandCache;
	MallActivitiesDao activitiesCache;
	HotProductDao productCache;
	MallThemeDao themeCache;
	/**
	 * Holds a reference to this fragment until onDestroy calls release; late responses then return
	 * early.
	 */
	private HttpHandler responseHandler;
    private DisplayImageOptions pictureOptions;
    DisplayImageOptions iconOptions;
	/**
	 * Created during onCreateView on the main thread, so its messages and posted tasks run on the
	 * main thread.
	 */
	MyHandler uiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(logTag, logTag + " onCreate");
		// Needed for the action bar items handled in onOptionsItemSelected to reach this fragment.
		setHasOptionsMenu(true);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    // 监听菜单item点击事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The quick-navigate item toggles the widget: it shows it when hidden and dismisses it
        // when showing.
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_my_order:
                startActivity(new Intent(getActivity(), MyOrdersActivity.class));
                result = true;
                break;
		    case R.id.action_quick_navigate:
			    if (!quickNavigate.isShowing()) {
				    quickNavigate.show(getActivity());
			    } else {
				    quickNavigate.dismiss();
			    }
			    result = true;
			    break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.log(logTag, logTag + " onCreateView");
        // Read on every call, before the rootView check, because init sizes the theme tiles from
        // it.
        screenWidth = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		// Only the first call inflates and runs init; later calls return the view kept from
		// before.
		if (rootView == null) {
			Logger.log(logTag, "convertView is null, init the whole elements");
			rootView = inflater.inflate(R.layout.fragment_mall_homepage,
					container, false);
			init(inflater);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log(logTag, logTag + " onDestory");
        // After release, HTTP callbacks and queued MyHandler messages find no page and do nothing.
        responseHandler.release();
        uiHandler.release();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The parent is removed so the kept rootView can be attached to a new container on the
		// next onCreateView.
		Logger.log(logTag, logTag + " onDestroyView");
		// 从父视图中删除, 腾出rootView
		((ViewGroup) rootView.getParent()).removeView(rootView);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.log(logTag, logTag + " onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
        Logger.log(logTag, logTag + " onResume");
		// Refreshes the cart badge from Prefs each time the page comes back to the foreground.
		checkCart();
	}

    @Override
    public void onStart() {
        super.onStart();
	    // The first advert step and countdown tick come 2 s and 1 s after start; onStop removes
	    // both tasks, so repeated start/stop cycles do not stack extra copies.
	    startAdvertMarquee(); // 启动广告栏的自动滚动效果
        refreshCountDown();
	    Logger.log(logTag, logTag + " onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops both self-reposting tasks while the page is not visible.
        uiHandler.removeCallbacks(scrollTask);
        uiHandler.removeCallbacks(countdownTask);
        Logger.log(logTag, logTag + " onStop");
    }

    @Override public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.community_advert:
                // The tag is the MallAdvertModel set by AdvertFragment; the advert builds its own
                // target intent from its type.
                MallAdvertModel advert = (MallAdvertModel) view.getTag();
                intent = advert.retriveIntent(appContext, advert.getAdvertType());
                startActivity(intent);
                break;
	        case R.id.layout_search:
		        startActivity(new Intent(getActivity(), ShoppingSearchActivity.class));
		        break;
            case R.id.ll_theme_item1:
            case R.id.ll_theme_item2:
            case R.id.ll_theme_item3:
            case R.id.ll_theme_item4:
            case R.id.ll_theme_item5:
                // The tag is the 0-based index set on each theme layout in init, matching the
                // order of themes.
                int pos = (Integer) view.getTag();
                MallTheme theme = (MallTheme) themes.get(pos);
                // A theme with a positive product id opens that product; otherwise it opens the
                // activity given by its act id.
                if (theme.getProductId() > 0) { //进入商品详情
                    intent = new Intent(appContext, ProductDetail.class);
                    intent.putExtra("productId", theme.getProductId());
                    intent.putExtra("shopId", 1);
                    intent.putExtra("mBrandId", theme.getActId());
                    startActivity(intent);
                } else {//进入主题对应活动
                    intent = new Intent(appContext, FragmentMallBrandedProductsActivity.class);
                    intent.putExtra("name", theme.getName());
                    intent.putExtra("brandId", theme.getActId());
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onCoverClick() {
        // Only acts when no load is running (state -1), so taps on the cover during a load are
        // ignored.
        if (loadState == -1) {
            loadState = 0;
            loadingCover.onStart();
            loadDataFromServer();
        }
    }

    @Override
    public void onFooterViewClick() {
        // State 2 makes loadDataFromServer ask for the next page number instead of page 1.
        footerView.startLoading();
        loadState = 2;
        loadDataFromServer();
    }

    @Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
        // Makes the marquee ping-pong: direction flips to 1 on reaching the last page and back to
        // 0 on page 0. With 3 adverts the pages go 0, 1, 2, then 1, 0, then 1 again.
        currentPage = arg0;
        switch (scrollDirection) {
            case 0:
                if (currentPage == advertAdapter.getCount() - 1 || currentPage > advertAdapter.getCount()) {
                    scrollDirection = 1;
                }
                break;
            case 1:
                if (currentPage == 0) {
                    scrollDirection = 0;
                }
                break;
        }
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
	    // State 1 resets the request to page 1 and lets checkPullToRefresh close the pull header
	    // afterwards.
	    loadState = 1;
	    loadDataFromServer();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Header and footer rows share this list, so their clicks are ignored.
        if (view == footerView || view == headView) return;
        Intent intent = new Intent(appContext, ProductDetail.class);
        // id is used as the index rather than position, because position counts the header row
        // added to the list.
        HotProductModel item = (HotProductModel) hotProducts.get((int) id);
        intent.putExtra("productId", item.getProductId());
        intent.putExtra("shopId", item.getShopId());
        intent.putExtra("mBrandId", item.getBrandId());
        startActivity(intent);
    }

    /** 初始化组件与数据 **/
	private void init(LayoutInflater inflater) {
		// The application context is kept for intents and DAOs so they do not hold the activity.
		appContext = getActivity().getApplicationContext();
		advertList = new ArrayList();
		hotBrands = new ArrayList();
        brandList = new ArrayList();
        hotProducts = new ArrayList();
        hotProductList = new ArrayList();
        themes = new ArrayList();
        themeList = new ArrayList();
        // Adapters are built after their lists are created and before the views that use them.
        hotBrandAdapter = buildHotBrandAdater();
        httpClient = new AsyncHttpClient();
        responseHandler = new HttpHandler(this);
        pictureOptions = buildPictureOptions();
        iconOptions = buildIconOptions();
		uiHandler = new MyHandler(this);
	    // Child fragment manager, so the advert pages are nested inside this fragment.
	    advertAdapter = new AdvertFragmentAdapter(getChildFragmentManager());
		activitiesCache = new MallActivitiesDao(appContext);
		advertCache = new MallAdvertDao(appContext);
		brandCache = new BrandsDao(appContext);
		productCache = new HotProductDao(appContext);
        themeCache = new MallThemeDao(appContext);
        activities = new ArrayList();
		activitiesAdapter = buildActivitiesAdapter();
        hotProductAdapter = buildHotProductAdapter();
	    quickNavigate = (QuickNavigateWidget) inflater.inflate(R.layout.quick_navigate, null);
		headView = inflater.inflate(R.layout.mall_homepage_head_v2, null);
		headView.findViewById(R.id.layout_search).setOnClickListener(this); //搜索栏点击
        activitiesGrid = (GridView) headView.findViewById(R.id.gridview_activities);
        activitiesGrid.setAdapter(activitiesAdapter);
        // Activity icons open the branded products screen with the activity's name and id.
        activitiesGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
                Intent intent = new Intent(appContext, FragmentMallBrandedProductsActivity.class);
				intent.putExtra("name", ((MallActivities) activities.get((int) id)).getName());
                intent.putExtra("brandId", ((MallActivities) activities.get((int) id)).getActivitiesId());
                startActivity(intent);
            }
        });
        hotBrandGrid = (GridView) headView.findViewById(R.id.gridview_hotbrand);
		hotBrandGrid.setAdapter(hotBrandAdapter);
	    hotBrandGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView parent, View view, int position, long id) {
			    // Status 1 marks the filler brands added by refreshHotBrand; tapping a filler does
			    // nothing.
			    if (((BrandsModel) hotBrands.get((int) id)).getStatus() != 1) {
				    Intent intent = new Intent(appContext, FragmentMallBrandedProductsActivity.class);
				    intent.putExtra("name", ((BrandsModel) hotBrands.get((int) id)).getName());
				    intent.putExtra("brandId", ((BrandsModel) hotBrands.get((int) id)).getBrandId());
				    startActivity(intent);
			    }
		    }
	    });

		advertPager = (ViewPager) headView.findViewById(R.id.pager);
		advertPager.setAdapter(advertAdapter);
		// 反射获取ViewPager的mScroller变量，替换为SmoothViewPagerScroller
		try {
			// Replaces the pager's private scroller to change the paging speed; if reflection
			// fails the exception is printed and the default scroller stays.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			SmoothViewPagerScroller scroller = new SmoothViewPagerScroller(advertPager.getContext());
			field.set(advertPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
        offlineView = (OfflineView) inflater.inflate(R.layout.alert_offline_dialog, null);
		pageIndicator = (PageIndicator) headView.findViewById(R.id.page_indicator);
		pageIndicator.setViewPage(advertPager);
		// Page changes reach onPageSelected through the indicator, which is bound to the pager
		// just above.
		pageIndicator.setOnPageChangeListener(this);

        /**加载组件**/
        footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
        footerView.setOnFooterViewListener(this);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        // Header and footer go in before setAdapter, as ListView requires on older platform
        // versions.
        listView.getRefreshableView().addHeaderView(headView);
        listView.getRefreshableView().addFooterView(footerView);
        listView.setAdapter(hotProductAdapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(footerView);
        loadingCover = (LoadingCover) rootView.findViewById(R.id.layout_loading_cover);
        loadingCover.setOnCoverClickListener(this);
	    // The loading cover stays until cached or server data is shown, or turns into a failure
	    // view.
	    loadingCover.onStart();
        /**主题活动相关**/
        hotBrandLayout = (RelativeLayout) headView.findViewById(R.id.rl_hotbrand);
        themeLayout = (RelativeLayout) headView.findViewById(R.id.rl_theme);
        themeItem1Layout = (RelativeLayout) headView.findViewById(R.id.ll_theme_item1);
        // Tags 0 to 4 are the indexes onClick uses into themes.
        themeItem1Layout.setTag(0);
        themeItem2Layout = (RelativeLayout) headView.findViewById(R.id.ll_theme_item2);
        themeItem2Layout.setTag(1);
        themeItem3Layout = (RelativeLayout) headView.findViewById(R.id.ll_theme_item3);
        themeItem3Layout.setTag(2);
        themeItem4Layout = (RelativeLayout) headView.findViewById(R.id.ll_theme_item4);
        themeItem4Layout.setTag(3);
        themeItem5Layout = (RelativeLayout) headView.findViewById(R.id.ll_theme_item5);
        themeItem5Layout.setTag(4);
        themeItem1Layout.setOnClickListener(this);
        themeItem2Layout.setOnClickListener(this);
        themeItem3Layout.setOnClickListener(this);
        themeItem4Layout.setOnClickListener(this);
        themeItem5Layout.setOnClickListener(this);
        themeItem1Title = (TextView) headView.findViewById(R.id.tv_theme_item1_title);
        themeItem2Title = (TextView) headView.findViewById(R.id.tv_theme_item2_title);
        themeItem3Title = (TextView) headView.findViewById(R.id.tv_theme_item3_title);
        themeItem4Title = (TextView) headView.findViewById(R.id.tv_theme_item4_title);
        themeItem5Title = (TextView) headView.findViewById(R.id.tv_theme_item5_title);
        themeItem1Content = (TextView) headView.findViewById(R.id.tv_theme_item1_content);
        themeItem2Content = (TextView) headView.findViewById(R.id.tv_theme_item2_content);
        themeItem3Content = (TextView) headView.findViewById(R.id.tv_theme_item3_content);
        themeItem4Content = (TextView) headView.findViewById(R.id.tv_theme_item4_content);
        themeItem5Content = (TextView) headView.findViewById(R.id.tv_theme_item5_content);
        themeItem1Image = (ImageView) headView.findViewById(R.id.iv_theme_item1);
        themeItem2Image = (ImageView) headView.findViewById(R.id.iv_theme_item2);
        themeItem3Image = (ImageView) headView.findViewById(R.id.iv_theme_item3);
        themeItem4Image = (ImageView) headView.findViewById(R.id.iv_theme_item4);
        themeItem5Image = (ImageView) headView.findViewById(R.id.iv_theme_item5);

        ((RelativeLayout.LayoutParams) ((LinearLayout)headView.findViewById(R.id.ll_theme)).
                getLayoutParams()).height = screenWidth / 3 * 2;

        // Integer division: on a 1080-px screen the theme block is 1080/3*2 = 720 px high, the
        // first title 1080/9*2 = 240 px minus dipToPx(12), and the other titles 180 px minus
        // dipToPx(8).
        int height = screenWidth / 6 - AppUtil.dipToPx(getActivity(), 8.0F);
        ((RelativeLayout.LayoutParams) ((RelativeLayout)headView.findViewById(R.id.rl_theme_item1_title)).
                getLayoutParams()).height = screenWidth / 9 * 2 - AppUtil.dipToPx(getActivity(), 12.0F);
        ((RelativeLayout.LayoutParams) ((RelativeLayout)headView.findViewById(R.id.rl_theme_item2_title)).
                getLayoutParams()).height = height;
        ((RelativeLayout.LayoutParams) ((RelativeLayout)headView.findViewById(R.id.rl_theme_item3_title)).
                getLayoutParams()).height = height;
        ((RelativeLayout.LayoutParams) ((RelativeLayout)headView.findViewById(R.id.rl_theme_item4_title)).
                getLayoutParams()).height = height;
        ((RelativeLayout.LayoutParams) ((RelativeLayout)headView.findViewById(R.id.rl_theme_item5_title)).
                getLayoutParams()).height = height;

        countdownView = (TextView) headView.findViewById(R.id.tv_countdown);
        countdownLayout = (RelativeLayout) headView.findViewById(R.id.rl_countdown);
		// Runs last so every view the cache callback paints already exists.
		loadCacheFromDB();
	}

    /**
     * The list rows show image, title, tag price struck through, sale price, discount, labels and
     * sale count for each hot product.
     */
    private LoadMoreAdapter buildHotProductAdapter() {
        return new LoadMoreAdapter<HotProductModel>(getActivity(), R.layout.mall_hotproduct_item, hotProducts) {
            @Override
            protected void convert(ViewHolder holder, HotProductModel item) {
                ((TextView) holder.getView(R.id.tv_original_cost)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                //显示商品标签
                LinearLayout layout = (LinearLayout) holder.getView(R.id.layout_labels);
                // Every label slot is hidden first, so a recycled row does not keep labels from
                // its previous product.
                for (int j = 0; j < layout.getChildCount(); j++)
                    layout.getChildAt(j).setVisibility(View.INVISIBLE);
                // Shows as many labels as the product has, up to the number of label slots in the
                // layout.
                for (int j = 0; j < item.getLabels().length && j < layout.getChildCount(); j++) {
                    layout.getChildAt(j).setVisibility(View.VISIBLE);
                    ((TextView) layout.getChildAt(j)).setText(item.getLabels()[j]);
                }
                //商品中更改 原价、现价及折扣
                double prop = item.getSalePrice() / item.getTagPrice();
                String discount = item.getSalePrice() == item.getTagPrice() ? "无折扣" : new DecimalFormat("0.0")
                        .format(prop * 10) + "折";
                holder.setImage(R.id.iv_product, item.getPic(), iconOptions)
                        .setText(R.id.tv_product_intro, item.getProductTitle())
                        .setText(R.id.tv_original_cost,
                                "原价 " + new DecimalFormat("0.00").format(item.getTagPrice()))
                        .setText(R.id.tv_current_cost,
                                "￥" + new DecimalFormat("0.00").format(item.getSalePrice()))
                        .setText(R.id.tv_discount, discount);
                TextView discountTV = (TextView) holder.getView(R.id.tv_discount);
                // Equal prices mean no discount, so the discount label is hidden rather than
                // showing "无折扣".
                if (item.getSalePrice() == item.getTagPrice()) { // 价格无折扣，隐藏折扣标签显示
                    discountTV.setVisibility(View.GONE);
                } else {
                    discountTV.setVisibility(View.VISIBLE);
                }
                // A zero or negative sale count leaves the text empty.
                StringBuilder sb =
                        new StringBuilder((item.getSaleNum() > 0) ? item.getSaleNum()
                                + "人认为值" : "");
                ((TextView) holder.getView(R.id.tv_sale_num)).setText(sb.toString());
            }
        };
    }

    /**
     * server is a timestamp in seconds and setting is the seconds left at that moment; the time
     * since server is taken off setting. With server 1000, now 1100 and setting 3725, 3625 s
     * remain and the result is "01︰00︰25". Each part is padded to two digits; a negative remainder
     * gives "", while exactly zero gives "00︰00︰00".
     */
    final String getCountTimeStr(long server, long setting) {
        String result;
        long current = System.currentTimeMillis() / 1000;
        long interval = current - server;
        if (setting - interval < 0) {
            result = "";
        } else {
            long downTime = setting - interval;
            result =
                    (downTime / 3600 > 9 ? ((downTime / 3600) + "︰") : ("0" + (downTime / 3600) + "︰"))
                            + (downTime % 3600 / 60 > 9 ? ((downTime % 3600 / 60) + "︰")
                            : ("0" + (downTime % 3600 / 60) + "︰"))
                            + (downTime % 60 > 9 ? (downTime % 60 + "") : ("0" + downTime % 60));
        }
        return result;
    }

	/**
	 * 商城首页数据请求结束回调
	 *
	 * @param reqStatus
	 *            服务器请求状态
	 */
	private void acquireDataFinish(int reqStatus) {
		// reqStatus is the server's ret value from HttpHandler: 0 data, 2 no network, 4 empty,
		// anything else a failure.
		switch (reqStatus) {
            // 正常获取数据
			case 0:
                // Caching runs before refreshHotBrand, which appends filler brands to hotBrands.
                saveCache2DB();
                refreshAdvert();
                hotProductAdapter.clear();
                hotProductAdapter.addAll(hotProducts);
                refreshHotBrand();
                activitiesAdapter.clear();
                activitiesAdapter.addAll(activities);
                refreshMallTheme();
                // Fewer than 10 brands in this response is taken as the last page, so the footer
                // stops offering more.
                if (brandList.size() < 10) {
                    footerView.stopLoading("已显示全部内容");
                    footerView.setClickable(false); //显示全部后，点击无反应
                } else {
                    footerView.stopLoading("滑动查看更多");
                    footerView.setClickable(true); //能继续加载
                }
                // The cover is lifted on success, offline and empty answers; only the default
                // branch shows its failure state.
                loadingCover.onFinish();
				break;
	            // 网络不可用
			case 2:
                offlineView.show();
                loadingCover.onFinish();
				break;
            // 查询数据为空，请求最后一页
            case 4:
                footerView.stopLoading("空空如也, 先去别处逛逛吧!");
                footerView.setClickable(false); //显示全部后，点击无反应
                loadingCover.onFinish();
                break;
			default:
                footerView.stopLoading("加载失败，滑动重试");
                loadingCover.onFailed();
				break;
		}
    }

    /** 刷新主题活动视图 */
    private void refreshMallTheme() {
        // The layout has five fixed tiles: with fewer than five themes the whole block is hidden,
        // and themes past the fifth are not shown.
        if (themes.size() >= 5) {//存在5个主题
            themeLayout.setVisibility(View.VISIBLE);
            themeItem1Title.setText(((MallTheme) themes.get(0)).getName());
            themeItem2Title.setText(((MallTheme) themes.get(1)).getName());
            themeItem3Title.setText(((MallTheme) themes.get(2)).getName());
            themeItem4Title.setText(((MallTheme) themes.get(3)).getName());
            themeItem5Title.setText(((MallTheme) themes.get(4)).getName());

            themeItem1Content.setText(((MallTheme) themes.get(0)).getIntro());
            themeItem2Content.setText(((MallTheme) themes.get(1)).getIntro());
            themeItem3Content.setText(((MallTheme) themes.get(2)).getIntro());
            themeItem4Content.setText(((MallTheme) themes.get(3)).getIntro());
            themeItem5Content.setText(((MallTheme) themes.get(4)).getIntro());

            ImageLoader.getInstance().displayImage(((MallTheme) themes.get(0)).getPic(), themeItem1Image, iconOptions);
            ImageLoader.getInstance().displayImage(((MallTheme) themes.get(1)).getPic(), themeItem2Image, iconOptions);
            ImageLoader.getInstance().displayImage(((MallTheme) themes.get(2)).getPic(), themeItem3Image, iconOptions);
            ImageLoader.getInstance().displayImage(((MallTheme) themes.get(3)).getPic(), themeItem4Image, iconOptions);
            ImageLoader.getInstance().displayImage(((MallTheme) themes.get(4)).getPic(), themeItem5Image, iconOptions);
        } else {
            themeLayout.setVisibility(View.GONE);
        }
   }

    /** 开启倒计时任务 */
    public void refreshCountDown() {
        // Starts the once-a-second loop; countdownTask reposts itself from then on.
        uiHandler.postDelayed(countdownTask, 1000);
    }

    /** 倒计时任务 */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Only the first theme drives the countdown, and only once five themes are loaded.
            if (themes.size() >= 5) {
                MallTheme item = (MallTheme) themes.get(0);
                String left = getCountTimeStr(item.getNowTime(), item.getSurplusSeconds());
                // Both values zero means the theme has no countdown, so the bar is hidden.
                boolean isType = item.getNowTime() == 0 & item.getSurplusSeconds() == 0; //两者都为0时不显示倒计时
                if (isType) {
                    countdownLayout.setVisibility(View.GONE);
                } else {
                    countdownLayout.setVisibility(View.VISIBLE);
                    // The red spans cover characters 0-2, 3-5 and 6-8, which are the digit pairs
                    // of a two-digit-hour "HH︰MM︰SS" string.
                    if (!TextUtils.isEmpty(left)) { //时、分、秒数字标红
                        SpannableString temp = new SpannableString(left);
                        temp.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.red2)), 0, 2, 33);
                        temp.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.red2)), 3, 5, 33);
                        temp.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.red2)), 6, 8, 33);
                        countdownView.setText(temp);
                    } else {
                        SpannableString spannableString = new SpannableString("已结束");
                        spannableString.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.red2)), 0, 3, 33);
                        countdownView.setText(spannableString);
                    }
                }
            }
            // Reposts even while themes are missing, so the countdown appears once themes arrive.
            uiHandler.postDelayed(countdownTask, 1000);
        }
    };

	public void refreshHotBrand() {
	    // Fillers pad the grid to whole rows of three: 7 brands give mod 1, so 2 fillers with
	    // status 1 are added for 9 cells.
	    if (hotBrands.size() > 0) {
            hotBrandLayout.setVisibility(View.VISIBLE);
            int mod = hotBrands.size() % 3;
            if (mod != 0) {
                for (int i = 0; i < 3 - mod; i++) {
                    BrandsModel brand = new BrandsModel();
                    brand.setStatus(1);
                    hotBrands.add(brand);
                }
            }
        } else {
            hotBrandLayout.setVisibility(View.GONE);
        }
	    // The adapter is refilled from hotBrands, fillers included.
	    hotBrandAdapter.clear();
        hotBrandAdapter.addAll(hotBrands);
        // 加载更多时网格常已随列表头滚出窗口, 收不到数据变化: 滚回来时重新布局
        hotBrandGrid.requestLayout();
    }

    private LoadMoreAdapter buildHotBrandAdater() {
        return new LoadMoreAdapter<BrandsModel>(appContext, R.layout.gridview_hotbrand_item, hotBrands) {
            @Override
            protected void convert(ViewHolder holder, BrandsModel item) {
                holder.setImage(R.id.iv_hotbrand, item.getPicture(), iconOptions)
                        .setText(R.id.tv_hotbrand,
                                item.getName());
                // Image height from screen width in integer steps: with dipToPx(1) = 3 and
                // dipToPx(14) = 42 on a 1080-px screen, (1077/3 - 42)/5*2 = (359 - 42)/5*2 = 63*2
                // = 126 px.
                int width = screenWidth - AppUtil.dipToPx(getActivity(), 1.0F);
                ((RelativeLayout.LayoutParams) ((ImageView)holder.getView(R.id.iv_hotbrand)).getLayoutParams()).
                        height = (width / 3 - AppUtil.dipToPx(getActivity(), 14.0F)) / 5 * 2;

                // Fillers get a plain white background with no press selector, matching their
                // ignored clicks.
                if (item.getStatus() == 1) { //默认添加的空品牌
                    holder.getView(R.id.rl_gridview_hotbrand_bg).setBackgroundResource(R.color.white);
                } else {
                    holder.getView(R.id.rl_gridview_hotbrand_bg).setBackgroundResource(R.drawable.list_item_selector);
                }
            }
        };
    }

    /**
     * Activity cells show only an icon and a name.
     */
    private LoadMoreAdapter buildActivitiesAdapter() {
        return new LoadMoreAdapter<MallActivities>(appContext,
                R.layout.gridview_activities_item_v2, activities) {
            @Override protected void convert(ViewHolder holder, MallActivities item) {
                holder.setImage(R.id.iv_activities_icon, item.getPicture(), iconOptions)
                        .setText(R.id.tv_activities_title,
                                item.getName());
            }
        };
    }

    /**
     * Static because the static AdvertFragment also calls it for the advert pictures.
     */
    private static DisplayImageOptions buildPictureOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(true).cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_load_image_ract_default)
                .showImageOnFail(R.drawable.ic_load_image_ract_fail)
                .showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
                .imageScaleType(ImageScaleType.EXACTLY).build();
    }

    /**
     * White placeholders for loading, failure and empty URLs, so icons show blank space rather
     * than a default picture.
     */
    private DisplayImageOptions buildIconOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(true).cacheOnDisk(true)
                .showImageOnLoading(R.color.white)
                .showImageOnFail(R.color.white)
                .showImageForEmptyUri(R.color.white)
                .imageScaleType(ImageScaleType.EXACTLY).build();
    }

    /**
     * Only a pull refresh (state 1) has a header to close; an empty answer (4) still counts as a
     * successful refresh.
     */
    private void checkPullToRefresh(int reqStatus) {
        if (loadState == 1) {
            switch (reqStatus) {
                case 0: // 加载成功
                    listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
                    break;
                case 4: // 空空如也，先去别处逛逛吧
                    listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新成功");
                    break;
                default :
                    listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                    break;
            }
            listView.onRefreshComplete();
        }
    }

	private void loadCacheFromDB() {
		// The DAO reads run off the main thread; the map keys must match the ones MyHandler reads
		// back.
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				HashMap dataMap = new HashMap();
				// The same value 3 is used when parsing adverts in HttpHandler and when clearing
				// them in saveCache2DB.
				dataMap.put("advert", advertCache.getByInterface(3));
				dataMap.put("brands", brandCache.findAll());
				dataMap.put("activities", activitiesCache.getAll());
                dataMap.put("theme", themeCache.getAll());
				dataMap.put("hotproduct", productCache.loadProducts());
				Message msg = new Message();
				// what = 1 is the only case MyHandler handles.
				msg.what = 1;
				msg.obj = dataMap;
				uiHandler.sendMessage(msg);
			}
		});
	}

    /**
     * 向服务器请求数据
     */
    private void loadDataFromServer() {
        // 网络不可用
        if (!AppUtil.isNetworkAvailable(appContext)) {
            // With no network, the failure is shown in the widget of the current mode and the
            // state goes idle, so a later cover tap can retry.
            switch (loadState) {
                case 0:
                    loadingCover.onFailed();
                    break;
                case 1:
                    listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                    listView.onRefreshComplete();
                    break;
                case 2:
                    footerView.stopLoading("无法检测到可用网络");
                    break;
                default:
                    break;
            }
            loadState = -1;
        } else {
            // Any load other than load-more restarts at page 1 and re-enables the footer;
            // load-more moves on one page. If that page fails, onFailure steps pageNumber back, so
            // page 3 failing returns to 2 and the next attempt asks for 3 again.
            if (loadState != 2) {
                footerView.setClickable(true);
                pageNumber = 1;
            } else {
                pageNumber++;
            }
            String url =
                    "https://api.example/mall/shop/activitiesV2?page="
                            + pageNumber;
            // The session cookies from Global go with the request.
            httpClient.setCookieStore(Global.get().getCookie());
            // Asynchronous: the answer comes back through responseHandler, and loadState stays set
            // until it arrives.
            httpClient.get(url, responseHandler);
            Logger.log(logTag, "url = " + url);
        }
    }

	/** 刷新广告栏 */
	private void refreshAdvert() {
		Logger.log(logTag, "advert size = " + advertList.size());
        List fragments = new ArrayList();
        // Each advert gets a fresh page fragment carrying the model and its picture URL.
        for (int i = 0; i < advertList.size(); ++i) { // 处理广告
			fragments.add(AdvertFragment.newInstance((MallAdvertModel) advertList.get(i),
					((MallAdvertModel) advertList.get(i)).getPicture()));
		}
		advertAdapter.clear();
        advertAdapter.addAll(fragments);
        // getItemPosition returns POSITION_NONE, so this call makes the pager rebuild every page
        // instead of keeping the old fragments.
        advertAdapter.notifyDataSetChanged();
		pageIndicator.notifyDataSetChanged();
	}

    /** 将商城首页数据缓存到本地 */
	private void saveCache2DB() {
		// Each table is emptied and then refilled, so the cache always mirrors the last full
		// response. The thread saves copies: the main thread goes on changing the lists.
		final List advertCopy = new ArrayList(advertList), brandCopy = new ArrayList(hotBrands),
				activitiesCopy = new ArrayList(activities), productCopy = new ArrayList(hotProducts), themeCopy = new ArrayList(themes);
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				Logger.log(logTag, "缓存商城首页数据");
				// Each table is emptied before the copy taken on the main thread is written in.
				advertCache.deleteByInterface(3);
				advertCache.saveAll(advertCopy);
                brandCache.deleteAll();
                brandCache.saveAll(brandCopy); //缓存品牌
                activitiesCache.clear();
                activitiesCache.saveAll(activitiesCopy); //缓存活动
                productCache.clearProducts();
                productCache.saveProducts(productCopy);
                themeCache.clear();
                themeCache.saveAll(themeCopy);
			}
		});
	}

	private void startAdvertMarquee() {
		// Only the first step is scheduled here; scrollTask reposts itself every 2 s.
		uiHandler.postDelayed(scrollTask, 2000);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.action_my_order:
				startActivity(new Intent(getActivity(), MyOrdersActivity.class));
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * 广告滚动
	 */
    Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            // With no adverts the pager is left alone but the task keeps reposting, so scrolling
            // starts once adverts arrive.
            if (advertAdapter.getCount() > 0) {
                switch (scrollDirection) {
                    case 0: // 向左
                        // The page index moves one step in the current direction; onPageSelected
                        // turns the direction around at either end.
                        advertPager.setCurrentItem(++currentPage);
                        break;
                    case 1: // 向右
                        advertPager.setCurrentItem(--currentPage);
                        break;
                }
            }
            uiHandler.postDelayed(scrollTask, 2000);
        }
    };

    /**
	 * 广告fragment
	 */
    public static class AdvertFragment extends Fragment {
        private String url;
        private DisplayImageOptions imageOptions;
        private ImageView imageView;

		/**
		 * The advert travels in the arguments Bundle inside a HashMap, stored with
		 * putSerializable.
		 */
		static AdvertFragment newInstance(MallAdvertModel advert, String url) {
			HashMap map = new HashMap();
			map.put("advert", advert);
            AdvertFragment fragment = new AdvertFragment();
            Bundle args = new Bundle();
            args.putSerializable("advert", map);
			args.putString("advertUrl", url);
            fragment.setArguments(args);
            return fragment;
        }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logger.log(logTag, "AdvertFragment onCreate");
			Logger.log(logTag,"advert type" + ((MallAdvertModel) ((HashMap) getArguments().getSerializable("advert")).get("advert")).getAdvertType());
			url = getArguments().getString("advertUrl");
			imageOptions = buildPictureOptions();
			// The image view is built once per fragment instance and returned by every
			// onCreateView.
			imageView = new ImageView(getActivity());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setId(R.id.community_advert);
			// The tag carries the advert so the click listener can build the advert's intent from
			// it.
			imageView.setTag(((HashMap) getArguments().getSerializable("advert")).get("advert"));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MallAdvertModel advert = (MallAdvertModel) view.getTag();
					Intent intent =
									advert.retriveIntent(getActivity().getApplicationContext(),
											advert.getAdvertType());
					startActivity(intent);
				}
			});
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// With no container the fragment shows no view and loads no image.
			if (container == null) {
				Logger.log(logTag, "container为空");
				return null;
			}
            // The picture loads each time the view is created, using the rectangular placeholders
            // from buildPictureOptions.
            ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
			Logger.log(logTag, "广告url = " + url);
			return imageView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
			Logger.log(logTag, "AdvertFragment onActivityCreated");
        }

	    @Override
	    public void onDestroyView() {
		    super.onDestroyView();
		    Logger.log(logTag, "Fragment's onDestroyView");

		    // The kept image view is detached here so the next onCreateView can return it; Android
		    // rejects adding a view that still has a parent.
		    if (imageView != null) {
			    // 从父级中删除
			    if (imageView.getParent() != null)
				    ((ViewGroup)imageView.getParent()).removeView(imageView);
		    }
	    }

    }

    /**
     * Pager adapter over a plain list of fragments; addAll and clear do not notify, so callers
     * must call notifyDataSetChanged themselves, as refreshAdvert does.
     */
    public static class AdvertFragmentAdapter extends FragmentStatePagerAdapter {
		private List fragments = new ArrayList();
        public AdvertFragmentAdapter(FragmentManager fm) {
			// The one-argument constructor starts with an empty list.
			this(fm, null);
        }

		public AdvertFragmentAdapter(FragmentManager fm, List fragmentList) {
			super(fm);
			if (fragmentList != null)
				fragments.addAll(fragmentList);
        }

        @Override
		public Fragment getItem(int position) {
			// Hands back the stored instance rather than creating one, so the same fragment
			// objects are reused while the list is unchanged.
			return (Fragment) fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every existing page is treated as gone on notifyDataSetChanged, so a new advert list
            // fully replaces the old pages.
            return POSITION_NONE;
        }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
		    super.destroyItem(container, position, object);
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
		    Object object = super.instantiateItem(container, position);
		    Logger.log(logTag, "FragmentAdapter's instantiateItem");
		    return object;
	    }

	    public void addAll(List fragmentList) {
			fragments.addAll(fragmentList);
		}

		public void clear() {
			fragments.clear();
		}

    }
    // 商城首页数据Handler
    private static class HttpHandler extends JsonHttpResponseHandler {
        /**
         * Static class with an explicit reference instead of an inner class, so release can cut
         * the link to the fragment.
         */
        private FragmentMallHomePage page;

        public HttpHandler(FragmentMallHomePage pageRef) {
            page = pageRef;
        }

        public void release() {
            page = null;
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            // Answers after release or while the fragment is being removed are dropped.
            if (page == null || page.isRemoving()) return;
            try {
                // ret becomes reqStatus for acquireDataFinish; a missing key throws JSONException
                // and goes to onFailure.
                int reqStatus = response.getInt("ret");
                String msg = response.getString("msg");
                Logger.log(logTag, "商城首页服务器reqStatus = " + reqStatus);
                Logger.log(logTag, "商城首页服务器msg = " + msg);
                if (reqStatus == 0) { // 正常获取数据
                    JSONObject result = response.getJSONObject("result");
                    // The cart count from the response is stored in Prefs and the badge updated at
                    // once.
                    if (!result.isNull("user_info")) {//解析用户数据，获取购物车数量
                        JSONObject userInfo = result.getJSONObject("user_info");
                        if (!userInfo.isNull("cart")) {
                            Prefs.putInt("key_shopping_cart_num", userInfo.getInt("cart"));
                            page.checkCart();
                        }
                    }
                    // The scratch lists are refilled from every ret 0 answer, whatever loadState
                    // is.
                    page.brandList.clear();
                    page.brandList.addAll(BrandsModel.parseArray(result.getJSONArray("activitiesList")));
                    // Activities are replaced directly, so load-more also swaps in the latest
                    // activity icons.
                    page.activities.clear();
                    page.activities.addAll(MallActivities.parse(result.getJSONArray("activitiesIcon")));
                    page.hotProductList.clear();
                    page.hotProductList.addAll(HotProductModel.parseArray(result.getJSONArray("hotProduct")));
                    page.themeList.clear();
                    page.themeList.addAll(MallTheme.parseArray(result.getJSONArray("themeActsList")));
                    // Initial load and pull refresh replace brands, adverts, products and themes
                    // with this response.
                    if (page.loadState == 0 || page.loadState == 1) {
                        page.hotBrands.clear();
                        page.hotBrands.addAll(page.brandList);
                        page.advertList.clear();
                        page.advertList.addAll(MallAdvertModel.parseArray(result.getJSONArray("brandsad"),3));
                        page.hotProducts.clear();
                        page.hotProducts.addAll(page.hotProductList);
                        page.themes.clear();
                        page.themes.addAll(page.themeList);
                    } else if (page.loadState == 2) {
                        if (page.brandList.size() > 0) {
                            // Fillers sit at the end of the list, so trailing status-1 entries are
                            // removed before appending.
                            while (page.hotBrands.size() > 0 && ((BrandsModel) page.hotBrands.get(page.hotBrands.size() - 1)).getStatus() == 1) { //去掉补齐的空品牌
                                page.hotBrands.remove(page.hotBrands.size() - 1);
                            }
                            page.hotBrands.addAll(page.brandList);
                        }
                    }
                }
                // All ret values go to acquireDataFinish, then the pull header is closed, then the
                // state goes idle.
                page.acquireDataFinish(reqStatus);
                page.checkPullToRefresh(reqStatus);
                page.loadState = -1;
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed answer is handled like a network failure.
                this.onFailure(e);
            }
        }

        @Override
        public void onFinish() {
            // android-async-http 1.4.4 parses the JSON on a thread of its own and calls onFinish before
            // the parsed answer reaches onSuccess or onFailure, so those reset the state instead.
        }

        @Override
        public void onFailure(Throwable e) {
            Logger.log(e);
            if (page == null) return;
            switch (page.loadState) {
                case 0:
                    page.loadingCover.onFailed();
                    break;
                case 1:
                    page.listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
                    page.listView.onRefreshComplete();
                    break;
                case 2:
                    // Undoes the increment from loadDataFromServer so the failed page is requested
                    // again.
                    page.pageNumber--;
                    page.footerView.stopLoading("加载失败，滑动重试");
                    break;
                default:
                    break;
            }
            // 状态标志复位
            page.loadState = -1;
        }
    }

    static class MyHandler extends Handler {
        private FragmentMallHomePage page;

        public MyHandler(FragmentMallHomePage _page) {
            page = _page;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after release are ignored.
            if (page == null) return;
            switch (msg.what) {
                case 1:
                    Logger.log(logTag, "加载商城首页数据结束");
                    // The lists are empty here on the first run, so cached rows are simply
                    // appended.
                    page.advertList.addAll((Collection) ((Map) msg.obj).get("advert"));
                    page.hotBrands.addAll((Collection) ((Map) msg.obj).get("brands"));
                    page.activities.addAll((Collection) ((Map) msg.obj).get("activities"));
                    page.hotProducts.addAll((Collection) ((Map) msg.obj).get("hotproduct"));
                    page.themes.addAll((Collection) ((Map) msg.obj).get("theme"));
                    // Cached data is painted only if adverts or brands were cached; otherwise the
                    // loading cover stays until the server answers.
                    if (page.advertList.size() > 0 || page.hotBrands.size() > 0) {
                        page.refreshAdvert();
                        page.hotProductAdapter.clear();
                        page.hotProductAdapter.addAll(page.hotProducts);
                        page.refreshMallTheme();
                        page.refreshHotBrand();
                        page.activitiesAdapter.clear();
                        page.activitiesAdapter.addAll(page.activities);
                        page.loadingCover.onFinish();
                    }
                    // The server request follows every cache read, with loadState still 0, so a
                    // failure shows on the loading cover.
                    page.loadDataFromServer();
                    break;
            }
        }

        public void release() {
            page = null;
        }
    }

    /**
     * Builds the custom action bar with the title and the cart icon; cartCountView exists only
     * after this runs.
     */
    public void setActionBar() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ActionBar actionBar = ((BaseActionBarActivity) getActivity()).actionBar;
        View actionBarView =
                inflater.inflate(R.layout.home_actionbar_layout3, null);
        ((TextView) actionBarView.findViewById(R.id.tv_actionbar_title))
                .setText("购物");
        RelativeLayout cartLayout = (RelativeLayout) actionBarView.findViewById(R.id.rl_shopping_cart);
        cartCountView = (TextView) actionBarView.findViewById(R.id.tv_goods_count);
        // Called after cartCountView is assigned so the badge starts with the stored count.
        checkCart();
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without user info the host's pager is switched to a fixed page instead of
                // opening the cart.
                if (Global.get().getUserinfo() == null) {
                    ((Plaza) getActivity()).pager.setCurrentItem(4);
                } else {
                    startActivity(new Intent(getActivity(), ShoppingCartActivity.class));
                }
            }
        });
        actionBar.setCustomView(actionBarView);
    }

    /** 获取购物车数量，显示在购物车图标 */
    public void checkCart() {
        // Counts above 9 show as "9+": 12 gives "9+", 3 gives "3".
        int count = Prefs.getInt("key_shopping_cart_num", 0);
        String countStr;
        countStr = count > 9 ? "9+" : count + "";
        // Null until setActionBar has run, so calls from onResume or HttpHandler before that only
        // compute the text.
        if (cartCountView != null)
            cartCountView.setText(countStr);
    }

}
