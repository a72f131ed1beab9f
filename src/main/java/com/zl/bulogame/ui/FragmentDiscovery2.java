package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.AccountUtils;
import com.zl.bulogame.util.ApkUpdater;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceResIds;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class FragmentDiscovery2 extends Fragment implements View.OnClickListener, LoadingCover.OnCoverClickListener,Observer {
	protected static final String TAG = FragmentDiscovery2.class.getSimpleName();

	private View rootView;
	
	private LayoutInflater inflater;
	
	private TextView versionText;
	private ImageView newVersionIcon;

	private ImageView headerImage;
	private TextView nicknameText;
	private TextView levelText;
	private TextView uniqueIdText;
	private TextView goldText;
	
	private Button loginButton;
    Userinfo userinfo;
    UserinfoDao userinfoStore;
	private LoadingCover loadingCover;
	
    Dialog loadingDialog;
    OfflineView offlineDialog;;
	MyHandler handler;
	private DisplayImageOptions imageOptions;
	
	//未读通知标签
	private TextView unreadBadge;
	
	/**
	 * 加载用户信息
	 */
	private static final int HANDLER_AUTO_LOAD = 0;
	private static final int HANDLER_AUTO_HIDE = 1;
	private static final int HANDLER_LOADING_START = 3;
	private static final int HANDLER_LOADING_FINISH= 4;
	private static final int HANDLER_LOADING_ERROR = 5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 如果不调用此方法fragment中的onCreateOptionsMenu方法则不会被调用
        setHasOptionsMenu(true);
        EventCenter.getInstance().register(102, this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.release();
		EventCenter.getInstance().unregister(102, this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_discovery2, null);
        this.inflater = inflater;
        handler = new MyHandler(this);
        
        init(rootView);
		return rootView;
	}
	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
    
    @Override
    public void onResume() {
    	super.onResume();
        userinfo = Global.get().getUserinfo();
        if (userinfo != null) {
			initView();
			// 不带加载框地刷新 (如登录回来后的金豆)
			loadUserinfo(userinfo.getUid() + "", 2);
		}
        checkHasUnreadMessage();
    };

    public void setActionBar() {
    	LayoutInflater inflater = getActivity().getLayoutInflater();
    	ActionBar actionBar = ((BaseActionBarActivity)getActivity()).actionBar; 
        View head = inflater.inflate(R.layout.home_actionbar_layout2, null);
        TextView title = (TextView) head.findViewById(R.id.tv_actionbar_title);
        title.setText("我");
        RelativeLayout rlAction = (RelativeLayout) head.findViewById(R.id.rl_item_message);
        unreadBadge = (TextView) head.findViewById(R.id.tv_discovery);
        checkHasUnreadMessage();
        rlAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
            	if (Global.get().getUserinfo() == null) {
            		((Plaza)getActivity()).pager.setCurrentItem(4);
    			} else {
    				startActivity(new Intent(getActivity(), Dynamic.class));
    			}
			}
		
		});
        actionBar.setCustomView(head);
    }
    

	private void init(View rootView) {
		loadingDialog = new Dialog(getActivity(),R.style.theme_dialog);
		View content = View.inflate(getActivity(),R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(content);
		loadingDialog.setCanceledOnTouchOutside(false);
		offlineDialog = (OfflineView) inflater.inflate(R.layout.alert_offline_dialog,null);
        
		userinfo = Global.get().getUserinfo();
		imageOptions = buildAuthExportPictureOptions();
		loadingCover = (LoadingCover) rootView.findViewById(R.id.layout_loading_cover);
		loadingCover.setVisibility(View.GONE);
		loadingCover.setOnClickListener(this);
		loadingCover.setOnCoverClickListener(this);
		
		versionText = (TextView) rootView.findViewById(R.id.tv_version);
		newVersionIcon = (ImageView) rootView.findViewById(R.id.iv_version_new);
		
		headerImage = (ImageView) rootView.findViewById(R.id.iv_header);
		nicknameText = (TextView) rootView.findViewById(R.id.tv_nickname);
		levelText = (TextView) rootView.findViewById(R.id.tv_level);
		uniqueIdText = (TextView) rootView.findViewById(R.id.tv_uniqueID);
		goldText = (TextView) rootView.findViewById(R.id.tv_gold_num);
		loginButton = (Button) rootView.findViewById(R.id.btn_login);
		
		userinfoStore = new UserinfoDao(getActivity());
		
		loginButton.setOnClickListener(this);
		
        userinfo = Global.get().getUserinfo();
        if (userinfo != null) {
			initView();
		}else {
			initUnLogin();
		}
		
        if (AppUtil.isNetworkAvailable(getActivity())) {
        	loadingCover.setVisibility(View.VISIBLE);
        	loadUserinfo(Global.get().getUid()+"", 1);
		}
	}
	
	private void initView() {
		try {
			String path = AccountUtils.getFacePath(getActivity());
			if (!TextUtils.isEmpty(path)) {
				Drawable drawable = Drawable.createFromPath(path);
				headerImage.setImageDrawable(drawable);
			}else {
				ImageLoader.getInstance().displayImage(userinfo.getFace(), headerImage,imageOptions);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ImageLoader.getInstance().displayImage(userinfo.getFace(), headerImage,imageOptions);
		}
		
		nicknameText.setText(userinfo.getNickname());
        uniqueIdText.setText("达人号：" + userinfo.getUniqueID());
		int level = 0;
		int resId = 0;
		if (userinfo.getNutritionLevel() > 0) {
			level = userinfo.getNutritionLevel();
			resId = R.drawable.ic_level_nutrition;
		}else {
			level = userinfo.getLevel();
			resId = FaceResIds.ids[userinfo.getLevel() - 1];
		}
		Drawable levelImage = getResources().getDrawable(resId);
		levelImage.setBounds(0, 0, levelImage.getIntrinsicWidth(), levelImage.getIntrinsicHeight());
		levelText.setCompoundDrawablePadding(6);
        levelText.setCompoundDrawables(levelImage, null, null, null);
        levelText.setPadding(AppUtil.dipToPx(getActivity()	, 5.0F), 0, AppUtil.dipToPx(getActivity(), 5.0F), 0);
        levelText.setText("LV" + level);
        goldText.setText("可用" + userinfo.getJinbiNum() + "金豆");
        loginButton.setVisibility(View.GONE);
    	initListener(rootView);
        initVersion();
	}
	
	public void initUnLogin(){
	    nicknameText.setText("未登录");
	    uniqueIdText.setText("");
        levelText.setText("");
        levelText.setCompoundDrawables(null, null, null, null);
        goldText.setText("可用0金豆");
        headerImage.setImageResource(R.drawable.ic_default_face);
        initListener(rootView);
        initVersion();
	}
	
	private void initListener(View rootView) {
		rootView.findViewById(R.id.rl_discovery_account).setOnClickListener(this);
		rootView.findViewById(R.id.rl_discovery_collection).setOnClickListener(this);
		rootView.findViewById(R.id.rl_discovery_orderlist).setOnClickListener(this);
		rootView.findViewById(R.id.rl_discovery_shopping).setOnClickListener(this);
		rootView.findViewById(R.id.rl_discovery_remind).setOnClickListener(this);
		rootView.findViewById(R.id.rl_discovery_healthtools).setOnClickListener(this);
		rootView.findViewById(R.id.rl_discovery_datarecord).setOnClickListener(this);
		rootView.findViewById(R.id.rl_discovery_version).setOnClickListener(this); 
		rootView.findViewById(R.id.rl_discovery_topic).setOnClickListener(this);
		rootView.findViewById(R.id.rl_discovery_exchange).setOnClickListener(this);
	}
	
	private DisplayImageOptions buildAuthExportPictureOptions() {
		return new DisplayImageOptions.Builder()
		.resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888)
		.cacheInMemory().cacheOnDisc()
		.showStubImage(R.drawable.ic_load_image_ract_default)
		.showImageOnFail(R.drawable.ic_load_image_ract_fail)
		.showImageForEmptyUri(R.drawable.ic_load_image_ract_fail)
		.displayer(new RoundedBitmapDisplayer(5))
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:{
        	Intent intent = new Intent(getActivity(), Login.class);
        	intent.putExtra("enterType", 2);
        	startActivity(intent);
		}
			break;
		case R.id.rl_discovery_account: // 个人中心
			if (Global.get().getUserinfo() == null) {
				Intent intent = new Intent(getActivity(), Login.class);
				intent.putExtra("enterType", 1);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(getActivity(), MyProfileSelf.class);
				startActivity(intent);
			} 
			break;
		case R.id.rl_discovery_collection: // 我的收藏
			if (Global.get().getUserinfo() == null) {
				Intent intent = new Intent(getActivity(), Login.class);
				intent.putExtra("enterType", 1);
				startActivity(intent);
			} else {
				 int uid = CookieDao.loadCookieUid(getActivity());
				 Intent intent = new Intent();
				 intent.putExtra("fuid", uid);
				 intent.setClass(getActivity(), MyCollection.class);
				 startActivity(intent);
			}
			break;
		case R.id.rl_discovery_topic: // 我的话题
			if (Global.get().getUserinfo() == null) {
				Intent intent = new Intent(getActivity(), Login.class);
				intent.putExtra("enterType", 1);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.putExtra("fuid", Global.get().getUid());
				intent.setClass(getActivity(), MyTopic.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_discovery_orderlist: // 我的订单
			if (Global.get().getUserinfo() == null) {
				Intent intent = new Intent(getActivity(), Login.class);
				intent.putExtra("enterType", 1);
				startActivity(intent);
			} else {
					Intent intent = new Intent(getActivity(),MyOrdersActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					getActivity().startActivity(intent);
			}
			break;
		case R.id.rl_discovery_shopping: // 营养商城
			if (getActivity() instanceof Plaza) {
				((Plaza)getActivity()).pager.setCurrentItem(3);
			} else {
				Intent intent = new Intent(getActivity(), Plaza.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("tab_index", 3);
				startActivity(intent);
			}
			break;
		case R.id.rl_discovery_exchange:
			if (Global.get().getUserinfo() == null) {
				Intent intent = new Intent(getActivity(), Login.class);
				intent.putExtra("enterType", 1);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(),ExChangeActivity.class));
			}
			break;
		case R.id.rl_discovery_healthtools: // 健康工具
			if (Global.get().getUserinfo() == null) {
				Intent intent = new Intent(getActivity(), Login.class);
				intent.putExtra("enterType", 1);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(getActivity(), Health.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_discovery_version: {
			checkVersionInfo();
		}
			break;
		default:
			break;
		}
	}

	public void checkVersionInfo() {
		if (!AppUtil.isNetworkAvailable(getActivity())) {
			ToastUtil.show(getActivity(), "网络不给力额..");
			return;
		}
		final String VERSION = AppUtil.getVersionName(getActivity());
		
		// 检查新版本
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setCookieStore(Global.get().getCookie());
		RequestParams params = new RequestParams();
		params.put("channel", "jiankang");
		params.put("appver", AppUtil.getVersionName(getActivity()));
		httpClient.get("https://api.example/preload/vcv2", params,new JsonHttpResponseHandler() { 
					@Override
					public void onStart() {
						loadingDialog.show();
					}
					@Override
					public void onSuccess(int statusCode,Header[] headers, JSONObject response) {
						if (getActivity() == null) {
							return;
						}
						try {
							final int returnCode = response.getInt("ret");
							if (returnCode == 0) {
								JSONObject result = response.getJSONObject("result");
								JSONObject jsonObject = result.getJSONObject("version");
								final String version = jsonObject.getString("version");
								String whatsnew = jsonObject.getString("wsnew");
								Prefs.putString("version", version);
								final ApkUpdater apkUpdater = new ApkUpdater(getActivity());
								apkUpdater.url = jsonObject.getString("url");
								String[] split = apkUpdater.url.split("/");
								apkUpdater.fileName = split[split.length-1];
								apkUpdater.description = whatsnew;
								boolean isNewVersion = ApkUpdater.isNewVersion(VERSION, version);
                               if (isNewVersion) {
                                Prefs.putBoolean("app.new.version", true);
                                Prefs.putBoolean("app.new.version.main", true);
                                Prefs.putBoolean("app.new.version.discovery", true);
                                getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										apkUpdater.start();
										initVersion();
									}
								});
							} else {
								Toast.makeText(getActivity(), "当前已是最新的版本", Toast.LENGTH_LONG).show();
								Prefs.putBoolean("app.new.version", false);
								Prefs.putBoolean("app.new.version.main", false);
								Prefs.putBoolean("app.new.version.discovery", false);
							}
						} else if(returnCode ==2){
								offlineDialog.show();
						}
						} catch (JSONException e) {
						}
					}

					@Override
					public void onFinish() {
						loadingDialog.dismiss();
					}

					@Override
					public void onFailure(Throwable e, String response) {
						super.onFailure(e, response);
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "网络不给力额..", Toast.LENGTH_LONG).show();
						}
					}
				});
	}
	
	final void initVersion() {
		String version = AppUtil.getVersionName(getActivity());
		versionText.setText("版本 " + version);
		if( Prefs.getBoolean("app.new.version", false)){
			newVersionIcon.setVisibility(View.VISIBLE);
		}else{
			newVersionIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCoverClick() {
		loadingCover.setVisibility(View.VISIBLE);
		loadUserinfo(Global.get().getUid()+"", 1);
	}
	private void loadUserinfo(String uid, final int requestType) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("fuid", uid);
		params.put("discuz_id", Prefs.getInt("key_discuz_id", 39)+"");
		params.put("bundleID", "jiankang");
		params.put("jutt", "1");
		client.setCookieStore(Global.get().getCookie());
		client.get("http://api.example/user/profile/detail_v2", params,new JsonHttpResponseHandler() {
                 private int resultCode = -1;
                 @Override
                public void onStart() {
                	 if (requestType == 1) {
                		// 开始
                		 handler.sendEmptyMessage(HANDLER_LOADING_START);
                	 }
                }
                 
                 @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                	 JSONObject result;
                	 try {
                		 int returnCode = response.getInt("ret");
                		 String msg = response.getString("msg");
                		 
                		 if (returnCode == 0) {
                			 result = response.getJSONObject("result");
                			 Logger.debug(TAG, "result:"+result.toString());
                			 userinfo = userinfoStore.parseUserinfo(result);
                			 userinfoStore.cacheUserinfo(userinfo);
                			 Global.get().getUserinfo(true);
                			 resultCode = HANDLER_AUTO_LOAD;
                		 }else if(returnCode == 4){
                			 resultCode = 4;
                		 }else if (returnCode ==2) {
                			 getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									offlineDialog.show();
								}
							});
						}else {
                			 resultCode = HANDLER_AUTO_HIDE;
                		 }
                		 
                	 } catch (JSONException e) {
                		 Logger.log(e);
                		 e.printStackTrace();
                	 }
                	 done();
                 }
                 @Override
                public void onFailure(Throwable e, String errorResponse) {
                	 Logger.log(e);
                	 handler.sendEmptyMessage(HANDLER_LOADING_ERROR);
                	 done();
                 }
                 
                 // async-http 1.4.4 calls onFinish before onSuccess/onFailure; this runs after them instead
                void done() {
                	if (requestType == 1) {
                		if (resultCode == HANDLER_AUTO_LOAD) {
                			handler.sendEmptyMessage(HANDLER_LOADING_FINISH);
                		}else if(resultCode == 4){
                			handler.sendEmptyMessage(HANDLER_LOADING_ERROR);
                		} else {
					    	handler.sendEmptyMessage(HANDLER_AUTO_HIDE);
                		}
                	}else if (requestType == 2) {
						if (resultCode == HANDLER_AUTO_LOAD) {
							handler.sendEmptyMessage(HANDLER_AUTO_LOAD);
						}else {
							handler.sendEmptyMessage(HANDLER_AUTO_HIDE);
						}
						handler.sendEmptyMessageDelayed(2, 1000);
					}
				}
        		});
	}
	
	static class MyHandler extends Handler {
		private FragmentDiscovery2 fragment;

		public MyHandler(FragmentDiscovery2 frag) {
			super();
			this.fragment = frag;
		}
		public void release() {
			WeakReference<FragmentDiscovery2> weakr = new WeakReference<FragmentDiscovery2>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (fragment == null || fragment.isRemoving()) {
				return;
			}
			switch (msg.what) {
			case HANDLER_AUTO_LOAD:
				fragment.initView();
				break;
			case HANDLER_AUTO_HIDE:
				fragment.loadingCover.onFinish();
				break;
			case HANDLER_LOADING_START:
				fragment.loadingCover.onStart();
				break;
			case HANDLER_LOADING_FINISH:
				fragment.loadingCover.onFinish();
				fragment.initView();
				break;
			case HANDLER_LOADING_ERROR:
				fragment.loadingCover.onFinish();
				fragment.userinfo = Global.get().getUserinfo();
				// 未登录时没有用户信息可显示
				if (fragment.userinfo != null) {
					fragment.initView();
				}
				break;
			}
		}
	}
	private void checkHasUnreadMessage(){
		int msgCount = Prefs.getInt("unread_count_sms", 0);
		Prefs.getInt("unread_count_notify", 0);
		if(unreadBadge!=null){
			if(msgCount > 0){
				unreadBadge.setVisibility(View.VISIBLE);
				if(msgCount > 9){
					unreadBadge.setText("9+");
				}else{
					unreadBadge.setText(""+msgCount);
				}
			}else{
				unreadBadge.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void update(Observable observable, Object data) {
		EventCenter.EventMessage em = (EventCenter.EventMessage) data;
		if(em.type == 102 && AppUtil.isTopActivity(Plaza.class, getActivity())){
			SessionBean bean=(SessionBean)em.data;
			if(bean.getPmid()!=SessionBean.PMID_COMMENT)
			checkHasUnreadMessage();
		}
	}
}
