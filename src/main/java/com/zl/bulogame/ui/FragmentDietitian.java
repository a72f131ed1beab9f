/*
 * Shows a pull-to-refresh list of nutritionist entries under a tappable header, filled first from
 * the local InvitedExportsDao store and then from the server's nutritionist_notes JSON. init picks
 * the load path: with cached rows it shows them at once and refetches only when the last saved
 * refresh is over ten minutes old; with none it keeps LoadingCover in its loading state and
 * fetches. loadState gates every fetch so that at most one request runs at a time. The static
 * HttpHandler copies a successful result into invitations and the DAO, updates the cover and the
 * refresh header, then returns loadState to idle. Taps on rows, portraits and message areas build
 * Intents from the entry's link type and discuz id.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.InvitedExportsDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.DietitianDiscuzModel;
import com.zl.bulogame.po.InvitedExportsMode;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 营养专家
public class FragmentDietitian extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener,
		LoadingCover.OnCoverClickListener {
	private static final String TAG = Dietitian3.class.getSimpleName();

	private AsyncHttpClient httpClient;
	/**
	 * One handler instance serves every request from this view; it reaches the fragment through
	 * its owner field until onDestroyView releases it.
	 */
	private HttpHandler responseHandler;

	/**
	 * Rows the adapter draws, replaced as a whole from cachedList and never appended to, so
	 * adapter positions match list indexes.
	 */
	private List invitations;// 帖子列表
	/**
	 * Holds the latest parsed result, either from the local DAO or the server.
	 * HttpHandler.done empties it after every request.
	 */
	private List cachedList;// 服务端获取的帖子列表

	private DisplayImageOptions imageOptions;
	private LayoutInflater inflater;

	private PullToRefreshListView listView; 
	private LoadingCover loadingCover; 
	private MyAdapter adapter; 
	private QuickNavigateWidget quickNavigate; 
	private InvitedExportsDao cacheManager;
	// -1: idle, 0: initial load, 1: pull to refresh
	private int loadState = -1; 

	private int pageNo = 1; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.activity_dietitian, null);
		init(v);
		return v;
	}

	private void init(View v) {

		inflater = getActivity().getLayoutInflater();
		httpClient = SingtonAsyncHttpClient.getInstance(); 
		responseHandler = new HttpHandler(this); 

		imageOptions = buildImageOptions();

		invitations = new ArrayList();
		cachedList = new ArrayList();

		listView = (PullToRefreshListView) v.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		View headerView = inflater.inflate(
				R.layout.fragment_dietition_header, null);
		RelativeLayout rlSeekRecord = (RelativeLayout) headerView
				.findViewById(R.id.rl_seek_record);
		// The header becomes part of the inner ListView, so click positions count it; onItemClick
		// therefore indexes rows by id rather than by position.
		listView.getRefreshableView().addHeaderView(headerView);
		// Offsets the inner list's initial vertical scroll by AppUtil.dipToPx(50), keeping the
		// current horizontal scroll.
		listView.getRefreshableView().scrollTo(
				listView.getRefreshableView().getScrollX(),
				AppUtil.dipToPx(getActivity(), 50.0F));
		rlSeekRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no logged-in user, Login is opened with enterType 1 instead of the seek
				// record screen.
				if (Global.get().getUserinfo() == null) {
					Intent intent = new Intent(getActivity(), Login.class);
					intent.putExtra("enterType", 1);
					startActivity(intent);
				} else {
					startActivity(new Intent(getActivity(),
							SeekRecordActivity.class));
				}
			}
		});
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);

		quickNavigate = (QuickNavigateWidget) inflater.inflate(
				R.layout.quick_navigate, null);

		loadingCover = (LoadingCover) v
				.findViewById(R.id.layout_loading_cover); 
		loadingCover.setOnCoverClickListener(this);
		// The cover starts in its loading state and is finished only when cached rows exist or a
		// response with ret 0 or 4 arrives.
		loadingCover.onStart();

		cacheManager = new InvitedExportsDao(getActivity());
		cachedList = cacheManager.loadInvitedExports();
		// The DAO result may be null or empty; both fall to the initial-load branch.
		if (cachedList != null && cachedList.size() > 0) {
			invitations.clear();
			invitations.addAll(cachedList);

			loadingCover.onFinish();

			// Refetch only when the saved time is more than 600000 ms (10 minutes) old. With no
			// saved time the default is now, so the difference is about zero and nothing is
			// fetched. Example: saved 11 minutes ago gives 660000 > 600000, so a state-1 load
			// starts while the cached rows stay visible.
			if (System.currentTimeMillis()
					- Prefs.getLong(
							"dietitian2_refresh_time",
							System.currentTimeMillis()) > 600000L
					&& loadState == -1) {
				loadState = 1; 
				loadDataFromServer();
			}
		} else {
			// With nothing cached, state 0 routes any failure to the cover, which stays in its
			// loading state meanwhile.
			if (loadState == -1) {
				loadState = 0; 
				loadDataFromServer();
			}
		}

	}

	/**
	 * 释放资源
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Resetting to idle and releasing the handler makes late responses do nothing instead of
		// touching views that are gone; init creates a fresh handler for a recreated view.
		loadState = -1;
		responseHandler.release(); 
		ViewUtil.recycleView(listView); 
		System.gc();
	}

	@Override
	public void onClick(View v) {
		// Click handler shared by row sub-views whose tag holds the row model; getView tags them
		// with InvitedExportsMode, and DietitianDiscuzModel tags take their own branches.
		switch (v.getId()) {
		case R.id.iv_portrait: 
			int uid;
			Object tag = v.getTag();
			if (tag instanceof DietitianDiscuzModel) {
				DietitianDiscuzModel item = (DietitianDiscuzModel) tag;
				uid = item.getUid();
			} else {
				InvitedExportsMode item = (InvitedExportsMode) tag;
				uid = item.getUid();
			}
			// The current user's own id opens MyProfileSelf, and any other id opens
			// MyProfileOther; both receive the id as fuid.
			if (uid == Global.get().getUid()) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), MyProfileSelf.class);
				intent.putExtra("fuid", uid);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(getActivity(), MyProfileOther.class);
				intent.putExtra("fuid", uid);
				startActivity(intent);
			}
			break;
		case R.id.tv_message: { 
			Object tag0 = v.getTag();
			if (tag0 instanceof DietitianDiscuzModel) {
				DietitianDiscuzModel item = (DietitianDiscuzModel) tag0;
				int discuzId = item.getDiscuzId();

				// Discuz id 39 opens SecretCommunity with only its name; every other board opens
				// GameDiscuz with the model's sign, post count and icon.
				if (discuzId == 39) { 
					Intent intent = new Intent(getActivity(),
							SecretCommunity.class);
					intent.putExtra("name", item.getDiscuzName());
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), GameDiscuz.class);
					intent.putExtra("discuzId", discuzId);
					intent.putExtra("name", item.getDiscuzName());
					intent.putExtra("sign", item.getBoardMood());
					intent.putExtra("invitationCount", item.getTieCounts());
					intent.putExtra("icon", item.getDiscuzIcon());
					intent.putExtra("canSubscribe", false); 
					startActivity(intent);
					Logger.log(TAG, "进入的坛子");
				}
			} else {
				InvitedExportsMode item = (InvitedExportsMode) tag0;

				Intent meintent = new Intent();
				// Same routing as onItemClick, driven by the tapped sub-view's tag instead of the
				// row id.
				if (item.getLinktype() == 0) {
					if (item.getDiscuzId() == 39) {
						meintent.setClass(getActivity(),
								SecretCommunity.class);
						meintent.putExtra("name", item.getDiscuzName());

					} else {

						meintent.setClass(getActivity(), GameDiscuz.class);
						meintent.putExtra("discuzId", item.getDiscuzId());
						meintent.putExtra("name", item.getDiscuzName());

						meintent.putExtra("sign", "");
						meintent.putExtra("invitationCount", 0);
						meintent.putExtra("icon", "");
						meintent.putExtra("canSubscribe", false); 
					}
					meintent.putExtra("property", 2);
				} else if (item.getType() == 0) {
					meintent.setClass(getActivity(), InvitationDetail.class);
					meintent.putExtra("discuz_id", item.getDiscuzId());
					meintent.putExtra("tie_id", item.getTieId());
				} else {
					meintent.setClass(getActivity(), NewsInvitation.class);
					String content = item.getUrl();
					// The URL field is split on '|' and the second piece is used, e.g. "a|b|c"
					// gives "b".
					String[] contents = content.split("\\|");
					String web_url = contents[1];
					meintent.putExtra("url", web_url);
					meintent.putExtra("reply", item.getReplyCount());
					meintent.putExtra("topicId", item.getTieId());
					meintent.putExtra("discuzId", item.getDiscuzId());
					meintent.putExtra("title", item.getTitle());
				}
				startActivity(meintent);
			}
		}
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Header rows report a negative id and row ids equal adapter positions, so this check
		// drops header taps and ids past the list end.
		if (id < 0 || id >= this.invitations.size())
			return;
		InvitedExportsMode item = (InvitedExportsMode) this.invitations
				.get((int) id);

		Intent meintent = new Intent();
		// Link type 0 opens the board itself, with empty sign and icon, count 0 and property 2;
		// otherwise type 0 opens the post detail, and any other type opens a news page whose URL
		// is the second '|' piece of the url field.
		if (item.getLinktype() == 0) {
			if (item.getDiscuzId() == 39) {
				meintent.setClass(getActivity(), SecretCommunity.class);
				meintent.putExtra("name", item.getDiscuzName());

			} else {

				meintent.setClass(getActivity(), GameDiscuz.class);
				meintent.putExtra("discuzId", item.getDiscuzId());
				meintent.putExtra("name", item.getDiscuzName());

				meintent.putExtra("sign", "");
				meintent.putExtra("invitationCount", 0);
				meintent.putExtra("icon", "");
				meintent.putExtra("canSubscribe", false); 
			}
			meintent.putExtra("property", 2);
		} else if (item.getType() == 0) {
			meintent.setClass(getActivity(), InvitationDetail.class);
			meintent.putExtra("discuz_id", item.getDiscuzId());
			meintent.putExtra("tie_id", item.getTieId());
		} else {
			meintent.setClass(getActivity(), NewsInvitation.class);
			String content = item.getUrl();
			String[] contents = content.split("\\|");
			String web_url = contents[1];
			meintent.putExtra("url", web_url);
			meintent.putExtra("reply", item.getReplyCount());
			meintent.putExtra("topicId", item.getTieId());
			meintent.putExtra("discuzId", item.getDiscuzId());
			meintent.putExtra("title", item.getTitle());
		}
		startActivity(meintent);

	}

	@Override
	public void onCoverClick() {
		// A cover tap retries only when no request is running; state 0 sends a failure back to the
		// cover.
		if (loadState == -1) {
			loadState = 0; 
			loadingCover.onStart();
			loadDataFromServer();
		}
	}

	private DisplayImageOptions buildImageOptions() {
		// Images use full ARGB_8888 colour and memory and disc caching. A square placeholder shows
		// while loading, and a fail image shows on error or an empty URI. Bitmaps are subsampled
		// by whole factors and drawn with a corner radius of 5.
		return new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.ic_load_image_square_default)
				.showImageOnFail(R.drawable.ic_load_image_square_fail)
				.showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new RoundedBitmapDisplayer(5)).build();
	}

	/**
	 * ret 0 and 4 close the cover, and 2 leaves it untouched. Any other code shows the cover's
	 * failure state when no rows are shown.
	 */
	private void acquireDataFinish(int reqStatus) {
		switch (reqStatus) {
		case 0:
		case 4:
			loadingCover.onFinish();
			break;
		case 2:
			break;
		default:
			if (invitations.isEmpty())
				loadingCover.onFailed();
			break;
		}
	}

	private void checkPullToRefresh(int reqStatus) {
		// Only pull refreshes (state 1) touch the refresh header: ret 0 and 4 set the success
		// label, any other value the failure label, and onRefreshComplete then closes the header
		// in both cases.
		if (loadState == 1) {

			switch (reqStatus) {
			case 0:
			case 4:
				listView.getLoadingLayoutProxy(true, false)
						.setRefreshingLabel("刷新成功");
				break;
			default:
				listView.getLoadingLayoutProxy(true, false)
						.setRefreshingLabel("刷新失败");
				break;
			}
			listView.onRefreshComplete();
		}
	}

	private void loadDataFromServer() {
		String url = "";

		// No request is sent, so HttpHandler.done never runs. The state must be reset to idle
		// here, or every later load would be blocked.
		if (!AppUtil.isNetworkAvailable(getActivity())) {

			switch (loadState) {
			case 0:
				loadingCover.onFailed();
				break;
			case 1:
				listView.getLoadingLayoutProxy(true, false)
						.setRefreshingLabel("刷新失败");
				listView.onRefreshComplete();
				break;
			}
			loadState = -1; 

		} else {
			url = "http://app.example/index.php/invitaion/nutritionist_notes"; 
			// The result arrives in responseHandler; loadState stays non-idle until its done runs.
			httpClient.get(url, responseHandler); 
			Logger.log(TAG, "url = " + url);
		}
	}

	/**
	 * Static, so it keeps no implicit reference to the fragment; it reaches the fragment only
	 * through owner, which release clears, and each callback checks owner before using it.
	 */
	private static class HttpHandler extends JsonHttpResponseHandler { 

		private FragmentDietitian owner; 

		public HttpHandler(FragmentDietitian owner) {
			this.owner = owner;
		}

		public void release() {
			owner = null;
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {

			if (owner != null) {

				try {
					// getInt and getString throw JSONException when ret or msg is absent, which
					// leads to the catch block and onFailure.
					int reqStatus = response.getInt("ret");
					String msg = response.getString("msg");
					Logger.log(TAG, "专栏帖子列表服务器reqStatus = " + reqStatus);
					Logger.log(TAG, "专栏帖子列表服务器msg = " + msg);

					if (reqStatus == 0) {
						JSONArray jsonArray = response.getJSONObject("result")
								.getJSONArray("notes"); 
						// Only ret 0 parses rows, and they replace the displayed list only while a
						// load is in progress (state 0 or 1).
						owner.cachedList = InvitedExportsMode.parseArray(
								jsonArray, new ArrayList());

						if (owner.loadState == 0
								|| owner.loadState == 1) {
							owner.invitations.clear();
							owner.invitations.addAll(owner.cachedList);
							// The DAO copy and the refresh timestamp are saved together, so the
							// next init shows these rows and measures the ten-minute window from
							// this moment.
							owner.cacheManager
									.replaceInvitedExports(owner.invitations);
							Prefs.putLong(
									"dietitian2_refresh_time",
									System.currentTimeMillis());
							owner.adapter.notifyDataSetChanged();
						}
					}

					// Both calls run before done resets loadState, so checkPullToRefresh still
					// sees state 1 for a pull refresh.
					owner.acquireDataFinish(reqStatus);
					owner.checkPullToRefresh(reqStatus);
					done();

				} catch (JSONException ex) {
					ex.printStackTrace();
					// onFailure reports according to loadState and then calls done, so even a
					// malformed body returns the fragment to idle.
					onFailure(ex);
				}
			}

		}

		// Runs at the end of onSuccess and onFailure (loopj 1.4.4 calls onFinish before the parsed
		// JSON arrives) and returns the fragment to idle, so new requests can start.
		void done() {
			if (owner != null) {
				owner.loadState = -1; 
				owner.cachedList.clear();
			}
		}

		@Override
		public void onFailure(Throwable e) { 
			Logger.log(e); 
			if (owner != null) {

				// State 0 marks the cover as failed; state 1 sets the failure label and closes the
				// refresh header; idle changes no view.
				switch (owner.loadState) {
				case 0:
					owner.loadingCover.onFailed();
					break;
				case 1:
					owner.listView.getLoadingLayoutProxy(true, false)
							.setRefreshingLabel("刷新失败");
					owner.listView.onRefreshComplete();
					break;
				}
			}
			// Called outside the owner check because done makes its own check.
			done();
		}

	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {

		// A pull starts a request only when idle; state 1 makes the outcome appear on the refresh
		// header.
		if (loadState == -1) {
			loadState = 1;
			loadDataFromServer();
		}
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return invitations.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			// Ids equal positions, which onItemClick uses directly as indexes into invitations.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A fresh row is inflated and its child views are looked up once; recycled rows get
			// them back from the holder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.dietitian2_item, null);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.tv_nickname);
				holder.intro = (TextView) convertView
						.findViewById(R.id.tv_intro);
				holder.age = (TextView) convertView.findViewById(R.id.tv_age);
				holder.level = (TextView) convertView
						.findViewById(R.id.tv_level);
				holder.latestInvitation = (TextView) convertView
						.findViewById(R.id.tv_latest_invitation);
				holder.portrait = (ImageView) convertView
						.findViewById(R.id.iv_portrait);
				holder.message = (RelativeLayout) convertView
						.findViewById(R.id.tv_message);
				holder.newFlag = (LinearLayout) convertView
						.findViewById(R.id.layout_new_flag);
				holder.job = (TextView) convertView.findViewById(R.id.tv_job);
				holder.gender = (ImageView) convertView
						.findViewById(R.id.iv_gender);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			InvitedExportsMode item = (InvitedExportsMode) invitations
					.get(position);
			// For discuz id 39 the subject and the nickname swap text views.
			if (item.getDiscuzId() == 39) {
				holder.nickname.setText(item.getSubject());
				holder.job.setText(item.getNickName());
			} else {
				holder.nickname.setText(item.getNickName());
				holder.job.setText(item.getSubject());
			}
			holder.intro.setText(item.getDescription());
			holder.latestInvitation.setText(item.getLastTitle());
			// The level text appends the model's nutritionist value, e.g. 3 gives "认证专家 LV3".
			holder.level.setText("认证专家 LV" + item.getNutritionist());
			// Gender 1 shows the male icon; any other value shows the female icon.
			if (item.getGender() == 1) {
				holder.gender.setBackgroundResource(R.drawable.ic_main_male);
			} else {
				holder.gender.setBackgroundResource(R.drawable.ic_main_female);
			}

			ImageLoader.getInstance().displayImage(item.getFace(),
					holder.portrait, imageOptions);
			// Tags are reset on every bind because a recycled view still carries the previous
			// row's model, and onClick reads the model from the tag.
			holder.message.setTag(item);
			holder.message.setOnClickListener(FragmentDietitian.this);
			holder.portrait.setTag(item);
			holder.portrait.setOnClickListener(FragmentDietitian.this);
			holder.newFlag.setTag(item);
			holder.newFlag.setOnClickListener(FragmentDietitian.this);
			holder.latestInvitation.setTag(item);
			// This route uses the latest-post fields (tie type and topic id) instead of the row's
			// link type. A nonzero tie type base64-decodes the last content and takes its second
			// '|' piece as the news URL.
			holder.latestInvitation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InvitedExportsMode item = (InvitedExportsMode) v.getTag();

					Intent meintent = new Intent();
					if (item.getTieType() == 0) {
						meintent.setClass(getActivity(), InvitationDetail.class);
						meintent.putExtra("discuz_id", item.getDiscuzId());
						meintent.putExtra("tie_id", item.getTopicId());
					} else {

						meintent.setClass(getActivity(), NewsInvitation.class);
						String content = AppUtil.base64Decode(item
								.getLastContent());
						String[] contents = content.split("\\|");
						String web_url = contents[1];
						meintent.putExtra("url", web_url);
						meintent.putExtra("reply", item.getTieCount());
						meintent.putExtra("discuzId", item.getDiscuzId());
						meintent.putExtra("topicId", item.getTopicId());
						meintent.putExtra("title", item.getTitle());
					}
					startActivity(meintent);
				}
			});

			return convertView;
		}

	}

	/**
	 * Holds a row's child views inside that row's tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	private static class ViewHolder {
		TextView nickname;
		TextView intro;
		TextView age;
		TextView level;
		TextView latestInvitation;
		TextView job;
		ImageView gender;
		ImageView portrait;
		RelativeLayout message;
		LinearLayout newFlag;
	}
}
