/*
 * Shows the dynamics of followed users in a pull-to-refresh list, first filling it from the
 * FollowDao cache and then deciding whether to fetch from the server. Background work runs on
 * ThreadPool with a synchronous HTTP client; list updates go through runOnUiThread and view
 * changes through CallbackHandler message codes. loadFollowIdList fetches and stores the uid
 * sequence, then calls loadNewMessage, which loads the first 10 uids and replaces the list.
 * loadMoreMessage appends the page that follows the last item's uid. Mode 0 reports to the loading
 * cover, mode 1 to pull-to-refresh and mode 2 to the footer.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.FollowDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.adapter.FollowAdapter;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.lang.ref.SoftReference;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendZoneFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, FooterView.OnFooterViewClickListener,
		LoadingCover.OnCoverClickListener,
		PullToRefreshListView.OnLastItemVisibleListener,
		PullToRefreshListView.OnRefreshListener {

	/**
	 * url_follows takes a "uids" parameter and returns dynamics; url_follows_list returns the uid
	 * sequence that saveFollowSeqs stores.
	 */
	private final static String url_follows = "http://server.example/user/friend/get_follows_dynamic";
	private final static String url_follows_list = "http://server.example/user/friend/follows_dynamic_list";

	/**
	 * Synchronous client: each request and its callbacks run on the calling worker thread, so UI
	 * work is handed to the handler or runOnUiThread.
	 */
	private SyncHttpClient httpClient;

	private LoadingCover loadingCover;
	private PullToRefreshListView listView;
	private FooterView footerView;
	private ProgressBar footerProgress;
	private TextView footerText;

	FriendZone activity;
	
	private FollowAdapter adapter;
	
	/**
	 * The same list instance the adapter displays; refresListData adopts it on the first call and
	 * appends to it afterwards.
	 */
	List follows;
	
	FollowDao followStore;
	
	CallbackHandler handler;
	
	/**
	 * Volatile because the UI thread sets it and a worker thread clears it.
	 */
	private volatile boolean loadingMore;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.activity = (FriendZone) getActivity();
		this.followStore = new FollowDao(activity.getApplicationContext());
		this.handler = new CallbackHandler(this);
		this.httpClient = new SyncHttpClient() {
			
			public String onRequestFailed(Throwable error, String content) {
				return content;
			}
		};
		
		View view = inflater.inflate(R.layout.dynamic_list2, container, false);
		this.loadingCover = (LoadingCover) view.findViewById(R.id.layout_loading_cover);
		this.loadingCover.setVisibility(View.GONE);
		this.listView = ((PullToRefreshListView) view.findViewById(R.id.listView));
		this.listView.setOnLastItemVisibleListener(this);
		this.listView.setOnRefreshListener(this);
		this.listView.setOnItemClickListener(this);
		this.loadingCover.setOnCoverClickListener(this);

		this.footerView = (FooterView) inflater.inflate(R.layout.footer_view,
				null);
		this.footerView.setOnFooterViewListener(this);
		this.footerProgress = (ProgressBar) this.footerView
				.findViewById(R.id.iv_progress);
		this.footerText = ((TextView) this.footerView.findViewById(R.id.bt_load));
		// Added before refresListData sets the adapter, since older ListView versions reject
		// footers added after setAdapter.
		this.listView.addFooterView(this.footerView);
		this.listView.setOnScrollListener(this.footerView);
		this.footerText.setText("已显示全部内容");
		// Cached follows from the DAO; this local is also used below for the empty-cache check.
		List follows = this.followStore.loadFollows();
        refresListData(follows);
		// A stored time of 0 means no successful sequence fetch has been recorded, so a full load
		// runs.
		long nextLoadTime = Prefs.getLong("follow.refresh.time", 0L);
		if (nextLoadTime == 0L) {
			firstLoading();
			ThreadPool.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					FriendZoneFragment.this.loadFollowIdList(0);
				}
			});
			
		// the follow list is fetched again once it is older than 20 minutes
		} else if (System.currentTimeMillis() - nextLoadTime > 1200000L) {
			firstLoading();
			ThreadPool.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					FriendZoneFragment.this.loadFollowIdList(0);
				}
			});
			
		} else if ((follows.size() == 0)
				|| ((follows.size() == 1) && (((FollowBean) follows.get(0))
						.getTemp() == 1))) {
			// Up to 10 uids starting from position 0; an empty string means nothing is stored, so
			// the cover stays hidden.
			final String uids = this.followStore.loadUidSequence(0, 10);
			if (!TextUtils.isEmpty(uids)) {
				firstLoading();
				ThreadPool.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						FriendZoneFragment.this.loadNewMessage(0, uids);
					}
				});
			}
		}
		return view;
	}

	void firstLoading() {
		this.loadingCover.setVisibility(View.VISIBLE);
		this.loadingCover.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subtracts one from the list position, so position 1 maps to follows index 0.
		FollowBean bean = (FollowBean) this.follows.get(position - 1);

		Intent intent = new Intent();
		intent.setClass(this.activity, InvitationDetail.class);
		
		intent.putExtra("discuz_id", bean.getDiscuz_id());
		intent.putExtra("tie_id", bean.getTopic_id());
		
		this.activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCoverClick() {
		// A tap on the cover retries the full load in mode 0.
		firstLoading();
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				FriendZoneFragment.this.loadFollowIdList(0);
			}
		});
		
	}

	@Override
	public void onFooterViewClick() {
		int cc = this.follows.size();
		// Pages only when no pull-to-refresh is running, no page is in flight and the list is
		// non-empty; with 20 items the next page starts after the uid at index 19.
		if (!this.listView.isRefreshing() && !this.loadingMore && cc > 0) {
			final FollowBean last = (FollowBean) this.follows.get(cc - 1);
			// Set before submitting, so a second click made before the worker starts is ignored.
			this.loadingMore = true;
			ThreadPool.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					try {
						String uids = FriendZoneFragment.this.followStore
								.loadUidSequence(last.getUid(),
										10);
						if (!TextUtils.isEmpty(uids)) {
							FriendZoneFragment.this.loadMoreMessage(2, uids,
									false);
						} else {
							
							// 1007 disables footer clicks and shows that everything is loaded.
							FriendZoneFragment.this.handler
									.sendEmptyMessage(1007);
						}
					} finally {
						// Because the client is synchronous, this runs only after the request's
						// callbacks, and it still runs if loading throws.
						FriendZoneFragment.this.loadingMore = false;
					}
				}
			});
		}
	}

	@Override
	public void onRefresh() {
		// Footer progress becomes visible on 1004 and is hidden again by 1005 to 1008, so a
		// refresh never overlaps a running page load.
		if (this.footerProgress.getVisibility() == View.GONE) {
			ThreadPool.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					FriendZoneFragment.this.loadFollowIdList(1);
				}
			});
		}
	}

	@Override
	public void onLastItemVisible() {
		// Runs the DAO lookup on the UI thread and enables footer clicks only if another page of
		// uids exists.
		int cc = this.follows.size();
		if (cc > 0) {
			FollowBean last = (FollowBean) this.follows.get(cc - 1);
			String uids = this.followStore.loadUidSequence(last.getUid(),
					10);
			if (!TextUtils.isEmpty(uids)) {
				this.footerText.setText("滑动查看更多");
				this.footerView.setOnFooterViewListener(this);
			} else {
				this.footerText.setText("已显示全部内容");
				this.footerView.setOnFooterViewListener(null);
			}
		}
	}

	/**
	 * Applies the results of the background requests to the views on the main thread.
	 */
	static class CallbackHandler extends Handler {
		/**
		 * SoftReference keeps the handler from holding the fragment strongly.
		 */
		private SoftReference<FriendZoneFragment> fragmentRef;

		public CallbackHandler(FriendZoneFragment fragment) {
			this.fragmentRef = new SoftReference(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			FriendZoneFragment fragment = this.fragmentRef
					.get();
			// Codes: 200 offline view; 1000/1001 cover failure or finish; 1002/1003 refresh
			// success or failure; 1004 footer loading; 1005/1006 footer idle or error text; 1007
			// no more pages; 1008 more pages available.
			switch (msg.what) {

			case 200:
				if (fragment.activity != null) {
					fragment.activity.offlineView.show();
				}
				break;
			case 1002:
				fragment.listView.onRefreshSuccess();
				fragment.listView.onRefreshComplete();
				break;
			case 1003:
				fragment.listView.onRefreshFail();
				fragment.listView.onRefreshComplete();
				if (msg.obj != null) {
					ToastUtil.show(fragment.activity, msg.obj.toString(), new int[0]);
				}
				break;
			case 1004:
				fragment.footerText.setText("卖命加载中...");
				fragment.footerProgress.setVisibility(View.VISIBLE);
				break;
			case 1005:
				fragment.footerText.setText("滑动查看更多");
				fragment.footerProgress.setVisibility(View.GONE);
				break;
			case 1006:
				if (msg.obj == null) {
					fragment.footerText.setText("滑动查看更多");
				} else {
					fragment.footerText.setText(msg.obj.toString());
				}
				fragment.footerProgress.setVisibility(View.GONE);
				break;
			case 1007:
				fragment.footerView.setOnFooterViewListener(null);
				fragment.footerProgress.setVisibility(View.GONE);
				fragment.footerText.setText("已显示全部内容");
				break;
			case 1008:
				fragment.footerView.setOnFooterViewListener(fragment);
				fragment.footerProgress.setVisibility(View.GONE);
				fragment.footerText.setText("滑动查看更多");
				break;
			case 1001:
				fragment.loadingCover.onFinish();
				break;
			case 1000:
				// arg1 4 comes from a server ret of 4 and shows the empty state; any other value,
				// including 0 from sendEmptyMessage, shows failure.
				if (msg.arg1 == 4) {
					fragment.loadingCover.onDataEmpty();
				} else {
					fragment.loadingCover.onFailed();
				}
				break;
			}
		}
	}

	@Override
	public void onResume()
  {
    super.onResume();
    
  }

  /**
   * Must run on the UI thread because it changes the adapter's backing list. The first call adopts
   * the given list and creates the adapter over it; later calls append and notify.
   */
  final void refresListData(List list)
  {
	if (this.follows == null) {
		this.follows = list;
	} else {
		this.follows.addAll(list);
	}
    
    if (this.adapter == null)
    {
      this.adapter = new FollowAdapter(this.activity,this.follows, true);
      this.listView.setAdapter(this.adapter);
    }
    else
    {
      this.adapter.notifyDataSetChanged();
    }
  }

  final void loadMoreMessage(int mode, final String uids, final boolean saveBeans)
  {
    if (!AppUtil.isNetworkAvailable((Context) getActivity()))
    {
      this.handler.obtainMessage(1006, "网络不给力额..").sendToTarget();
    }
    else
    {
      this.handler.sendEmptyMessage(1004);
      RequestParams params = new RequestParams();
      params.put("uids", uids);
      this.httpClient.setCookieStore(Global.get().getCookie());
      this.httpClient.get(url_follows, params, new SyncJsonHandler()
      {
        // -1 means no footer message (ret 2, which shows the offline view instead); 0 success; 1
        // network or JSON error; 4 any other ret.
        int status = -1;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject cc)
        {
          try
          {
            int i = cc.getInt("ret");
            if(i == 0){
            	
            	JSONArray array =  cc.getJSONArray("result");
            	List follows = followStore.parseFollows(array);
            	final List listData = follows;
                // The list is appended on the UI thread while the DAO merge continues on this
                // worker.
                activity.runOnUiThread(new Runnable() {
              	  @Override
              	  public void run() {
              		refresListData(listData);
              	  }
                });
            	// Only when the caller asks, the parsed page is merged into the store; the footer
            	// path passes false.
            	if (saveBeans ) {
            		FollowBean[] items = (FollowBean[])follows.toArray(new FollowBean[follows.size()]);
                    followStore.mergeFollows(items);
                }
            	this.status=0;
            }
            else if (i == 2)
            {
              FriendZoneFragment.this.handler.sendEmptyMessage(200);
            }
            else
            {
              this.status = 4;
            }
           
          }
          catch (JSONException e)
          {
            this.status = 1;
          }
          done();
        }

        @Override
        public void onFailure(Throwable error)
        {
          this.status = 1;
          done();
        }

        // async-http 1.4.4 calls onFinish before onSuccess; this runs after it instead
        void done()
        {
          if (this.status == 0)
          {
            FriendZoneFragment.this.handler.sendEmptyMessage(1005);
          }
          else if (this.status > 0)
          {
            FriendZoneFragment.this.handler.sendEmptyMessage(1006);
          }
        }
      });
    }
  }

  /**
   * Replaces the list with one page of dynamics and reports the result to the UI that matches
   * mode. retCode stays -1 on network failure and is reset to -1 on a JSON error, so done reports
   * failure in both cases.
   */
  final void loadNewMessage(int mode, String uids)
  {
    if (!AppUtil.isNetworkAvailable((Context) getActivity()))
    {
      if (mode == 1)
        this.handler.obtainMessage(1003, "网络不给力额..").sendToTarget();
      else if (mode == 0)
        this.handler.obtainMessage(1000, "网络不给力额..").sendToTarget();
      else if (mode == 2)
        this.handler.obtainMessage(1006, "网络不给力额..").sendToTarget();
    }
    else
    {
    	final int mode_pass = mode;
      RequestParams params = new RequestParams();
      params.put("uids", uids);
      this.httpClient.setCookieStore(Global.get().getCookie());
      this.httpClient.get(url_follows, params, new SyncJsonHandler()
      {
        int retCode = -1;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject cc)
        {
          try
          {
            int i = cc.getInt("ret");
            this.retCode = i;
            if(i == 0){
            	JSONArray array =  cc.getJSONArray("result");
            	List follows = followStore.parseFollows(array);
            	final List listData = follows;
            	
                activity.runOnUiThread(new Runnable() {
              	  @Override
              	  public void run() {
              		// Clearing the existing list makes refresListData's addAll replace its
              		// contents, keeping the adapter's list instance.
              		if(FriendZoneFragment.this.follows !=null && FriendZoneFragment.this.follows.size() >0){
              			FriendZoneFragment.this.follows.clear();
              		}
              		   
              		refresListData(listData);
              	  }
                });
            	// Only non-empty pages are written, so an empty response leaves the cache as it
            	// was.
            	if (follows.size() > 0) {
                  FriendZoneFragment.this.followStore.saveFollows(follows);
                }
            }
            else if (i == 2)
            {
              FriendZoneFragment.this.handler.sendEmptyMessage(200);
            }
          }
          catch (JSONException e)
          {
            this.retCode = -1;
		}
          done();
        }

        @Override
        public void onFailure(Throwable error)
        {
          done();
        }

        // async-http 1.4.4 calls onFinish before onSuccess/onFailure; this runs after them instead
        void done()
        {
          if (mode_pass == 1)
          {
        	  FriendZoneFragment.this.handler.sendEmptyMessage(this.retCode == 0 ? 1002 : 1003);
          }
          else if (mode_pass == 0)
          {
            // In mode 0 a nonzero retCode travels in arg1, so a ret of 4 shows the cover's empty
            // state while -1 or 2 shows failure.
            if (this.retCode != 0)
            	FriendZoneFragment.this.handler.obtainMessage(1000, this.retCode, 0).sendToTarget();
            else
            	FriendZoneFragment.this.handler.sendEmptyMessage(1001);
          }
          else if (mode_pass == 2)
          {
            FriendZoneFragment.this.handler.sendEmptyMessage(this.retCode == 0 ? 1005 : 1006);
          }
        }
      });
    }
  }

  /**
   * Fetches the full uid sequence, stores it, then loads the first 10 uids through loadNewMessage
   * in the same mode on the same worker. Offline mode 0 reports to the cover and mode 1 to the
   * refresh header.
   */
  final void loadFollowIdList(int mode)
  {
    if (!AppUtil.isNetworkAvailable((Context) getActivity()))
    {
      if (mode == 0)
        this.handler.obtainMessage(1000, "网络不给力额..").sendToTarget();
      else if (mode == 1)
        this.handler.obtainMessage(1003, "网络不给力额..").sendToTarget();
    }
    else
    {
      CookieStore lc = Global.get().getCookie();
      this.httpClient.setCookieStore(lc);
      final int mode_pass = mode;
      this.httpClient.get(url_follows_list, new SyncJsonHandler()
      {
        int retCode = -1;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject result)
        {
          try
          {
        	this.retCode = result.getInt("ret");
            if(this.retCode == 0)
            {
              // Written once ret is 0; onCreateView compares this time against its 20-minute
              // window.
              Prefs.putLong("follow.refresh.time", System.currentTimeMillis());
              JSONArray array =  result.getJSONArray("result");
              FriendZoneFragment.this.followStore.saveFollowSeqs(array);
              String newUids = FriendZoneFragment.this.followStore.loadUidSequence(0, 10);
              FriendZoneFragment.this.loadNewMessage(mode_pass, newUids);
            }
            else if(this.retCode == 2){
            	FriendZoneFragment.this.handler.sendEmptyMessage(200);
            }
            else
            {
              // Any ret other than 0 or 2 takes the failure path, where a ret of 4 maps to the
              // cover's empty state.
              onFailure(null, "");
            }
          }
          catch (JSONException jexp) {
		    onFailure(jexp, "");
		 }
        }

        @Override
        public void onFailure(Throwable error, JSONObject errorResponse)
        {
          onFailure(error, "");
        }

        @Override
        public void onFailure(Throwable error, String content)
        {
          if (mode_pass == 1)
          {
        	  FriendZoneFragment.this.handler.sendEmptyMessage(1003);
          }
          else if (mode_pass == 0)
          {
            // sendEmptyMessage leaves arg1 at 0, so the cover shows failure instead of the empty
            // state.
            if (this.retCode == 4)
            	FriendZoneFragment.this.handler.obtainMessage(1000, this.retCode, 0).sendToTarget();
            else
            	FriendZoneFragment.this.handler.sendEmptyMessage(1000);
          }
          else if (mode_pass == 2)
          {
            FriendZoneFragment.this.handler.obtainMessage(1006, "未知错误").sendToTarget();
          }
        }
      });
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Drops the adapter and empties the shared list, then recycles the list view's children.
    this.adapter = null;
    
    if (this.follows != null) {
    	this.follows.clear();
    	this.follows = null;
    }
  
    if (this.listView != null) {
    	ViewUtil.recycleView(this.listView);
    }
    System.gc();
  }
}
