/*
 * Handles the reply to a face upload for one uid and reports the outcome to the given
 * LoginCallback. On ret 0 the returned face value is evicted from the image loader's memory cache,
 * written to that uid's stored Userinfo row and to Global's Userinfo, and 0 is reported. Other ret
 * values pass through, JSON errors give -1 and transport failures 48.
 */
package com.zl.bulogame.event;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class FaceUploadHandler extends JsonHttpResponseHandler {
    final UserManager userManager;
    private final int uid;
    private final UserManager.LoginCallback callback;

    FaceUploadHandler(UserManager userManager, int uid, UserManager.LoginCallback loginCallback)
    {
        this.userManager = userManager;
        this.uid = uid;
        callback = loginCallback;
    }

    @Override
    public void onFailure(Throwable error, String responseString)
    {
        callback.onComplete(48);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
    {
        int ret;
        try {
			ret = response.getInt("ret");
			if (ret == 0)
			{
			    JSONObject result = response.getJSONObject("result");
			    String face = result.getString("face");
			    // Evicted so the next display of this face is not served from the memory cache.
			    MemoryCacheUtils.removeFromCache(face, ImageLoader.getInstance().getMemoryCache());
			    FinalDb finalDb = FinalDb.create(userManager.context);
			    Userinfo userinfo = (Userinfo)finalDb.getUnique(Userinfo.class, (new StringBuilder("uid=")).append(uid).toString());
			    // With no stored row for the uid, neither the database nor Global changes, yet 0
			    // is still reported.
			    if (userinfo != null)
			    {
			        finalDb.updateColumnById(Userinfo.class, userinfo.getId(), "face", face);
			        Global.get().getUserinfo().setFace(face);
			    }
			    callback.onComplete(0);
			} else
			{
			    callback.onComplete(ret);
			}
		} catch (JSONException e) {
			callback.onComplete(-1);
		}
    }
}
