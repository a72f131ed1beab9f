package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SessionBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class Plaza extends BaseActionBarActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
		Observer {

	public static final String TAG = Plaza.class.getSimpleName();
	private int currentIndex;

	private int[] defaultIcons;//导航默认图标
	private int[] selectedIcons;//选中导航图标
	private String[] titles;//标题
	private ImageView[] indicators;//标签

	private FragmentAdapter adapter;

	public ViewPager pager;

	private TextView unreadBadge;
	private ImageView meRedDot, participationRedDot;

	/**
	 * 跳转的第几个
	 */
	private int tabIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plaza);
		tabIndex = getIntent().getIntExtra("tab_index", 0);
		EventCenter.getInstance().register(102, this);
		EventCenter.getInstance().register(103, this);
		// 未登录时匿名注册
		final UserManager verifier = new UserManager(getApplicationContext());
		verifier.checkLogin(null, new UserManager.LoginVerifyListener() {
			@Override
			public void verify(int code) {
				if (code == -1) {
					verifier.anonymousRegister(new UserManager.LoginCallback() {
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(int code) {
							checkIn();
						}
					});
				}
			}
		});

		meRedDot = (ImageView) findViewById(R.id.iv_me_red);
		participationRedDot = (ImageView) findViewById(R.id.iv_participation_red);

		//初始化图标
		defaultIcons = new int[] { R.drawable.ic_indicator_home_default, R.drawable.ic_indicator_column_default,
				R.drawable.ic_indicator_participation_default, R.drawable.ic_indicator_mall_default,
				R.drawable.ic_indicator_me_default };
		selectedIcons = new int[] { R.drawable.ic_indicator_home_selected, R.drawable.ic_indicator_column_selected,
				R.drawable.ic_indicator_participation_selected, R.drawable.ic_indicator_mall_selected,
				R.drawable.ic_indicator_me_selected };

		titles = new String[] { "首页", "专栏","参与", "购物", "我" };
		//初始化标签，同时添加监听器
		indicators = new ImageView[] {
				(ImageView) findViewById(R.id.iv_home),
				(ImageView) findViewById(R.id.iv_column),
				(ImageView) findViewById(R.id.iv_participation),
				(ImageView) findViewById(R.id.iv_mall),
				(ImageView) findViewById(R.id.iv_me) };
		for (int i = 0; i < indicators.length; i++) {
			indicators[i].setOnClickListener(this);
			indicators[i].setTag(i);
		}

		adapter = new FragmentAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		pager.setOffscreenPageLimit(5);

		actionBar.setTitle(titles[tabIndex]);
		pager.setCurrentItem(tabIndex);
		setOptionsDisplayType(tabIndex); // 设置系统菜单显示样式

		// 初始化系统版本
		initVersion();

		// 初始化未阅读消息
		initNotify();

		// 签到
		checkIn();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventCenter.getInstance().unregister(102, this);
		EventCenter.getInstance().unregister(103, this);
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


	/**
	 * 根据新意图切换到指定的标签页
	 * @param intent 意图
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		tabIndex = intent.getIntExtra("tab_index", 0);
		actionBar.setTitle(titles[tabIndex]);
		pager.setCurrentItem(tabIndex);
	}

	/**
	 * 菜单创建后设置当前页的ActionBar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuCreated = true;
		changeActionbar(tabIndex);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * @Description 检查是否有未读的消息. 当未读数大于0, 显示未读数
	 */
	private void checkHasUnreadMessage() {
		int countMsg = Prefs.getInt("unread_count_sms", 0);
		Prefs.getInt("unread_count_notify", 0);
		if (unreadBadge != null) {//初始会为null
			if (countMsg > 0) {
				unreadBadge.setVisibility(View.VISIBLE);
				if (countMsg > 9) {
					unreadBadge.setText("9+");
				} else {
					unreadBadge.setText(countMsg + "");
				}
			} else {
				unreadBadge.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {//改变标签 以及action
		case R.id.iv_home:
		case R.id.iv_column:
		case R.id.iv_participation:
		case R.id.iv_mall:
		case R.id.iv_me:
			changeIndicator((Integer) v.getTag(), true);
			break;
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
		//滑动切换标签
		changeIndicator(index, false);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	/**
	 * @param index indicator的下标
	 * @param animation 是否需要切换ViewPager页面
	 */
	private void changeIndicator(int index, boolean animation) {
		Logger.debug(TAG, "切换的fragment = " + index);
		if (index != currentIndex) {
			setOptionsDisplayType(index);
			indicators[currentIndex].setImageResource(defaultIcons[currentIndex]);
			indicators[index].setImageResource(selectedIcons[index]);
			if (animation) {
				pager.setCurrentItem(index, false);//这个走正常的流程
			}
			changeActionbar(index);
			currentIndex = index;
			actionBar.setTitle(titles[index]);
			this.tabIndex = index;
			if (index == 4) {
				meRedDot.setVisibility(View.GONE);
			}
			if(index==2){
				participationRedDot.setVisibility(View.GONE);
			}
		}
	}

	private boolean menuCreated;
	/**
	 * 在onCreateOptionMenu操作完成之后手动调用添加item item也是在选项菜单中进行的
	 * @param index
	 */
	public void changeActionbar(int index) {
		if (!menuCreated) {
			return;
		}


		switch (index) {
		case 0:
			((FragmentCommunityV2) this.adapter.getItem(index)).setActionBar();
			break;
		case 1:
			((FragmentSeek) this.adapter.getItem(index)).setActionBar();
			break;
		case 2:
			((FragmentNotification) this.adapter.getItem(index)).setActionBar();
			break;
		case 3:
			((FragmentMallHomePage) this.adapter.getItem(index)).setActionBar();
			break;
		case 4:
			((FragmentDiscovery2) this.adapter.getItem(index)).setActionBar();
			break;
		}
	}

	/**
	 * @param index 设置导航栏的显示方式
	 */
	public void setOptionsDisplayType(int index) {
		actionBar.setDisplayOptions(16); // 16: 显示自定义视图
	}
	@Override
	public void update(Observable observable, Object data) {
		EventCenter.EventMessage msg = (EventCenter.EventMessage) data;
		if (msg.type == 102) {
			if (AppUtil.isTopActivity(Plaza.class, getApplicationContext())) {
				SessionBean bean = (SessionBean) msg.data;
				if (bean.getPmid() != SessionBean.PMID_COMMENT) {
					checkHasUnreadMessage();
				}
			}
		}else if(msg.type == 103){
			initNotify();
		}
	}

	private long lastBackPressTime = 0L;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - lastBackPressTime > 1000L) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				startService(new Intent(this, ReportService.class));
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void initVersion() {
		if (pager.getCurrentItem() != 4) {
			if (Prefs.getBoolean("app.new.version", false)) {
				meRedDot.setVisibility(View.VISIBLE);
			} else {
				meRedDot.setVisibility(View.GONE);
			}
		}
	}

	public void initNotify() {
		if (pager.getCurrentItem() == 2) {
			Prefs.putInt("unread_count_notify", 0);
		} else {
			if (Prefs.getInt("unread_count_notify", 0) != 0) {
				participationRedDot.setVisibility(View.VISIBLE);
			} else {
				participationRedDot.setVisibility(View.GONE);
			}
		}
	}

	private boolean checkedIn;
	public void checkIn() {
		/** 距上次签到超过一天时签到一次. */
		if ((System.currentTimeMillis() - Prefs.getLong("check_in_time", 0L)) > 86400000) {
			new UserManager(getApplicationContext()).checkIn();
			checkedIn = true;
		}
	}

	/**
	 * 这是一个静态的类
	 */
	public static class FragmentAdapter extends FragmentPagerAdapter {

		private List fragments = new ArrayList();

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
			fragments.add(new FragmentCommunityV2());
			fragments.add(new FragmentSeek());
			fragments.add(new FragmentNotification());
			fragments.add(new FragmentMallHomePage());
			fragments.add(new FragmentDiscovery2());
		}

		@Override
		public Fragment getItem(int position) {
			return (Fragment) fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container,int position) {
			Object obj = super.instantiateItem(container, position);
			Logger.debug(TAG, "FragmentAdapter's instantiateItem");
			return obj;
		}
	}
}
