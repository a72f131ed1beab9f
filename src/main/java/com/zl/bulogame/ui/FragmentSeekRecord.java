package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SeekRecordDao;
import com.zl.bulogame.po.SeekRecordInfo;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSeekRecord extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener,
		FooterView.OnFooterViewClickListener {
	public static final String TAG = MySeekRecord.class.getSimpleName();
	private PullToRefreshListView listView;
	private LayoutInflater inflater;
	private PullAdapter listAdapter;
	private OfflineView offlineView;
	LinkedList items;
	private LinkedList pendingItems;
	private DisplayImageOptions imageOptions;
	private AsyncHttpClient httpClient;
	private HttpHandler responseHandler;
	MyHandler uiHandler;
	SeekRecordDao seekRecordDao;
	private int loadState = -1 /* 1: initial load, 2: pull-to-refresh, 3: load more from footer */;
	private FooterView footerView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_seek_record, null);
		init(rootView);
		loadDataFromDb();
		return rootView;
	}

	
	private void init(View rootView) {
		inflater = getActivity().getLayoutInflater();
		items = new LinkedList<SeekRecordInfo>();
		pendingItems = new LinkedList<SeekRecordInfo>();
		imageOptions = buildImageOptions();
		httpClient = SingtonAsyncHttpClient.getInstance();
		responseHandler = new HttpHandler(this);
		uiHandler = new MyHandler(this);
		seekRecordDao = new SeekRecordDao(getActivity());
		initView(rootView);
	}

	private DisplayImageOptions buildImageOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory().cacheOnDisc()
				.showStubImage(R.drawable.ic_load_image_square_default)
				.showImageOnFail(R.drawable.ic_load_image_square_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		return options;
	}

	private void initView(View rootView) {
		//listview
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.lv_seek_record);
		listAdapter = new PullAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		
		//footview
		footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);
		footerView.startLoading();
		listView.getRefreshableView().addFooterView(footerView);
		listView.setOnScrollListener(footerView);
		
		//errorview
		offlineView = (OfflineView)inflater.inflate(R.layout.alert_offline_dialog, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		uiHandler.onRelease();
		responseHandler.onRelease();
		loadState = -1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_community:
			startActivity(new Intent(getActivity(), Dietitian2.class));
			break;
		case R.id.btn_dietitian:
			startActivity(new Intent(getActivity(), Dietitian.class));
			break;
		default:
			break;
		}
	}

	public void loadDataFromServer() {
		if (!AppUtil.isNetworkAvailable(getActivity())) {
			switch (loadState) {
			case 1:
				Toast.makeText(getActivity(), "网络不给力额..", Toast.LENGTH_SHORT)
						.show();
				break;

			case 2:
				listView.getLoadingLayoutProxy(true, false).setRefreshingLabel("刷新失败");
				listView.onRefreshComplete();
				break;
			case 3:
				footerView.stopLoading("无法检测到可用网络");
				Toast.makeText(getActivity(), "网络不给力额..", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			loadState = -1;
		} else {
			String url = "https://api.example/user/trace/topic_in_zj";
			switch (loadState) {
			case 1:
				url = "https://api.example/user/trace/topic_in_zj" + "?fuid="
						+ Global.get().getUid();
				break;
			case 2:
				url = "https://api.example/user/trace/topic_in_zj" + "?fuid="
						+ Global.get().getUid();
				break;
			case 3:
				// fetch load lastid;
				int loadmoreLastId = 0;
				if(items.size()>0){
					loadmoreLastId = ((SeekRecordInfo)items.get(items.size()-1)).getLastId();
				}
				url = ("https://api.example/user/trace/topic_in_zj" + "?fuid="
						+ Global.get().getUid() + "&lastid="
						+ loadmoreLastId
						+ "&flag=" + 1);
				break;
			}
			Logger.log(TAG, "url:"+url);
			httpClient.setCookieStore(Global.get().getCookie());
			responseHandler.resultCode = -1;
			httpClient.get(url, responseHandler);
		}
	}

	public void parseResquestResult(JSONArray jsonArray) throws JSONException {
		if (jsonArray != null) {
			pendingItems.clear();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				SeekRecordInfo seekRecordInfo = new SeekRecordInfo();
				seekRecordInfo.setContent(jObject.getString("content"));
				seekRecordInfo.setTitle(jObject.getString("title"));
				seekRecordInfo.setLevel(jObject.getInt("level"));
				seekRecordInfo.setHeight(jObject.getInt("height"));
				seekRecordInfo.setPicture(jObject.getString("pictrue"));
				seekRecordInfo.setDiscuzId(jObject.getInt("discuz_id"));
				seekRecordInfo.setLastId(jObject.getInt("lastid"));
				seekRecordInfo.setWidth(jObject.getInt("width"));
				seekRecordInfo.setDataLine(jObject.getString("dateline"));
				seekRecordInfo.setReplyNum(jObject.getInt("reply_num"));
				seekRecordInfo.setTopicId(jObject.getInt("topic_id"));
				seekRecordInfo.setFace(jObject.getString("face"));
				seekRecordInfo.setNickName(jObject.getString("nickname"));
				seekRecordInfo.setCurrentId(Global.get().getUid());
				pendingItems.add(seekRecordInfo);
			}
		}
	}

	private void saveToDb() {
		final LinkedList snapshot = new LinkedList(items);
		ThreadPool.getInstance().execute(new Runnable() {
			public void run() {
				seekRecordDao.insert(snapshot);
			}
		});
	}

	private void loadDataFromDb() {
		ThreadPool.getInstance().execute(new Runnable() {
			public void run() {
				LinkedList seekRecords = seekRecordDao.getList();
				Message message = uiHandler.obtainMessage(0);
				message.obj = seekRecords;
				uiHandler.sendMessage(message);
			}
		});
	}

	@Override
	public void onFooterViewClick() {
		if (loadState == -1) {
			footerView.startLoading();
			loadState = 3;
			loadDataFromServer();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		if (loadState == -1) {
			loadState = 2;
			loadDataFromServer();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if(view!=footerView){
			Intent intent = new Intent(getActivity(),
					InvitationDetail.class);
			SeekRecordInfo seekRecordInfo = (SeekRecordInfo) items.get((int)id);
			intent.putExtra("discuz_id",
					seekRecordInfo.getDiscuzId());
			intent.putExtra("tie_id", seekRecordInfo.getTopicId());
			startActivity(intent);
		}
	}
	
	private static class HttpHandler extends JsonHttpResponseHandler {
		private FragmentSeekRecord fragment;
		private String resultMessage;
		private int resultCode = -1;
		public HttpHandler(FragmentSeekRecord fragment) {
			this.fragment = fragment;
		}

		public void onRelease() {
			fragment = null;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			Logger.log(TAG, "response:" + response);
			if (fragment == null) {
				return;
			}
			try {
				resultCode = response.getInt("ret");
				resultMessage = response.getString("msg");
				fragment.parseResquestResult(
						response.getJSONArray("result"));
				done();
			} catch (JSONException e) {
				e.printStackTrace();
				onFailure(e, "解析数据错误");
			}
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			super.onFailure(e, errorResponse);
			if (fragment != null) {
				switch (fragment.loadState) {
				case 2:
					fragment.listView.getLoadingLayoutProxy(true, false)
							.setRefreshingLabel("刷新失败");
					break;
				case 3:
					fragment.footerView.stopLoading("加载失败，滑动重试");
					break;
				}
			}
			done();
		}

		// Runs at the end of onSuccess and onFailure: loopj 1.4.4 calls onFinish before the
		// parsed JSON arrives.
		void done() {
			if (fragment != null) {
				switch (fragment.loadState) {
				case 1:
					switch (resultCode) {
					case 0:
						fragment.uiHandler.sendEmptyMessage(1);
						break;
					case 2:
						fragment.offlineView.show();
						break;
					case 4:
						fragment.uiHandler.sendEmptyMessage(2);
						break;
					}
					break;
				case 2:
					fragment.listView.onRefreshComplete();
					switch (resultCode) {
					case 0:
						fragment.uiHandler.sendEmptyMessage(3);
						break;
					case 2:
						fragment.offlineView.show();
						break;
					case 4:
						fragment.uiHandler.sendEmptyMessage(4);
						break;
					}
					break;
				case 3:
					switch (resultCode) {
					case 0:
						fragment.uiHandler.sendEmptyMessage(5);
						break;
					case 2:
						fragment.offlineView.show();
						break;
					case 4:
						fragment.uiHandler.sendEmptyMessage(6);
						break;
					}
					break;
				}
				fragment.loadState = -1;
			}
		}
	}

	class MyHandler extends Handler {
		private FragmentSeekRecord fragment;

		public MyHandler(FragmentSeekRecord fragment) {
			this.fragment = fragment;
		}

		public void onRelease() {
			fragment = null;
		}

		@Override
		public void handleMessage(Message msg) {
			if (fragment != null) {
				switch (msg.what) {
				case 0:
					LinkedList records = (LinkedList) msg.obj;
					if (records != null && records.size() > 0) {
						fragment.items.clear();
						fragment.items.addAll(records);
						fragment.listAdapter.notifyDataSetChanged();
						fragment.footerView.stopLoading("滑动查看更多");
						fragment.listView
								.setOnScrollListener(FragmentSeekRecord.this.footerView);
						if (System.currentTimeMillis()
								- Prefs.getLong(
										"myseekrecord_refresh_times", 0l)
								// 10分钟自动刷新一次
								> 10 * 60 * 1000 && fragment.loadState == -1) {
							fragment.listView.setRefreshing();
							fragment.onRefresh(fragment.listView); // PullToRefresh 2.1.1 does not call the listener on a manual refresh
						}
					} else {
						if (fragment.loadState == -1) {
							fragment.loadState = 1;
							loadDataFromServer();
						}
					}
					break;
				case 1:
					fragment.items.clear();
					fragment.items.addAll(pendingItems);
					fragment.listAdapter.notifyDataSetChanged();
					fragment.footerView.stopLoading("滑动查看更多");
					fragment.listView
							.setOnScrollListener(FragmentSeekRecord.this.footerView);
					saveToDb();
					Prefs.putLong("myseekrecord_refresh_times", System.currentTimeMillis());
					break;
				case 2:
					fragment.items.clear();
					fragment.listAdapter.notifyDataSetChanged();
					fragment.footerView.stopLoading("暂无咨询记录");
					fragment.listView.setOnScrollListener(null);
					saveToDb();
					break;
				case 3:
					fragment.items.clear();
					fragment.items.addAll(pendingItems);
					fragment.listAdapter.notifyDataSetChanged();
					fragment.footerView.stopLoading("滑动查看更多");
					fragment.listView
							.setOnScrollListener(FragmentSeekRecord.this.footerView);
					fragment.listView.getLoadingLayoutProxy(true,
							false).setRefreshingLabel("刷新成功");
					saveToDb();
					Prefs.putLong("myseekrecord_refresh_times", System.currentTimeMillis());
					break;
				case 4:
					fragment.items.clear();
					fragment.listAdapter.notifyDataSetChanged();
					fragment.listView.getLoadingLayoutProxy(true,
							false).setRefreshingLabel("刷新成功");
					fragment.footerView.stopLoading("暂无咨询记录");
					fragment.listView.setOnScrollListener(null);
					saveToDb();
					break;
				case 5:
					fragment.items.addAll(pendingItems);
					fragment.listAdapter.notifyDataSetChanged();
					fragment.footerView.stopLoading("滑动查看更多");
					fragment.listView
							.setOnScrollListener(FragmentSeekRecord.this.footerView);
					break;
				case 6:
					fragment.footerView.stopLoading("已显示全部内容");
					fragment.listView.setOnScrollListener(null);
					break;
				}
			}
		}
	}

	class PullAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.seek_record_item, null);
				holder = new ViewHolder();
				holder.portraitView = (ImageView) convertView
						.findViewById(R.id.iv_portrait);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.visitCountView = (TextView) convertView
						.findViewById(R.id.tv_visit_count);
				holder.nicknameView = (TextView) convertView
						.findViewById(R.id.tv_nickname);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SeekRecordInfo seekRecordInfo = (SeekRecordInfo) items
					.get(position);
			holder.portraitView.setTag(seekRecordInfo);
			holder.portraitView.setOnClickListener(FragmentSeekRecord.this);
			ImageLoader.getInstance().displayImage(seekRecordInfo.getFace(),
					holder.portraitView, imageOptions);
			holder.titleView.setText(seekRecordInfo.getTitle());
			holder.dateView.setText(AppUtil.formatRelativeTime(getActivity(),
					Long.parseLong(seekRecordInfo.getDataLine()), false));
			holder.visitCountView.setText(seekRecordInfo.getReplyNum() + "");
			holder.nicknameView.setText(seekRecordInfo.getNickName());
			return convertView;
		}

	}

	static class ViewHolder {
		ImageView portraitView;
		TextView dateView;
		TextView titleView;
		TextView nicknameView;
		TextView visitCountView;
	}
}
