package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.widget.SelectButton;

import java.util.Observable;
import java.util.Observer;

public class FragmentSeek extends Fragment implements ViewPager.OnPageChangeListener,Observer {
	private View rootView;
	ViewPager viewPager;
	private FragmentAdapter pagerAdapter;
	private SelectButton selectButton;
	private TextView unreadCountView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventCenter.getInstance().register(102, this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventCenter.getInstance().unregister(102, this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_seek, null);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		pagerAdapter = new FragmentAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		return rootView;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) { }

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) { }

	@Override
	public void onPageSelected(int arg0) {
		selectButton.setmCurrentItem(viewPager.getCurrentItem()==0?0:1);
	}
	
	
	public void setActionBar(){
		LayoutInflater inflater = getActivity().getLayoutInflater();
		ActionBar actionBar = ((BaseActionBarActivity) getActivity()).actionBar;
		View view = inflater.inflate(R.layout.home_actionbar_layout, null);
		
		RelativeLayout itemMessage = (RelativeLayout) view.findViewById(R.id.rl_item_message);
		unreadCountView = (TextView) view.findViewById(R.id.tv_discovery);
		checkHasUnreadMessage();
		itemMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(Global.get().getUserinfo()==null){
					((Plaza)getActivity()).pager.setCurrentItem(4);
				}else{
					Intent intent = new Intent(getActivity(), Dynamic.class);
					startActivity(intent);
				}
			}
		});
		
		selectButton = (SelectButton)view.findViewById(R.id.select_button);
		selectButton.setLeftText("咨询");
		selectButton.setRightText("专栏");
		selectButton.setmCurrentItem(0);
		selectButton.setListener(new SelectButton.SelectButtonListener() {
			@Override
			public void rightSelected() {
				viewPager.setCurrentItem(1);
			}
			@Override
			public void leftSelected() {
				viewPager.setCurrentItem(0);
			}
		});
		viewPager.setCurrentItem(0);
		actionBar.setCustomView(view);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		checkHasUnreadMessage();
	}
	
	private void checkHasUnreadMessage(){
		int sessionUnreadCount = Prefs.getInt("unread_count_sms", 0);
		Prefs.getInt("unread_count_notify", 0);
		if (unreadCountView != null) {
			if (sessionUnreadCount > 0) {
				unreadCountView.setVisibility(View.VISIBLE);
				if (sessionUnreadCount > 9) {
					unreadCountView.setText("9+");
				} else {
					unreadCountView.setText(sessionUnreadCount + "");
				}
			} else {
				unreadCountView.setVisibility(View.GONE);
			}
		}
	}
	private class FragmentAdapter extends FragmentStatePagerAdapter {
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int arg0) {
			Fragment fragment = null;
			switch (arg0) {
			case 0:
				 fragment = new FragmentDietitian();
				break;
			case 1:
				 fragment = new FragmentColumnV2();
				break;
			}
			return fragment;
		}
		@Override
		public int getCount() {
			return 2;
		}
	}

	@Override
	public void update(Observable observer, Object data) {
		EventCenter.EventMessage eventMessage = (EventCenter.EventMessage) data;
		if( eventMessage.type == 102 ){
			if(AppUtil.isTopActivity(Plaza.class,getActivity())){
				SessionBean sessionBean = (SessionBean) eventMessage.data;
				if(sessionBean.getPmid() != SessionBean.PMID_COMMENT){
					checkHasUnreadMessage();
				}
			}
		}
	}
}
