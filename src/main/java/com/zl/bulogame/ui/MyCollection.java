/*
 * Shows the signed-in user's favorites in a pull-to-refresh list, backed by a local FinalDb cache
 * of CollectionModel rows filtered by currentUID. onCreate fills items from the cache, then asks
 * the server for the first page only when no refresh time is saved, the last refresh is over a day
 * old, or the cache is empty. Server pages go through CollectionJsonAdapter into
 * CollectionListRequest.onComplete, which updates items and the cache. Each row is a horizontal
 * scroll view that swipes left to show a delete area. lastTouchedView, shared by all rows, lets
 * the next touch collapse the last swiped row.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.support.v7.view.ActionMode;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.ListRequest;
import com.zl.bulogame.dao.PagedListRequest;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.CollectionModel;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏
 */
public class MyCollection extends BaseActionBarActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        FooterView.OnFooterViewClickListener, LoadingCover.OnCoverClickListener,
		PullToRefreshListView.OnLastItemVisibleListener, PullToRefreshListView.OnRefreshListener{

    static final String logTag = MyCollection.class.getSimpleName();
	private PullToRefreshListView listView;
	private PullAdapter adapter;
	/**
	 * Shared backing list for PullAdapter, onItemClick and the paging handlers, holding
	 * CollectionModel values. onDestroy sets it to null, and onComplete checks for that.
	 */
	List items;
	private Dialog loadingDialog;
	private LayoutInflater inflater;
	private CollectionListRequest listRequest;
	private FooterView footerView;
	private ProgressBar footerProgress;
	private TextView footerText;
	private LoadingCover loadingCover;
	private SparseIntArray positions;
	FinalDb db;
	private int screenWidth;
	private ActionMode.Callback supportCallback = new ActionMode.Callback() {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
		public void onDestroyActionMode(ActionMode mode) { }
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);

        // 获得屏幕的分辨率,用来设置listItem的宽度(除去右侧删除按钮的宽度)
        screenWidth = AppUtil.getScreenWidth(getApplicationContext());
	    // This handle is used on the UI thread and also from the ThreadPool task that deletes a
	    // removed row.
	    db = FinalDb.create(this);
        adapter = new PullAdapter();
        inflater = getLayoutInflater();
        items = new ArrayList();
        positions = new SparseIntArray();

        actionBar.setTitle("我的收藏");

        listView = (PullToRefreshListView) findViewById(R.id.list);
        // The footer is added before setAdapter below, the order ListView needs on older Android
        // versions for footers to show.
        footerView = (FooterView) getLayoutInflater().inflate(R.layout.footer_view, null);
        footerView.setOnFooterViewListener(this);
        listView.setOnLastItemVisibleListener(this);
        listView.setOnRefreshListener(this);

        loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
        loadingCover.setOnCoverClickListener(this);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.iv_progress);
        footerText = (TextView) footerView.findViewById(R.id.bt_load);

        // Starts as the "all content shown" text; onLastItemVisible switches the footer into a
        // load-more button only when more pages exist.
        footerText.setText("已显示全部内容");

        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loadingDialog = new Dialog(this, R.style.theme_dialog);
        View loadingView = View.inflate(this, R.layout.loading_data_dialog,
                null);
        loadingDialog.setContentView(loadingView);
        loadingDialog.setCanceledOnTouchOutside(false);

        // The builder hands the list, cover, footer and JSON adapter to PagedListRequest, so
        // listRequest must be built before any firstGet, pullToRefresh or loadMore call.
        PagedListRequest.Builder builder = new PagedListRequest.Builder();
        builder.setListView(listView);
        builder.setLoadingCover(loadingCover);
        builder.setFooterView(footerView);
        builder.setJsonAdapter2(new CollectionJsonAdapter());
        listRequest = new CollectionListRequest(this, builder);

        // The cache is loaded before the staleness check because an empty items list forces a
        // server request.
        loadAndRefreshLocalData();

        // onComplete writes this key. The default 0 means no refresh has ever finished, which also
        // forces a request.
        long lastTime = Prefs.getLong("key.mycollection.last.refresh.time", 0L);
        long currentTime = System.currentTimeMillis();

        // 超过一天或本地无数据时重新请求
        if (lastTime == 0 || currentTime - lastTime > 86400000L || items.size() <= 0){
            // The cover stays visible until the request finishes. Tapping it calls onCoverClick,
            // which repeats the same request.
            loadingCover.setVisibility(View.VISIBLE);
            RequestParams params = new RequestParams();
            // flag 0 with lastid 0 asks for the first page. Example: 10 cached rows refreshed 25
            // hours ago gives 90000000 > 86400000, so a request is sent; refreshed 2 hours ago,
            // the cover is hidden and nothing is sent.
            params.put("flag", "0");
            params.put("lastid", "0");

            listRequest.firstGet("http://mh.appserver.example/user/favorite/my", params);
        } else {
            loadingCover.setVisibility(View.GONE);
        }

    }

	/**
	 * Appends, rather than replaces, the current user's cached rows to items, then sets the
	 * adapter again so the list redraws. It is called once from onCreate, right after items is
	 * created empty.
	 */
	void loadAndRefreshLocalData() {
		List list = db.findAllByWhere(CollectionModel.class, "currentUID=" +
                Global.get().getUid());
		if (list.size() > 0) {
			items.addAll(list);
			Logger.log(logTag, "list:" + list.size());
		}else {
            Logger.log(logTag, "list: is null " + list.size());
        }
		listView.setAdapter(adapter);
	};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return  super.onCreateOptionsMenu(menu);
    }

    /**
     * Posts the id as "ids" to the cancel endpoint, using the global cookie store for the login
     * session. The response's ret and msg are stored only in the handler's own fields, and a
     * failure is only logged. The caller's removal from the list and the cache therefore does not
     * depend on the server's answer.
     */
    final void removeCollection(int id) {
		AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
		RequestParams params = new RequestParams();
		params.put("ids", id + "");
		/** 设置cookie */
		client.setCookieStore(Global.get().getCookie());
		client.post("http://mh.appserver.example/user/favorite/cancel_topic", params,
				new JsonHttpResponseHandler() {
					int statusCode;
					String statusMessage;

					@Override
					public void onStart() {
						
					}

					@Override
					public void onSuccess(int index,
							Header[] headers, JSONObject response) {
						Logger.log(logTag, "取消收藏：" + response.toString());
						try {
                            statusCode = response.getInt("ret");

                            statusMessage = response
                                    .getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
					}

					@Override
					public void onFailure(Throwable error, String responseString) {
                        Logger.log(logTag, "取消收藏：onFailure");
                    }

					@Override
					public void onFinish() {
						Logger.log(logTag, "取消收藏：onFinish");
					}
				});
	}

    //--------------------PullToRefresh--------------------------------

    @Override
	public void onRefresh() {
		// Pulling down asks again for the first page (flag 0). The result reaches onComplete,
		// which replaces the list and the cache unless the request mode is 3.
		RequestParams params = new RequestParams();
		params.put("flag", "0");
		params.put("msgid", "0");
		listRequest.pullToRefresh("http://mh.appserver.example/user/favorite/my",
				params);
	}

	@Override
	public void onLastItemVisible() {
		// The footer becomes a load-more button only when the server reports more pages, items is
		// non-empty, and no load is running (shown by the footer spinner). Otherwise its listener
		// is removed, so taps do nothing.
		if (listRequest.isNotMore()) {
			footerText.setText("已显示全部内容");
			footerView.setOnFooterViewListener(null);
		} else {
			if (items.size() == 0 || footerProgress.getVisibility() == View.VISIBLE) {
				footerText.setText("已显示全部内容");
				footerView.setOnFooterViewListener(null);
			} else
				footerView.setOnFooterViewListener(this);
		}
	}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left: {
                finish();
            }
            break;
        }
    }

    @Override
    public void onFooterViewClick() {
		// Paging is keyed on the last item's lastId. Example: last item lastId 57 sends flag 1 and
		// lastid 57. A lastId of 0 or less sends nothing.
		if (items.size() == 0) {
			footerText.setText("已显示全部内容");
			footerView.setOnFooterViewListener(null);
			return;
		}
		CollectionModel lastModel = (CollectionModel) items.get(items.size() -1);
		int lastId = lastModel.getLastId();
		if (lastId > 0){
			RequestParams params = new RequestParams();
			params.put("flag", "1");
			params.put("lastid", lastId+"");
			listRequest.loadMore("http://mh.appserver.example/user/favorite/my", params);
		}
	}

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        // l comes from PullAdapter.getItemId, which returns the adapter index. It is used instead
        // of position i, which also counts any header rows of the list.
        CollectionModel model = (CollectionModel) items.get((int) l);
        Intent intent = new Intent(this,InvitationDetail.class);
        intent.putExtra("discuz_id",model.getDiscuzId());
        intent.putExtra("tie_id",model.getTopicId());
        startActivity(intent);
    }

    @Override
    public void onCoverClick(){
        // Retry from the loading cover repeats the first-page request made in onCreate.
        RequestParams params = new RequestParams();
        params.put("flag", "0");
        params.put("lastid", "0");
        listRequest.firstGet("http://mh.appserver.example/user/favorite/my", params);
    }

	/**
	 * Reads items directly, so any change to items must be followed by notifyDataSetChanged.
	 */
	class PullAdapter extends BaseAdapter {
		private PullAdapter() {
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;

			// Recycled rows keep their ViewHolder in the root view's tag, so the findViewById
			// lookups run only once per row view.
			if (view == null) {
				view = inflater.inflate(R.layout.my_collection_list_item2, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
                holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                holder.dateView = (TextView) view.findViewById(R.id.tv_date);

                holder.topLayout = (RelativeLayout) view.findViewById(R.id.layout_top_content);
                holder.rightLayout = (RelativeLayout) view.findViewById(R.id.rl_right);
                holder.scrollView = (HorizontalScrollView) view.findViewById(R.id.hsv_collection);
                view.setTag(holder);
            } else{
                holder = (ViewHolder) view.getTag();
            }

            final CollectionModel model = (CollectionModel) items.get(i);

            // 设置ListItem的宽度
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.topLayout.getLayoutParams();
            // The top content is as wide as the screen, so the delete area sits off-screen to the
            // right until the row is swiped.
            layoutParams.width = screenWidth;

            // 如果HorizontalScrollView已经划开，设置为初始状态
            if (holder.scrollView.getScrollX() > 0) {
                holder.scrollView.smoothScrollTo(0, 0);
            }

            // HorizontalScrollView touch事件
            holder.scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_UP: {
                            final ViewHolder holder = (ViewHolder) v.getTag();
                            lastTouchedView = v;
                            int scrollX = holder.scrollView.getScrollX();
                            int actionW = holder.rightLayout.getWidth();
                            if (scrollX < actionW / 2) {
                                holder.scrollView.scrollTo(0, 0);
                            }else {
                                holder.scrollView.scrollTo(actionW, 0);
                            }
                        }
                        break;
                    }
                    return false;
                }
            });

			/**
			 * 收起上次划开的项,并截断已划开项的点击事件
			 */
			holder.topLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN: {
                        if (lastTouchedView != null) {
                            final ViewHolder holder = (ViewHolder) lastTouchedView.getTag();
                            if (holder.topLayout != v) {
                                // 上次划开的项
                                if (holder.scrollView.getScrollX() > 0) {
                                    holder.scrollView.scrollTo(0, 0);
                                    return false;
                                }
                            }else {
                                // 本次option的项,如果已划开,返回true,截断OnClick事件
                                if (holder.scrollView.getScrollX() > 0) {
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                    case MotionEvent.ACTION_UP:{
                        if (lastTouchedView != null) {
                            final ViewHolder holder = (ViewHolder) lastTouchedView.getTag();
                            if (holder.topLayout == v) {
                                // 本次option的项,如果已划开,返回true,截断OnClick事件
                                if (holder.scrollView.getScrollX() > 0) {
                                    return true;
                                }
                            }
                        }
                    }
					}
					return false;
				}
			});

            // 点击ListItem显示帖子详情
            holder.topLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyCollection.this, InvitationDetail.class);
                    intent.putExtra("discuz_id", model.getDiscuzId());
                    intent.putExtra("tie_id", model.getTopicId());
                    startActivity(intent);
                }
            });

            // 点击删除按钮,移除该Item
            holder.rightLayout.setTag(model);
            holder.rightLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CollectionModel model = (CollectionModel) v.getTag();
                    // The row disappears from the UI before the network call and the cache delete.
                    // The cache delete runs on ThreadPool, keyed by currentUID and lastId.
                    items.remove(model);
                    notifyDataSetChanged();

                    removeCollection(model.getLastId());

                    ThreadPool.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            db.deleteByWhere(CollectionModel.class, "currentUID=" + Global.get().getUid() +
                                    " and lastId=" + model.getLastId());
                        }
                    });
                }
            });


            holder.nameView.setText(model.getTitle());
            // Shown as time relative to now, computed from the model's dateline.
            holder.dateView.setText(AppUtil.formatRelativeTime(MyCollection.this, model.getDateline(), false));
            // The listener only logs failures and completion; a failed load leaves the ImageView
            // unchanged.
            ImageLoader.getInstance().displayImage(model.getDiscuzIcon(), holder.iconView, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (failReason.getType() == FailReason.FailType.IO_ERROR) {
                        Logger.log(logTag, "文件不存在");
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Logger.log(logTag, "展示完成");

                }
            });
            return view;
        }
    }

    /**
     * Shared by every row and null until the first swipe ends. It holds the scroll view from the
     * last finger-up, and its tag is read as that row's ViewHolder.
     */
    View lastTouchedView;

    static class ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView dateView;
        HorizontalScrollView scrollView;
        RelativeLayout rightLayout;
        RelativeLayout topLayout;
    }

    class CollectionListRequest extends PagedListRequest{

        public CollectionListRequest(Context context, PagedListRequest.Builder builder) {
            super(context, builder);
        }

        @Override
        protected void onComplete(List list) {
	        // onDestroy sets items to null, so a response that arrives after the activity is gone
	        // is dropped here.
	        if (items == null) {
		        return;
	        }
	        // Stamping the time means onCreate within the next day shows the cache without
	        // fetching.
	        Prefs.putLong("key.mycollection.last.refresh.time", System.currentTimeMillis());
	        // For any request mode other than 3, the list is cleared and this user's cached rows
	        // are replaced by this page. In mode 3, the page is only appended and the cache is
	        // left as it is.
	        if (getReqModel() != 3){
		        items.clear();
		        db.deleteByWhere(CollectionModel.class, "currentUID=" +
                        Global.get().getUid());
		        db.batchSave(list);
		        Logger.log(logTag, "oncomplete 保存数据db");
	        }

	        items.addAll(list);
            MyCollection.this.adapter.notifyDataSetChanged();
        }

        @Override
        protected void onFaild(String msg, int errorNum) {
            super.onFaild(msg, errorNum);
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting items to null makes later onComplete calls return early.
		if (items != null) {
			items.clear();
			items = null;
		}
		ViewUtil.recycleView(listView);
		System.gc();
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is reported to the calling activity on every back press.
		setResult(RESULT_OK);
		super.onBackPressed();
		finish();
	};

    /**
     * Maps the "result" array to CollectionModel objects and stamps each one with the current uid,
     * so the cache queries and deletes keyed on currentUID find them. The exceptions are caught
     * outside the loop, so a bad entry ends parsing early. Example: if the third object lacks
     * "title", only the first two models are returned.
     */
    class CollectionJsonAdapter implements ListRequest.JsonAdapter{

        @Override
        public List adapter(JSONObject jsonObject) {
            List items = new ArrayList();

            try {
                JSONArray results = jsonObject.getJSONArray("result");

                for (int j = 0; j < results.length(); j++) {
                    JSONObject object = results.getJSONObject(j);
                    CollectionModel model = new CollectionModel();
                    model.setLastId(object.getInt("lastid"));
                    model.setDiscuzId(object.getInt("discuz_id"));
                    model.setDiscuzName(object.getString("discuz_name"));
                    model.setDiscuzIcon(object.getString("discuz_icon"));
                    model.setType(object.getInt("type"));
                    model.setTitle(object.getString("title"));
                    model.setDateline(object.getLong("dateline"));
                    model.setTopicId(object.getInt("topic_id"));
                    model.setUid(object.getInt("uid"));
                    model.setNickname(object.getString("nickname"));
		            model.setCurrentUID(Global.get().getUid());
                    items.add(model);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.log(e);
            } catch (Exception e){
                e.printStackTrace();
                Logger.log(e);
            }
            return items;
        }
    }
}
