/*
 * Parses a forum board page. On ret 0 it reads the page number, a head model built from the whole
 * result object, and the topic list from result.topic_list, and passes them to onResponseSuccess.
 * The context and ids from the constructor serve only to feed the topic parser. Ret 2 goes to
 * onOffline, 4 to onNoMoreData, and other codes and failures to onResponseFailed.
 */
package com.zl.bulogame.response;

import android.content.Context;

import com.zl.bulogame.po.GameDiscuzHeadModel;
import com.zl.bulogame.po.GameDiscuzInvitationModel;
import com.zl.bulogame.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GameDiscuzHandler extends BaseResponseHandler {

	private static final String TAG = GameDiscuzHandler.class.getSimpleName();
	public LoadMode listener;
	private Context context;
	private int forumId;
	public int boardId;
	private int categoryId;
	/**
	 * Parameters arrive as category, forum, board, but the topic parser receives them as forum,
	 * board, category, so keep both orders straight when changing either.
	 */
	public GameDiscuzHandler(Context context, int categoryId,int forumId, int boardId,LoadMode listener) {
		super();
		this.context = context;
		this.categoryId=categoryId;
		this.forumId=forumId;
		this.boardId=boardId;
		this.listener=listener;
	}

	public abstract void onResponseSuccess(int page,
			GameDiscuzHeadModel head, List invitations);

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			int ret = response.getInt("ret");
			String msg = response.getString("msg");
			Logger.log(TAG, "坛子服务器status = " + ret);
			Logger.log(TAG, "坛子服务器msg = " + msg);
			switch (ret) {
			case 0:
				JSONObject result = response.getJSONObject("result");
				onResponseSuccess(result.getInt("page"), // 当前页码
						GameDiscuzHeadModel.parse(result), // 头部信息
						GameDiscuzInvitationModel.parse(result.getJSONArray("topic_list"),
								context, forumId, boardId, categoryId)); // 帖子列表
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
