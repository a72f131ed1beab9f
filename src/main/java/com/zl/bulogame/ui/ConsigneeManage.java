/*
 * Loads the address book from the mall server into two parallel lists. Parsed ConsigneeInfo
 * objects drive the rows, and the raw JSON objects are what get handed back to callers. A picked
 * row returns result 105 with its JSON under "consignee". An add that ends with result 104 is
 * forwarded unchanged and closes this screen. An edit ending with 105 triggers a reload. The
 * matching indices of the two lists are what let an adapter position find its raw JSON.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ConsigneeInfo;
import com.zl.bulogame.response.ConsigneeHandler;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址管理：列出地址簿，点选一项以 105 ("consignee") 返回确认订单；
 * 新增的地址以 104 ("receiver") 直接返回使用；编辑后刷新列表。
 */
public class ConsigneeManage extends BaseActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, LoadingCover.OnCoverClickListener {

	private static final String TAG = ConsigneeManage.class.getSimpleName();
	/**
	 * The two request codes are distinct, but onActivityResult dispatches on the result code.
	 */
	private static final int REQUEST_ADD = 1;
	private static final int REQUEST_EDIT = 2;

	private LoadingCover loadingCover;
	private ListView listView;
	private TextView emptyView;
	private OfflineView offlineView;
	private AddressAdapter adapter;
	/** 地址与服务器返回的原始 JSON 一一对应 */
	List consignees = new ArrayList();
	/**
	 * Holds the JSONObject at the same index as its ConsigneeInfo in consignees.
	 */
	List rawItems = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consignee_manage);
		actionBar.setTitle("收货地址");
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		listView = (ListView) findViewById(R.id.lv_consignee);
		emptyView = (TextView) findViewById(R.id.tv_empty);
		adapter = new AddressAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		findViewById(R.id.btn_add_address).setOnClickListener(this);
		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);
		loadAddresses();
	}

	final void loadAddresses() {
		// The cover is shown on every load, including reloads after an edit.
		loadingCover.setVisibility(View.VISIBLE);
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			loadingCover.onFailed("无法检测到可用网络");
			return;
		}
		loadingCover.onStart();
		// Sets the shared client's cookie store before each request so the call carries the login
		// session.
		SingtonAsyncHttpClient.getInstance().setCookieStore(Global.get().getCookie());
		SingtonAsyncHttpClient.getInstance().get("http://mall.example/mall/myorders/addresslist",
				new AddressListHandler());
	}

	private class AddressListHandler extends ConsigneeHandler {
		/**
		 * Raw result array from the last successful response, read back by onConsigneeSuccess.
		 */
		private JSONArray raw;

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			raw = response.optJSONArray("result");
			// raw is set before delegating to the parent handler, so onConsigneeSuccess can read
			// it.
			super.onSuccess(statusCode, response);
		}

		@Override
		public void onConsigneeSuccess(List list) {
			// Both lists are rebuilt from raw rather than from the list argument, so they always
			// have the same length.
			consignees.clear();
			rawItems.clear();
			// 与 ConsigneeInfo.parseArray 一样跳过空项，让原始 JSON 与解析结果对齐
			for (int i = 0; raw != null && i < raw.length(); i++) {
				JSONObject item = raw.optJSONObject(i);
				try {
					// A null parse result or a JSONException skips only that item, and it skips it
					// in both lists.
					ConsigneeInfo info = ConsigneeInfo.parse1(item);
					if (info != null) {
						consignees.add(info);
						rawItems.add(item);
					}
				} catch (JSONException e) {
					Logger.log(e);
				}
			}
			loadingCover.onFinish();
			loadingCover.setVisibility(View.GONE);
			emptyView.setVisibility(consignees.size() == 0 ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onConsigneeFailure(int ret) {
			// ret 2 opens the offline dialog. Any other failure code offers a tap to retry.
			if (ret == 2) {
				loadingCover.onFailed();
				offlineView.show();
			} else {
				loadingCover.onFailed("加载失败，点击重试");
			}
		}

		@Override
		public void onError(Throwable e) {
			loadingCover.onFailed("加载失败，点击重试");
		}
	}

	@Override
	public void onCoverClick() {
		loadAddresses();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// Position indexes rawItems directly. No header is added to this ListView, so positions
		// match the lists.
		data.putExtra("consignee", rawItems.get(position).toString());
		setResult(105, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_add_address) {
			Intent intent = new Intent(this, SetupAddress.class);
			// isSelect is 1 only when the address book is empty.
			intent.putExtra("isSelect", consignees.size() == 0 ? 1 : 0);
			startActivityForResult(intent, REQUEST_ADD);
		} else if (v.getTag() instanceof Integer) {
			int position = (Integer) v.getTag();
			Intent intent = new Intent(this, SetupAddress.class);
			intent.putExtra("edit", true);
			intent.putExtra("consignee", rawItems.get(position).toString());
			startActivityForResult(intent, REQUEST_EDIT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 104 passes the same data Intent straight back to the caller.
		switch (resultCode) {
		case 104: // 新增的地址直接使用
			setResult(104, data);
			finish();
			break;
		case 105: // 地址已修改
			loadAddresses();
			break;
		default:
			break;
		}
	}

	class AddressAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return consignees.size();
		}

		@Override
		public Object getItem(int position) {
			return consignees.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ConsigneeManage.this).inflate(R.layout.consignee_item, parent, false);
			}
			ConsigneeInfo info = (ConsigneeInfo) consignees.get(position);
			((TextView) convertView.findViewById(R.id.tv_receiver)).setText(info.getReceiver());
			((TextView) convertView.findViewById(R.id.tv_phone)).setText(info.getPhone());
			((TextView) convertView.findViewById(R.id.tv_address)).setText(info.getFullAddress());
			// The default badge shows when isSelected is 1.
			convertView.findViewById(R.id.tv_default).setVisibility(
					info.getIsSelected() == 1 ? View.VISIBLE : View.GONE);
			View editButton = convertView.findViewById(R.id.btn_edit);
			// The tag is reset on every getView because rows are recycled, and a stale tag would
			// open the wrong address.
			editButton.setTag(position);
			editButton.setOnClickListener(ConsigneeManage.this);
			return convertView;
		}
	}
}
