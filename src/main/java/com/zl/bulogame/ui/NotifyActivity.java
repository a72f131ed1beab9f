package com.zl.bulogame.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.dao.ListRequest;
import com.zl.bulogame.dao.NotifyBeanDao;
import com.zl.bulogame.dao.PagedListRequest;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.NotifyBean;
import com.zl.bulogame.ui.adapter.NotifyAdapter;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, FooterView.OnFooterViewClickListener, PullToRefreshListView.OnLastItemVisibleListener, PullToRefreshListView.OnRefreshListener{

	private PullToRefreshListView listView;//显示列表
	private LinearLayout emptyLayout;
	
	private LinearLayout progressLayout;//圈圈框	
	
	private FooterView footerView;//了解更多的消息 点击就自动刷新呗	
	private TextView loadMoreButton;//载入更多按
	private TitleBar titleBar;
	private OfflineView offlineView;
	
	
	private NotifyAdapter adapter;  //适配器
	private NotifyBeanDao dataLoader; //数据库 适配器
	private UpdateUnreadNotify unreadReceiver; //信息	
	private List notifyList;//存消息
	private FinalDb database;
	private MyListRequest request;
	
	public Comparator msgidComparator= new Comparator<NotifyBean>() {
			public int compare(NotifyBean o1, NotifyBean o2) {
			if (o1.getMsgid()>o2.getMsgid()) {
				return -1;
			}else if (o1.getMsgid()<o2.getMsgid()) {
				return 1;
			}else {
				return 0;
			}
		};
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notity);
		
		database = FinalDb.create(getApplicationContext());
		dataLoader = new NotifyBeanDao(getApplicationContext());
		unreadReceiver = new UpdateUnreadNotify();
		registerReceiver(unreadReceiver, new IntentFilter("refresh_notify_unread_action"));
		
		footerView = (FooterView) getLayoutInflater().inflate(R.layout.footer_view,null);
		footerView.setOnFooterViewListener(this);
		loadMoreButton = (TextView) footerView.findViewById(R.id.bt_load);
		
		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);
		
		emptyLayout = (LinearLayout) findViewById(R.id.empty_ll);
		listView = (PullToRefreshListView) findViewById(R.id.listView);  //列表主体
		listView.addFooterView(footerView);
		listView.setOnItemClickListener(this);
		listView.setOnLastItemVisibleListener(this);
		listView.setOnRefreshListener(this);	
		emptyLayout.setOnClickListener(this);

		progressLayout = (LinearLayout) findViewById(R.id.progress_ll); 
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});  // 圈圈框 

		titleBar = (TitleBar)findViewById(R.id.layout_title_bar);  //标题栏
		titleBar.getTitle().setText("通知");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		
		loadAndRefreshLocalData();  //加载			
			
		
		PagedListRequest.Builder requestBuilder = new PagedListRequest.Builder();
		requestBuilder.setListView(listView);  //列表
		requestBuilder.setFooterView(footerView);  //底部框
		requestBuilder.setJsonAdapter2(new DataAdapter());		
		request = new MyListRequest(this, requestBuilder);
		
		long last = Prefs.getLong("key.notify.last.refresh.time", 0L);
		long now = System.currentTimeMillis();
		boolean first = Prefs.getBoolean("key.notify.first.get",true);
		
		if ((last==0||(now-last)>1000L*60L*5L)&&!first) { //大于5分钟 且不是第一次获取(新安装app时为true)
			RequestParams params = new RequestParams();
			params.put("flag", "0");
			params.put("msgid", "0");
			listView.autoRefresh(); 
			request.pullToRefresh("http://api.example/user/dynamic/get_notify_v2", params);
		}
	}

	@Override
	public void onResume() {
		super.onResume(); 
		
		if (notifyList!=null&&notifyList.size()>0) {
			int count = 0;
			for (int i = 0; i < notifyList.size(); i++) {
				count += ((NotifyBean)notifyList.get(i)).getCount();
			}
			if (count==0) {
				Prefs.putInt("unread_count_notify", 0);
			}			
			sendBroadcast(new Intent("refresh_dyncmic_unread_action")); 
		}		
	}

	@Override
	public void onRefresh() {
		RequestParams params = new RequestParams();
		params.put("flag", "0");
		params.put("msgid", "0");
		request.pullToRefresh("http://api.example/user/dynamic/get_notify_v2", params);
		
	}

	@Override
	public void onLastItemVisible() {
		if (request.isNotMore()) {  //没有更多
			footerView.setOnFooterViewListener(null);
		}else {
			footerView.setOnFooterViewListener(this);
		}
		
	}

	public void onClick(View v) {
		if (v == titleBar.getLeftButton()) {
			finish();
		} else if (v == footerView) {
			
		} else if (v == emptyLayout) {
			emptyLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.autoRefresh();
			
			RequestParams params = new RequestParams();
			params.put("flag", "0");
			params.put("msgid", "0");
			request.pullToRefresh("http://api.example/user/dynamic/get_notify_v2", params);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(unreadReceiver);   //解除广播
		dataLoader=null;
		database = null;
		if (notifyList!=null) {
			notifyList.clear();
		}
		if (listView != null)
			ViewUtil.recycleView(listView);
		System.gc();
	}

	void loadAndRefreshLocalData() {
		notifyList = new ArrayList();
		List datas = database.findAll(NotifyBean.class,"msgid desc");		
		if (datas.size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			notifyList.addAll(datas);
			emptyLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}

		adapter = new NotifyAdapter(this, notifyList);
		listView.setAdapter(adapter);
	}
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		if (position == 0 || position - 1 == notifyList.size()) {
			return;
		}
		NotifyBean bean = (NotifyBean) notifyList.get(position-1);

		int unreadCount = Prefs.getInt("unread_count_notify", 0);
		unreadCount -= bean.getCount();
		Prefs.putInt("unread_count_notify",unreadCount < 0 ? 0 : unreadCount);
		sendBroadcast(new Intent("refresh_dyncmic_unread_action")); // 发广播 刷新未读信息		

		bean.setCount(0);
		database.update(bean);
		toAction(bean);
	}
	private void toAction(NotifyBean bean){
		if(bean.getType()==0){
			
		}else if(bean.getType()==2){
			JSONObject json = bean.getJsonAppend();
			if (json!=null&&json.length()>0){
				Intent intent = new Intent();
				intent.setClass(this, InvitationDetail.class);
				try {
					int discuzId = json.getInt("discuzid");
					int tieId = json.getInt("tid");
					intent.putExtra("discuz_id",discuzId);
					intent.putExtra("tie_id",tieId);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(bean.getType()==1 ||
				bean.getType()==8){
			
			int fuid = bean.getFuid();
			if(fuid == Global.get().getUid()){
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), MyProfileSelf.class);
				
				intent.putExtra("fuid",fuid);
				intent.putExtra("nickname",bean.getNickname());
				intent.putExtra("face", bean.getFace());
				startActivity(intent);
			}else{
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), MyProfileOther.class);
				intent.putExtra("fuid",fuid);
				intent.putExtra("nickname",bean.getNickname());
				intent.putExtra("face", bean.getFace());
				startActivity(intent);
			} 
		}
	}

	public void onFooterViewClick() {	
		if (notifyList.size() > 0) {
			NotifyBean bean = (NotifyBean) notifyList.get(notifyList.size() - 1);

			RequestParams params = new RequestParams();
			params.put("flag", "1");
			params.put("msgid", bean.getMsgid()+"");
			request.loadMore("http://api.example/user/dynamic/get_notify_v2",params);
		}
	}

	class MyListRequest extends PagedListRequest{

		public MyListRequest(Context context, Builder builder) {
			super(context, builder);
		} 
		@Override
		protected void onComplete(List data) {
			Prefs.putBoolean("key.notify.first.get",false);
			Prefs.putLong("key.notify.last.refresh.time",System.currentTimeMillis());
			if (request.getReqModel()==2) {
				notifyList.clear();
			} 
			if (data.size() > 0) {
				notifyList.addAll(data);
				NotifyActivity.this.adapter.notifyDataSetChanged();
			} 
			if (emptyLayout.getVisibility() == View.VISIBLE) {
				emptyLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		} 
		
		@Override
		protected void onFaild(String msg, int excptionModel) {
			super.onFaild(msg, excptionModel);
			if (excptionModel == 2) {
				offlineView.show();
			} else if (excptionModel == 4) {
				loadMoreButton.setText("已显示全部内容");
			}
		}		
	}
	
	class DataAdapter implements ListRequest.JsonAdapter{
		public List adapter(JSONObject root) {
			List data = null;
			try {
				JSONObject jsonObj = root.getJSONObject("result");
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				data = dataLoader.parseBeanList(jsonArray);
				Collections.sort(data, msgidComparator);
			} catch (JSONException e) {			
			}
 
			if ( (request.getReqModel() == 1 || request.getReqModel() == 2) ) {
				dataLoader.replaceAll(data);
			}
			
			return data;
		}
	}

	private class UpdateUnreadNotify extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationManager notifyMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			notifyMgr.cancel(0); //在通知里消息被阅，通知也消失		
			 
			if (emptyLayout.getVisibility() == View.VISIBLE) {
				emptyLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			
			NotifyBean bean = intent.getParcelableExtra("notify");
			int unreadCount = Prefs.getInt("unread_count_notify",0);		
			
			if (unreadCount > 0) {
				Prefs.putInt("unread_count_notify", unreadCount - bean.getCount());
				sendBroadcast(new Intent("refresh_dyncmic_unread_action"));
			}
			
			notifyList.add(0, bean);
			adapter.notifyDataSetChanged();			
		}
	}
}
