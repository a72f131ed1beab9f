/*
 * Shows the users that a given user follows, ten per page, and lets the signed-in user remove
 * several of them in one go. onCreate reads the viewed uid from the "fuid" extra and calls
 * loadFansIdList, which fetches every followed uid. Its success handler stores the uids in
 * followUids, works out pageCount and starts the first page through loadFollowForServer(0). Each
 * page request sends the next slice from getNextSeq, appends the parsed rows to fans and advances
 * currentPage; the footer asks for further pages in mode 2. On the user's own list the menu
 * toggles editMode, row taps collect uids in selectedUids, and leaving edit mode calls unfollows.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.ViewUtil;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.dao.FansParser;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.FansBean;
import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.po.FollowSeq;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.widget.PullToRefreshListView;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FollowActivity extends BaseActionBarActivity implements
		View.OnClickListener, FooterView.OnFooterViewClickListener,
		LoadingCover.OnCoverClickListener {
	private PullToRefreshListView fansListView;
	FooterView footerView;
	private ProgressBar progressBar;
	TextView loadMoreText;
	Dialog loadingDialog;
	LoadingCover loadingCover;
	private DisplayImageOptions imageOptions;
	FansParser fansParser = new FansParser();
	MyAdapter adapter;
	/**
	 * Rows shown by MyAdapter; each successful page adds to it and a successful unfollow removes
	 * from it.
	 */
	List<FansBean> fans;
	/**
	 * Every followed uid in server order; stays null until the id list request succeeds.
	 */
	List<Integer> followUids;
	/**
	 * Uid whose follow list is shown, from the "fuid" extra, or 0 when the extra is absent.
	 */
	int userId;
	/**
	 * Number of pages loaded so far; it equals pageCount once nothing is left to fetch.
	 */
	int currentPage;
	int pageCount;
	/**
	 * When true, rows show a check image and tapping a row opens no profile.
	 */
	boolean editMode=false;
	ActionMode actionMode;
	ImageView editIcon;
	TextView editText;
	/**
	 * Uids picked for removal, stored as both key and value; membership is tested with get(uid,
	 * -1).
	 */
	SparseIntArray selectedUids;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_follow);
		// Created before the adapter, whose check listeners write into it.
		selectedUids=new SparseIntArray();
		imageOptions = buildImageOptions();
		actionBar.setTitle( "关注");
		fansListView = (PullToRefreshListView) super
				.findViewById(R.id.lv_fans_list);
		footerView = (FooterView) getLayoutInflater().inflate(
				R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);
		progressBar = (ProgressBar) footerView.findViewById(R.id.iv_progress);
		loadMoreText = (TextView) footerView.findViewById(R.id.bt_load);
		loadMoreText.setText("卖命加载中...");
		// The footer is added before setAdapter, which older ListView versions require. The footer
		// also becomes the list's scroll listener.
		fansListView.addFooterView(footerView);
		fansListView.setOnScrollListener(footerView);
		loadingCover = (LoadingCover) super
				.findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		// The cover stays in its loading state until the id list request or the first page
		// resolves it.
		loadingCover.onStart();

		// Shown only while an unfollow request runs; touching outside it does not close it.
		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View loadingDialogView = View.inflate(this, R.layout.loading_data_dialog,
				null);
		loadingDialog.setContentView(loadingDialogView);
		loadingDialog.setCanceledOnTouchOutside(false);

		userId = getIntent().getIntExtra("fuid", 0);
		fans = new ArrayList<FansBean>();
		adapter = new MyAdapter();
		fansListView.setAdapter(adapter);
		loadFansIdList();
	}

	/**
	 * Page p covers indices p*10 up to p*10+10, clamped to the list size. Example with 23 uids and
	 * currentPage 2: from 20, to 30 clamped to 23, giving three uids each followed by a comma,
	 * trailing comma included. Returns an empty string once every page has loaded.
	 */
	String getNextSeq() {
		if (currentPage != pageCount) {
			int from = currentPage * 10;
			int to = from + 10;
			if (to > followUids.size()) {
				to = followUids.size();
			}
			StringBuilder sb = new StringBuilder();
			for (int i = from; i < to; i++) {
				sb.append(followUids.get(i)).append(",");
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * Footer busy state used by mode 2 requests; stopLoadMore undoes it.
	 */
	void startLoadMore() {
		loadMoreText.setText("卖命加载中...");
		progressBar.setVisibility(View.VISIBLE);
	}

	void stopLoadMore() {
		loadMoreText.setText("滑动查看更多");
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * The footer asks for the next page in mode 2, while the cover restarts from the id list
	 * request.
	 */
	@Override
	public void onClick(View v) {
		if (v == footerView) {
			loadFollowForServer(2);
		} else if (v == loadingCover) {
			loadFansIdList();
		}
	}

	@Override
	public void onCoverClick() {
		loadFansIdList();
	}

	@Override
	public void onFooterViewClick() {
		loadFollowForServer(2);
	}

	/**
	 * Offline, it marks the cover and footer as failed and sends nothing. Online, a successful
	 * response chains into the first page request.
	 */
	private void loadFansIdList() {

		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			loadingCover.onFailed();
			loadMoreText.setText("网络不给力额..");
		} else {
			RequestParams params = new RequestParams();
			params.put("fuid", userId + "");
			AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
			// Sets the shared cookie store so the request carries the session.
			client.setCookieStore(Global.get().getCookie());
			client.get("http://api.example/user/friend/follow_list", params,
					new JsonHttpResponseHandler() {
						// -1 means untouched, 0 success, 1 network or parse failure, 4 a nonzero
						// ret. done acts only on 1 and 4 because on success the chained page
						// request updates the cover and footer.
						int resultCode = -1;

						@Override
						public void onSuccess(int statusCode,
								org.apache.http.Header[] headers,
								JSONObject response) {
							try {
								int ret = response.getInt("ret");
								if (ret == 0) {
									JSONArray arr = response
											.getJSONArray("result");
									int count = arr.length();
									Userinfo userinfo = Global.get()
											.getUserinfo();
									if (userinfo != null) {
										// Only on the user's own list is the count written to the
										// cached user and its stored row, so the shown follows
										// number matches the server.
										if (userinfo.getUid() == userId) {
											userinfo.setFollows_num(count);
											UserinfoDao dao = new UserinfoDao(
													FollowActivity.this);
											dao.updateUserinfoColumn(
													userinfo.getId(),
													"follows_num", count);
										}
									}
									followUids = new ArrayList<Integer>(count);
									for (int i = 0; i < count; i++) {
										followUids.add(arr.getInt(i));
									}
									// Ceiling division: 23 uids give 2 + 1 = 3 pages, 20 give 2,
									// and 0 give 0.
									pageCount = count / 10;
									pageCount += count % 10 > 0 ? 1 : 0;
									currentPage = 0;
									// With zero uids getNextSeq yields an empty string, yet the
									// page request is still sent and its response settles the
									// cover.
									loadFollowForServer(0);
									resultCode = 0;
								} else {
									resultCode = 4;
								}
							} catch (JSONException e) {
								resultCode = 1;
							}
							done();
						}

						@Override
						public void onFailure(Throwable e, String errorResponse) {
							resultCode = 1;
							done();
						}

						// async-http 1.4.4 calls onFinish before the parsed JSON arrives
						private void done() {
							if (resultCode == 1) {
								loadingCover.onFailed();
								loadMoreText.setText("网络不给力额..");
							} else if (resultCode == 4) {
								loadingCover.onFinish();
								loadMoreText.setText("已显示全部内容");
							}
						}
					});
		}
	}

	/**
	 * loadMode 0 is the first page and reports through loadingCover; loadMode 2 is a footer
	 * request and reports through the footer spinner and text.
	 */
	final void loadFollowForServer(final int loadMode) {
		if (!AppUtil.isNetworkAvailable(this)) {
			if (loadMode == 2) {
				stopLoadMore();
			} else {
				loadingCover.onFailed();
			}
		} else {
			RequestParams params = new RequestParams();
			params.put("fuid", userId + "");
			// currentPage advances only on success, so a failed page is asked for again the next
			// time.
			params.put("uids", getNextSeq());
			AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
			client.setCookieStore(Global.get().getCookie());
			client.get("http://api.example/user/geo/get_uid_info", params,
					new JsonHttpResponseHandler() {

						// Uses the same codes as the id list handler: 0 success, 1 failure, 4
						// nonzero ret.
						int resultCode = -1;

						@Override
						public void onStart() {
							if (loadMode == 2) {
								startLoadMore();
							} else {
								loadingCover.onStart();
							}

						}

						@Override
						public void onSuccess(int arg0,
								org.apache.http.Header[] arg1, JSONObject data) {
							try {
								int ret = data.getInt("ret");
								if (ret == 0) {
									JSONArray arr = data.getJSONObject(
											"result").getJSONArray("data");
									List<FansBean> list = fansParser
											.parseFans(arr);
									fans.addAll(list);
									adapter.notifyDataSetChanged();
									// Advanced after the rows are appended, so the next getNextSeq
									// moves on to the following slice.
									currentPage++;
									resultCode = 0;
								} else {
									resultCode = 4;
								}
							} catch (JSONException e) {
								resultCode = 1;
							}
							done();
						}

						@Override
						public void onFailure(Throwable error, String content) {

							resultCode = 1;
							done();
						}

						// async-http 1.4.4 calls onFinish before the parsed JSON arrives
						private void done() {
							// In mode 2 the spinner stops whatever the outcome.
							if (loadMode == 2) {
								stopLoadMore();
							}
							if (resultCode == 0) {
								if (loadMode == 0) {
									loadingCover.onFinish();
								}
								// The listener is reattached while pages remain; clearing it at
								// the end stops further footer loads. With 23 uids, after the
								// third success currentPage 3 equals pageCount 3, so the end text
								// is shown.
								if (currentPage < pageCount) {
									footerView
											.setOnFooterViewListener(FollowActivity.this);
									loadMoreText.setText("滑动查看更多");
								} else {
									footerView.setOnFooterViewListener(null);
									loadMoreText.setText("已显示全部内容");
								}
							} else if (resultCode == 4) {
								if (loadMode == 0) {
									loadingCover.onDataEmpty();
								}
								footerView.setOnFooterViewListener(null);
								loadMoreText.setText("已显示全部内容");
							} else {
								if (loadMode == 0) {
									loadingCover.onFailed();
								}
								loadMoreText.setText("未知错误");
								footerView.setOnFooterViewListener(null);
							}
						}
					});

		}
	}

	/**
	 * Posts the selected uids, then prunes fans and the local tables. When offline, or once the
	 * request ends, the selection is cleared and the list redrawn.
	 */
	final void unfollows() {
		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..");
			selectedUids.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			// Captured before the request because done clears selectedUids before the count could
			// be read again.
			final int removed=selectedUids.size();
			if(selectedUids.size()!=0){
				StringBuilder sb=new StringBuilder();
				for(int i=0;i<removed;i++){
					// Uids are joined with '|' and sent under the "fuid" key.
					sb.append(selectedUids.valueAt(i)).append("|");
				}
				AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
				RequestParams params=new RequestParams();
				params.put("fuid", sb.toString());
				client.setCookieStore(Global.get().getCookie());
				client.post("http://api.example/user/friend/cancelfollow", params, new JsonHttpResponseHandler(){
					@Override
					public void onStart() {
						// A modal dialog blocks the screen until done dismisses it.
						loadingDialog.show();
					}
					
					@Override
					public void onSuccess(final int statusCode, Header[] headers, final JSONObject response) {
						try {
							final int ret = response.getInt("ret");
							if (ret == 0) {
								try{
								FinalDb db = FinalDb
										.create(getApplicationContext());
								StringBuilder sb = new StringBuilder();
								// Walks backwards so remove(i) does not shift indices still to be
								// visited.
								for (int i = fans.size() - 1; i >= 0; i--) {
									FansBean f = fans.get(i);
									int uid = selectedUids.get(f.getUid(),
											-1);
									if (uid != -1) {
										fans.remove(i);
										sb.append(f.getUid()).append(",");
										// Any locally stored Userinfo for a removed user gets its
										// isfollow column set to false.
										Userinfo userinfo = (Userinfo) db.getUnique(
												Userinfo.class, "uid="
														+ f.getUid());
										if (userinfo != null) {
											db.updateColumnById(
													Userinfo.class,
													userinfo.getId(),
													"isfollow", false);
										}
									}

								}
								// Drops the trailing comma so "5,9," becomes the SQL list "5,9".
								sb.delete(sb.length() - 1, sb.length());
								db.deleteByWhere(FollowSeq.class, "uid in("
										+ sb.toString() + ")");
								db.deleteByWhere(FollowBean.class, "uid in("
										+ sb.toString() + ")");
								// The signed-in user's follow count drops by the number removed
								// and is floored at zero; for example 5 - 7 gives 0. The new count
								// is also written to the stored row.
								Userinfo userinfo = Global.get()
										.getUserinfo();
								int new_follows_num = userinfo
										.getFollows_num() - removed;
								if(new_follows_num<=0){
									new_follows_num=0;
								}
								userinfo.setFollows_num(new_follows_num);
								UserinfoDao dao = new UserinfoDao(
										getApplicationContext());
								dao.updateUserinfoColumn(
										userinfo.getId(),
										"follows_num",
										new_follows_num);
								}catch(Exception  e){
									e.printStackTrace();
								}

							}
						} catch (JSONException e) {
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs after success, a nonzero ret or a parse failure alike.
						done();
					}

					@Override
					public void onFailure(Throwable error, String content) {
						done();
					}

					// async-http 1.4.4 calls onFinish before the parsed JSON arrives
					private void done() {
						// Clearing the selection here keeps the next edit round from resending old
						// uids.
						selectedUids.clear();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						loadingDialog.dismiss();
					}
				
					
					
				});
			}else{
				// With nothing selected there is no request; the redraw only hides the check
				// images.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Binds fans to list rows and, outside edit mode, acts as the row click listener that opens a
	 * profile.
	 */
	class MyAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public int getCount() {
			return fans.size();
		}

		@Override
		public Object getItem(int position) {
			return fans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and its holder only when no recycled view is offered; otherwise it
			// reuses the holder kept in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(FollowActivity.this).inflate(
						R.layout.fans_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final FansBean bean = fans.get(position);
			// Falls back to a fixed placeholder line when the signature is empty.
			String signature = TextUtils.isEmpty(bean.getSignature()) ? "这家伙很懒，什么也没留下～"
					: bean.getSignature();

			holder.nicknameView.setText(bean.getNickname());
			holder.signatureView.setText(signature);
			holder.fansView.setText("粉丝" + bean.getFans_num());
			holder.followView.setText("关注" + bean.getFollows_num());
			// The check image mirrors bean.isEditable. A new listener is set on each bind because
			// recycled views keep the previous row's listener. Its toggle updates the flag, the
			// image and selectedUids together.
			if(editMode){
				holder.operView.setVisibility(View.VISIBLE);
				if(bean.isEditable()){
					holder.operView.setImageResource(R.drawable.ic_circle_checked);
				}else{
					holder.operView.setImageResource(R.drawable.ic_circle_uncheck);
				}
				holder.operView.setOnClickListener(new View.OnClickListener(){
			
					@Override
					public void onClick(View v) {
						if(bean.isEditable()){
							bean.setEditable(false);
							((ImageView)v).setImageResource(R.drawable.ic_circle_uncheck);
							selectedUids.delete(bean.getUid());
						}else{
							bean.setEditable(true);
							((ImageView)v).setImageResource(R.drawable.ic_circle_checked);
							selectedUids.put(bean.getUid(), bean.getUid());
						}
					}
					
				});
			}else{
				holder.operView.setVisibility(View.GONE);
			}
			// A valid URL loads asynchronously and falls back to a gender portrait on failure:
			// gender 1 gets one drawable and any other value the other.
			if (ToastUtil.isValidUrl(bean.getFace())) {
				ImageLoader.getInstance().displayImage(bean.getFace(),
						holder.faceView,imageOptions,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								((ImageView) view).setImageBitmap(loadedImage);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								if (bean.getGender() == 1) {
									((ImageView) view)
											.setImageResource(R.drawable.portrait_goatee_rounded);
								} else {
									((ImageView) view)
											.setImageResource(R.drawable.portrait_lip_rounded);
								}
							}
						});
			} else {
				// Cancels any pending load on the recycled view so an older image cannot land on
				// this row.
				ImageLoader.getInstance().cancelDisplayTask(holder.faceView);
				if (bean.getGender() == 1) {
					holder.faceView.setImageResource(R.drawable.portrait_goatee_rounded);
				} else {
					holder.faceView.setImageResource(R.drawable.portrait_lip_rounded);
				}
			}
			// In edit mode taps do nothing. Otherwise the bean is stored on the face view's tag so
			// onClick can find it.
			if(editMode){
				convertView.setOnClickListener(null);
			}else{
				holder.faceView.setTag(bean);
				convertView.setOnClickListener(this);
			}
			return convertView;
		}

		/**
		 * Reads the holder from the row's tag and the bean from the face tag. Only uids above 0
		 * open a screen: the signed-in user's own uid opens MyProfileSelf and any other uid opens
		 * MyProfileOther, each with the uid, nickname and face as extras.
		 */
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			FansBean bean = (FansBean) holder.faceView.getTag();
			if (bean.getUid() > 0) {
				int uid = bean.getUid();
				if (uid == Global.get().getUid()) {
					Intent intent = new Intent();
					intent.setClass(FollowActivity.this.getApplicationContext(),
							MyProfileSelf.class);
					intent.putExtra("fuid", uid);
					intent.putExtra("nickname", bean.getNickname());
					intent.putExtra("face", bean.getFace());
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(FollowActivity.this.getApplicationContext(),
							MyProfileOther.class);
					intent.putExtra("fuid", uid);
					intent.putExtra("nickname", bean.getNickname());
					intent.putExtra("face", bean.getFace());
					startActivity(intent);
				}
			}
		}

	}

	/**
	 * Keeps a row's child views, looked up once per inflated row.
	 */
	class ViewHolder {
		ImageView faceView;
		TextView nicknameView;
		TextView signatureView;
		LinearLayout genderLayout;
		TextView genderView;
		TextView fansView;
		TextView followView;
		ImageView operView;

		public ViewHolder(View contentView) {
			faceView = (ImageView) contentView.findViewById(R.id.face_iv);
			nicknameView = (TextView) contentView
					.findViewById(R.id.nickname_tv);
			signatureView = (TextView) contentView
					.findViewById(R.id.signature_tv);
			genderLayout = (LinearLayout) contentView
					.findViewById(R.id.gender_ll);
			genderView = (TextView) contentView.findViewById(R.id.tv_gender);
			fansView = (TextView) contentView.findViewById(R.id.fans_tv);
			followView = (TextView) contentView.findViewById(R.id.follow_tv);
			operView=(ImageView)contentView.findViewById(R.id.oper_iv);
		}
	}

	/**
	 * Shows a stub while loading and the fail image for errors or empty URIs. Images are cached in
	 * memory and on disk, and the view is reset before each load so a recycled row loses its old
	 * image.
	 */
	private DisplayImageOptions buildImageOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.ic_load_image_square_default)
				.showImageOnFail(R.drawable.ic_load_image_square_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
				.build();
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the showing dialog's window is not leaked with the
		// activity.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
		if (fans != null) {
			fans.clear();
		}
		ViewUtil.recycleView(fansListView);
		System.gc();
	}
	@Override
	public void onBackPressed() {
		// The result is set before super so the calling screen receives RESULT_OK.
		setResult(RESULT_OK);
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// For another user's list no menu is inflated, and returning true still shows the empty
		// menu.
		if(userId!=Global.get().getUid()){
			return true;
		}else{
		getMenuInflater().inflate(R.menu.delete_menu, menu);
		// Which of the text and icon is visible records the mode: visible text means edit mode is
		// off.
		View editView = MenuItemCompat.getActionView(menu.findItem(R.id.action_edit2));
		editIcon = (ImageView) editView.findViewById(R.id.iv_edit);
		editText = (TextView) editView.findViewById(R.id.tv_edit);
		editText.setText("移除");
		editIcon.setVisibility(View.GONE);
		// Only swaps the pressed background; returning false lets the click listener still fire.
		editView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.bg_actionbar_menu_pressed);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.color.transparent);
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.color.transparent);
					break;
				}
				return false;
			}
			
		});

		editView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap enters edit mode and redraws the rows with their check images.
				if (editText.getVisibility()==View.VISIBLE) {
					editIcon.setVisibility(View.VISIBLE);
					editText.setVisibility(View.GONE);
					editMode = true;
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
					actionBar.setTitle( "移除");
					return;
				}
				// The second tap leaves edit mode. It clears the editable flag of each selected
				// bean while selectedUids still holds them, then calls unfollows, which clears the
				// selection.
				editIcon.setVisibility(View.GONE);
				editText.setVisibility(View.VISIBLE);
				actionMode = null;
				editMode = false;
				for (int i = fans.size() - 1; i >= 0; i--) {
					FansBean f = fans.get(i);
					int uid = selectedUids.get(f.getUid(),
							-1);
					if (uid != -1) {
						f.setEditable(false);
					}

				}
				unfollows();
				actionBar.setTitle( "关注");
			}
		});
		return super.onCreateOptionsMenu(menu);
		}
	}

	/**
	 * Declines to create an action mode and handles no items.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
		public void onDestroyActionMode(ActionMode mode) { }

		
	};
}
