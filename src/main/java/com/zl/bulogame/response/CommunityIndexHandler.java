/*
 * Parses the community index reply into four lists and passes them to onResponseSuccess on ret 0:
 * adverts from result.discuz_ad, posts from result.discuz_lists built with the constructor's
 * context and board id, categories from result.categories, and index adverts from result.index_ad.
 * Ret 2 and 4 go to onOffline and onNoMoreData; other codes, parse errors and transport failures
 * go to onResponseFailed.
 */
package com.zl.bulogame.response;

import android.content.Context;

import com.zl.bulogame.po.CommunityCategory;
import com.zl.bulogame.po.DiscuzModel;
import com.zl.bulogame.po.MallAdvertModel;
import com.zl.bulogame.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区首页接口
 * 
 */
public abstract class CommunityIndexHandler extends BaseResponseHandler {

	private static final String TAG = CommunityIndexHandler.class
			.getSimpleName();
	/**
	 * Public and only assigned by the constructor; nothing in this class reads it.
	 */
	public LoadMode listener;
	private int boardId;
	private Context context;

	public CommunityIndexHandler(Context context, LoadMode listener, int boardId) {
		super();
		this.context = context;
		this.boardId = boardId;
		this.listener = listener;
	}

	public abstract void onResponseSuccess(List adverts,
			List discuzList, List categories,
			List indexAdverts);

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			int ret = response.getInt("ret");
			String msg = response.getString("msg");
			Logger.log(TAG, "社区服务器status = " + ret);
			Logger.log(TAG, "社区服务器msg = " + msg);
			switch (ret) {
			case 0:
				JSONObject result = response.getJSONObject("result");
				// All four arrays are required. If any key is missing, the subclass gets
				// onResponseFailed rather than partial data.
				onResponseSuccess(MallAdvertModel.parseArray(
						result.getJSONArray("discuz_ad"), 2), // 广告
						DiscuzModel.parseArray(
								result.getJSONArray("discuz_lists"),
								context, boardId), // 社区列表
						CommunityCategory.parse(result
								.getJSONArray("categories")), // 分类
						MallAdvertModel.parseArray(
								result.getJSONArray("index_ad"), 1)); // 首页广告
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

	@Override
	public void onFailure(Throwable e) {
		Logger.log(e);
		onResponseFailed();
	}
}
