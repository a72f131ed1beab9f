/*
 * Shows a paged list of a user's fans. It first fetches every fan id for the "fuid" intent extra,
 * then splits the ids into pages of ten and fetches profile data for each page, appending the rows
 * to the list behind the adapter; the list footer loads further pages. On the viewer's own fans
 * list, an action bar item switches rows into a selection mode, and a second tap sends the chosen
 * ids to the server, which removes those fans; the rows are then dropped and the stored fan count
 * is lowered. The two loaders must run in that order, since page requests slice fansIds and
 * advance currentPage against pageCount.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zl.bulogame.dao.FansParser;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.FansBean;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FansActivity extends BaseActionBarActivity implements View.OnClickListener,
		PullToRefreshBase.OnLastItemVisibleListener, FooterView.OnFooterViewClickListener,
		LoadingCover.OnCoverClickListener {
	/**
	 * Tag passed to Logger when the id-list request fails.
	 */
	static final String TAG = FansActivity.class.getSimpleName();
	/**
	 * Turns each page's "data" JSON array into FansBean items, which are appended to fansList.
	 */
	FansParser fansParser = new FansParser();
	/**
	 * True while the blacklist selection mode is on; getView reads it to show the check icon and
	 * to switch off row clicks.
	 */
	boolean editMode = false;
	/**
	 * Set to true whenever the locally stored fan count is rewritten, after loading the own id
	 * list or after a successful removal.
	 */
	boolean dataChanged = false;


	/**
	 * Caches a row's child views and is stored as the row's tag, so recycled rows skip the
	 * lookups; in normal mode the faceView tag also carries the row's FansBean for the click
	 * handler.
	 */
	class ViewHolder {
		public ViewHolder(View view) {
			faceView = (ImageView) view.findViewById(R.id.face_iv);
			nicknameView = (TextView) view.findViewById(R.id.nickname_tv);
			signatureView = (TextView) view.findViewById(R.id.signature_tv);
			genderLayout = (LinearLayout) view.findViewById(R.id.gender_ll);
			genderText = (TextView) view.findViewById(R.id.tv_gender);
			fansText = (TextView) view.findViewById(R.id.fans_tv);
			followText = (TextView) view.findViewById(R.id.follow_tv);
			operView = (ImageView) view.findViewById(R.id.oper_iv);
		}

		ImageView faceView;
		TextView nicknameView;
		TextView signatureView;
		LinearLayout genderLayout;
		TextView genderText;
		TextView fansText;
		TextView followText;
		ImageView operView;
	}

	/**
	 * 记录选中的用户的id
	 */
	SparseIntArray selectedUids;

	/**
	 * Full-screen state view that the loaders switch between start, finish, failed and empty;
	 * tapping it retries the id-list load.
	 */
	LoadingCover loadingCover;
	/**
	 * Modal dialog shown only while a blacklist request is in flight.
	 */
	Dialog loadingDialog;

	/**
	 * 粉丝页的id
	 */
	int fansUid;
	/**
	 * All fan ids from the id-list response, in server order; it stays null until that response
	 * succeeds, and getNextSeq reads it ten at a time.
	 */
	List fansIds;
	/**
	 * FansBean rows behind the adapter; pages are appended as they arrive, and rows are removed
	 * after a successful blacklist.
	 */
	List fansList;
	MyAdapter adapter;
	/**
	 * 当前已加载的页数
	 */
	int currentPage;
	/**
	 * 粉丝id的总页数
	 */
	int pageCount;

	private PullToRefreshListView listView;
	/**
	 * Also acts as the list's scroll listener; its click listener is this activity only while more
	 * pages remain, and null otherwise.
	 */
	FooterView footerView;
	TextView footerText;
	private ProgressBar footerProgress;
	private DisplayImageOptions imageOptions;

	/**
	 * Views inside the action bar item; whichever of the two is visible tells the click handler
	 * which mode is active.
	 */
	ImageView editIcon;
	TextView editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_fans);
		imageOptions = buildImageOptions();
		this.selectedUids = new SparseIntArray();// 初始化记录选中的id

		actionBar.setTitle("粉丝");
		listView = (PullToRefreshListView) findViewById(R.id.lv_fans_list);
		listView.setOnLastItemVisibleListener(this);
		// Pull gestures are off, so further pages load only through the footer.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);

		footerView = (FooterView) getLayoutInflater().inflate(R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.iv_progress);
		footerText = (TextView) footerView.findViewById(R.id.bt_load);
		// 加载提示
		footerText.setText("卖命加载中...");
		listView.getRefreshableView().addFooterView(footerView);
		listView.setOnScrollListener(footerView);

		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		loadingCover.onStart();
		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View v = View.inflate(this, R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(v);
		loadingDialog.setCanceledOnTouchOutside(false);

		// Defaults to 0 when the extra is absent; it is sent as "fuid" on both list requests.
		this.fansUid = getIntent().getIntExtra("fuid", 0);
		this.fansList = new ArrayList();
		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		loadFansIdList();
	}

	@Override
	public void onLastItemVisible() {
		// Re-arms the footer click only when pages remain and no load is running (a GONE progress
		// bar means idle); otherwise it detaches it, so a footer tap can't start a duplicate load
		// or one past the end.
		if (currentPage < pageCount && footerProgress.getVisibility() == View.GONE) {
			footerView.setOnFooterViewListener(this);
		} else {
			footerView.setOnFooterViewListener(null);
		}
	}

	/**
	 * 获取下一组粉丝id
	 * 
	 * @return 以逗号分隔的id串，已全部加载时为空串
	 */
	String getNextSeq() {
		// Example: with 23 ids, pageCount is 3; at currentPage 2, start is 20 and end 30 is
		// clamped to 23, so ids 20 to 22 are joined, each followed by a comma.
		if (currentPage == pageCount) {
			return "";
		}

		// Ten ids per page, matching the page count worked out in loadFansIdList.
		int start = currentPage * 10;
		int end = start + 10;

		if (end > fansIds.size())
			end = fansIds.size();

		StringBuilder uids = new StringBuilder();
		for (int i = start; i < end; i++) {
			uids.append(fansIds.get(i)).append(",");
		}
		return uids.toString();
	}

	/**
	 * 加载更多粉丝
	 */
	void startLoadMore() {
		footerText.setText("卖命加载中...");
		// onLastItemVisible reads this visibility to tell whether a load is running.
		footerProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * 加载更多粉丝结束
	 */
	void stopLoadMore() {
		footerText.setText("滑动查看更多");
		footerProgress.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Retries only when the clicked view is the cover itself.
		if (v == loadingCover) {// 加载失败就再次加载
			loadFansIdList();
		}
	}

	@Override
	public void onCoverClick() {
		loadFansIdList();
	}

	@Override
	public void onFooterViewClick() {
		// Mode 2 is load-more, so a failure updates only the footer and leaves the loaded rows
		// visible.
		loadFansForServer(2);
	}

	private DisplayImageOptions buildImageOptions() {
		// Shows a stub while loading and the fail image on error or an empty URI; images are
		// cached in memory and on disk.
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory().cacheOnDisc().showStubImage(R.drawable.ic_load_image_square_default)
				.showImageOnFail(R.drawable.ic_load_image_square_fail).showImageForEmptyUri(R.drawable.ic_load_image_square_fail).build();
		return imageOptions;
	}

	final void blacklist() {
		// Offline, the selection is dropped rather than kept, so the next selection mode starts
		// empty.
		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..", new int[0]);
			selectedUids.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		// The count is captured now because done() clears selectedUids, while onSuccess still
		// needs it to lower the fan count.
		final int size = selectedUids.size();
		if (selectedUids.size() == 0) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		StringBuilder ids = new StringBuilder();
		int i = 0;
		// Values equal their keys (put(uid, uid)), so selecting uids 7 and 12 gives "7|12|".
		while (i < size) {
			ids.append(selectedUids.valueAt(i)).append("|");
			i++;
		}

		AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
		RequestParams rPs = new RequestParams();
		rPs.put("fuid", ids.toString());
		client.setCookieStore(Global.get().getCookie());

		client.post("http://api.example/user/friend/cancelfans", rPs, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				loadingDialog.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("ret") == 0) {
						FansBean bean;
						// Walks backward so removing an index does not skip the element after it.
						for (int i = fansList.size() - 1; i >= 0; i--) {
							bean = (FansBean) fansList.get(i);
							if (selectedUids.get(bean.getUid(), -1) != -1) {
								fansList.remove(i);
							}
						}
						Userinfo userinfo = Global.get().getUserinfo();
						// Example: a count of 5 with 3 removed gives 2; a count of 2 with 3
						// removed gives -1, which is clamped to 0.
						int fansNum = userinfo.getFans_num() - size;
						if (fansNum <= 0) {
							fansNum = 0;
						}
						userinfo.setFans_num(fansNum);
						new UserinfoDao(getApplicationContext()).updateUserinfoColumn(userinfo.getId(), "fans_num", fansNum);
						dataChanged = true;
					}
				} catch (JSONException e) {

				}
				// Reached on ret 0, on a non-zero ret and on a JSON error alike, so the dialog
				// always closes.
				done();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				done();
			}

			// async-http 1.4.4 calls onFinish before the parsed JSON arrives
			private void done() {
				// Clearing here, not in the menu handler, keeps the ids available to onSuccess
				// until the response has been handled.
				selectedUids.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				loadingDialog.dismiss();
			}

		});
	}

	/**
	 * 从服务器加载所有的粉丝id集合
	 */
	private void loadFansIdList() {
		// Offline, the cover shows failure, and tapping it retries.
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			loadingCover.onFailed();
			return;
		}

		RequestParams rPs = new RequestParams();
		rPs.put("fuid", fansUid + "");
		AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
		client.setCookieStore(Global.get().getCookie());
		client.get("http://api.example/user/friend/fans_list", rPs, new JsonHttpResponseHandler() {

			// Codes: -1 unset, 0 success, 1 failure, 4 non-zero ret, shown as empty; done() acts
			// only on 1 and 4, because on success the page request takes over the cover and
			// footer.
			private int resultState = -1;// 初始化为未成功

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("ret") == 0) {
						JSONArray array = response.getJSONArray("result");
						int len = array.length();
						Userinfo userinfo = Global.get().getUserinfo();
						// On the viewer's own fans list, the number of ids becomes the fan count,
						// which is written to the local store.
						if (userinfo != null && userinfo.getUid() == fansUid) {// 更新粉丝数量
							userinfo.setFans_num(len);
							new UserinfoDao(FansActivity.this).updateUserinfoColumn(userinfo.getId(), "fans_num", len);
							dataChanged = true;
						}
						fansIds = new ArrayList(len);
						for (int i = 0; i < len; i++) {
							fansIds.add(array.getInt(i));
						}

						// Example: 23 ids give 2 + 1 = 3 pages; 20 ids give 2; 0 ids give 0.
						pageCount = len / 10;// 10个一页
						pageCount += len % 10 > 0 ? 1 : 0;
						currentPage = 0;

						// Runs while this handler is still in onSuccess; with zero ids, getNextSeq
						// returns an empty string and the page request is still sent.
						loadFansForServer(0);// 继续执行

						resultState = 0;// 执行成功
					}else{
						resultState = 4;// 粉丝数量为0
					}

				} catch (JSONException e) {
					resultState = 1;// 执行失败
				}
				done();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				resultState = 1;// 执行失败
				Logger.log(TAG, "粉丝加载失败" + error.getMessage());
				done();
			}

			// async-http 1.4.4 calls onFinish before the parsed JSON arrives
			private void done() {
				if (resultState == 1) {// 失败
					loadingCover.onFailed();
					footerText.setText("网络不给力额..");
				}else if(resultState == 4){// 粉丝为0
					loadingCover.onDataEmpty();
					footerText.setText("已显示全部内容");
				}

			}
		});
	}

	/**
	 * 从服务器端加载一页粉丝数据
	 * 
	 * @param mode 0 首次加载，2 底部加载更多
	 */
	final void loadFansForServer(final int mode) {
		// Offline, a load-more only resets the footer, while a first load marks the cover failed.
		if (!AppUtil.isNetworkAvailable(this)) {
			if (mode == 2) {
				stopLoadMore();
			} else {
				loadingCover.onFailed();
			}
			return;
		}
		RequestParams rPs = new RequestParams();
		rPs.put("fuid", fansUid + "");
		// currentPage advances only on success, so a failed page is requested again on the next
		// call.
		rPs.put("uids", getNextSeq());
		AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
		client.setCookieStore(Global.get().getCookie());
		client.get("http://api.example/user/geo/get_uid_info", rPs, new JsonHttpResponseHandler() {

			// Same codes as in the id-list handler: 0 success, 1 failure, 4 non-zero ret.
			private int resultState = -1;// 初始状态为失败

			@Override
			public void onStart() {
				// Mode 2 uses the footer spinner; any other mode uses the full cover.
				if (mode == 2) {
					startLoadMore();
				} else {// 开始加载
					loadingCover.onStart();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("ret") == 0) {
						JSONObject result = response.getJSONObject("result");
						JSONArray array = result.getJSONArray("data");
						List data = fansParser.parseFans(array);
						fansList.addAll(data);
						adapter.notifyDataSetChanged();
						currentPage++;// 数据加载完毕之后才增加当前id的分页

						resultState = 0;// 执行成功
					}else{
						resultState = 4;// 没有数据
					}

				} catch (JSONException e) {
					resultState = 1;// 执行失败
				}
				done();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				resultState = 1;// 执行失败
				done();
			}

			// async-http 1.4.4 calls onFinish before the parsed JSON arrives
			private void done() {
				if (mode == 2) {// 停止上滑加载
					stopLoadMore();
				}
				// Example: with 3 pages, after the third success currentPage equals pageCount, so
				// the footer detaches and shows all content.
				if (resultState == 0) {// 加载完毕

					loadingCover.onFinish();
					if (currentPage < pageCount) {// 还存在下一页数据
						footerView.setOnFooterViewListener(FansActivity.this);
						footerText.setText("滑动查看更多");
					} else {// 到达了尽头
						footerView.setOnFooterViewListener(null);
						footerText.setText("已显示全部内容");
					}
				} else if (resultState == 4) {// 没有数据
					// Only the first load replaces the list with the cover; on later pages, empty
					// or failed results leave the loaded rows in place.
					if (mode == 0) {
						loadingCover.onDataEmpty();
					}
					footerView.setOnFooterViewListener(null);// 移除滑动事件
					footerText.setText("已显示全部内容");
				} else {// 执行失败
					if (mode == 0) {// 出现错误了
						loadingCover.onFailed();
					}
					footerText.setText("网络不给力额..");
					footerView.setOnFooterViewListener(null);// 移除滑动事件
				}
			}

		});
	}

	/**
	 * Adapter over fansList; in normal mode it also serves as the click listener for whole rows.
	 */
	class MyAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public int getCount() {
			return fansList.size();
		}

		@Override
		public Object getItem(int position) {
			return fansList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, since rows shift when fans are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and tags a holder only for new rows; recycled rows reuse the tagged holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(FansActivity.this).inflate(R.layout.fans_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final FansBean bean = (FansBean) fansList.get(position);
			// An empty or null signature gets placeholder text.
			String signature = TextUtils.isEmpty(bean.getSignature()) ? "这家伙很懒，什么也没留下～" : bean.getSignature();
			holder.nicknameView.setText(bean.getNickname());
			holder.signatureView.setText(signature);
			holder.fansText.setText("粉丝" + bean.getFans_num());
			holder.followText.setText("关注" + bean.getFollows_num());

			// The bean's editable flag doubles as its selection state; a tap toggles the flag, the
			// icon and selectedUids together, without redrawing the list.
			if (editMode) {// 编辑模式判断是否允许编辑
				holder.operView.setVisibility(View.VISIBLE);
				if (bean.isEditable()) {
					holder.operView.setImageResource(R.drawable.ic_circle_checked);
				} else {
					holder.operView.setImageResource(R.drawable.ic_circle_uncheck);
				}

				holder.operView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (bean.isEditable()) {
							bean.setEditable(false);
							ImageView imageView = (ImageView) v;
							imageView.setImageResource(R.drawable.ic_circle_uncheck);
							selectedUids.delete(bean.getUid());
						} else {
							bean.setEditable(true);
							ImageView imageView = (ImageView) v;
							imageView.setImageResource(R.drawable.ic_circle_checked);
							selectedUids.put(bean.getUid(), bean.getUid());
						}
					}
				});
			} else {
				holder.operView.setVisibility(View.GONE);
			}

			// With no face URL, null goes to the loader, which shows the empty-URI image from
			// imageOptions.
			if (ToastUtil.isNotEmpty(bean.getFace())) {
				ImageLoader.getInstance().displayImage(bean.getFace(), holder.faceView, imageOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						ImageView imageView = (ImageView) view;
						imageView.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// On a failed load, gender 1 gets one portrait and any other value gets
						// the other.
						if (bean.getGender() == 1) {
							((ImageView) view).setImageResource(R.drawable.portrait_goatee_rounded);
						} else {
							((ImageView) view).setImageResource(R.drawable.portrait_lip_rounded);
						}
					}
				});
			} else {
				ImageLoader.getInstance().displayImage(null, holder.faceView, imageOptions);
			}

			// In selection mode rows are not clickable; otherwise the bean rides on the faceView
			// tag for onClick.
			if (editMode) {// 编辑模式下列表点击事件失效
				convertView.setOnClickListener(null);
			} else {
				holder.faceView.setTag(bean);
				convertView.setOnClickListener(this);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Reads the bean through the holder tag set in getView; a uid of 0 or less is ignored,
			// the viewer's own uid opens the self profile and any other uid opens the other
			// profile, both with fuid, nickname and face.
			ViewHolder holder = (ViewHolder) v.getTag();
			FansBean bean = (FansBean) holder.faceView.getTag();
			if (bean.getUid() > 0) {
				int uid = bean.getUid();
				if (uid == Global.get().getUid()) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), MyProfileSelf.class);
					intent.putExtra("fuid", uid);
					intent.putExtra("nickname", bean.getNickname());
					intent.putExtra("face", bean.getFace());
					FansActivity.this.startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), MyProfileOther.class);
					intent.putExtra("fuid", uid);
					intent.putExtra("nickname", bean.getNickname());
					intent.putExtra("face", bean.getFace());
					FansActivity.this.startActivity(intent);
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before teardown, so a request still pending doesn't leave it
		// attached to a finished window.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
		if (fansList != null)
			fansList.clear();
		ViewUtil.recycleView(listView);
		System.gc();
	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_OK to the caller on back.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
		finish();
	}

	ActionMode actionMode;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the viewer's own fans list gets the blacklist item; for other users the menu stays
		// empty.
		this.fansUid = getIntent().getIntExtra("fuid", 0);
		if (fansUid != Global.get().getUid()) {
			/**
			 * 不允许编辑他们的粉丝
			 */
			return true;
		}

		getMenuInflater().inflate(R.menu.delete_menu, menu);
		MenuItem item = menu.findItem(R.id.action_edit2);
		View menuItem = MenuItemCompat.getActionView(item);
		editIcon = (ImageView) menuItem.findViewById(R.id.iv_edit);
		editText = (TextView) menuItem.findViewById(R.id.tv_edit);
		editText.setText("拉黑");

		// A visible label with a hidden icon marks normal mode.
		editIcon.setVisibility(View.GONE);// 默认情况下隐藏编辑图标
		menuItem.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.bg_actionbar_menu_pressed);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.color.transparent);
					break;
				}
				// Returning false lets the click listener below still fire.
				return false;
			}
		});
		menuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A hidden label means selection mode is on; this tap ends it and submits the
				// selection.
				if (editText.getVisibility() != View.VISIBLE) {// 拉黑
					editIcon.setVisibility(View.GONE);
					editText.setVisibility(View.VISIBLE);
					actionMode = null;
					editMode = false;
					/**
					 * 将已选中的项重置未选中
					 */
					FansBean bean;
					// Clears the editable flags of the selected rows before submitting, so rows
					// still shown after a failed request redraw unchecked; selectedUids keeps the
					// ids for blacklist().
					for (int i = fansList.size() - 1; i >= 0; i--) {
						bean = (FansBean) fansList.get(i);
						if (selectedUids.get(bean.getUid(), -1) != -1) {
							bean.setEditable(false);
						}
					}
					blacklist();
					actionBar.setTitle("粉丝");
					return;
				}
				// The first tap enters selection mode; the redraw shows the check icons.
				editIcon.setVisibility(View.VISIBLE);
				editText.setVisibility(View.GONE);
				editMode = true;
				if (adapter != null) {// 通知更新
					adapter.notifyDataSetChanged();
				}
				actionBar.setTitle("拉黑");
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
		public void onDestroyActionMode(ActionMode mode) { }
	};
}
