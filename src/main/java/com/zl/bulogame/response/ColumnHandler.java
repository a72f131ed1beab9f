/*
 * Parses the column listing reply. On ret 0 it builds categories from result.tag_cat_list and
 * adverts from result.tag_cat_ad and passes both to onResponseSuccess. Ret 2 and 4 map to
 * onOffline and onNoMoreData, while other codes and any parse or transport error map to
 * onResponseFailed.
 */
package com.zl.bulogame.response;

import com.zl.bulogame.po.ColumnCategoriesModelV2;
import com.zl.bulogame.po.MallAdvertModel;
import com.zl.bulogame.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ColumnHandler extends BaseResponseHandler {

	private static final String TAG = ColumnHandler.class.getSimpleName();

	public abstract void onResponseSuccess(List<ColumnCategoriesModelV2> categories, List<MallAdvertModel> adverts);
	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			int ret = response.getInt("ret");
			// "msg" is read before the switch, so a reply without it fails even when ret is 0.
			String msg = response.getString("msg");
			Logger.log(TAG, "专栏服务器status = " + ret);
			Logger.log(TAG, "专栏服务器msg = " + msg);
			switch (ret) {
			case 0:
				JSONObject result = response.getJSONObject("result");
				onResponseSuccess(ColumnCategoriesModelV2.parse(result
						.getJSONArray("tag_cat_list")), MallAdvertModel
						.parseArray(result.getJSONArray("tag_cat_ad"), 6));
				break;
			case 2:
				onOffline();
				break;
			case 4:
				onNoMoreData();
				break;
			default:
				onResponseFailed();
				break;
			}
		} catch (JSONException e) {
			onFailure(e);
		}
	}

	public void onFinish() {
		Logger.log(TAG, TAG + "onFinish");
	};

	@Override
	public void onFailure(Throwable e) {
		Logger.log(e);
		onResponseFailed();
	}

}
