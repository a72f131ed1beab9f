/*
 * Handles the profile detail reply and reports the outcome to the given LoginCallback. On ret 0 it
 * parses result through UserinfoDao, caches the Userinfo, asks Global to reload its Userinfo,
 * evicts the face from the image memory cache, stores uid and login type in Prefs and calls
 * registerPush before reporting 0. Other ret values pass through, JSON errors give -1 and
 * transport failures 48.
 */
package com.zl.bulogame.event;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class ProfileDetailHandler extends JsonHttpResponseHandler {
    final UserManager userManager;
    private final UserManager.LoginCallback callback;

    ProfileDetailHandler(UserManager userManager, UserManager.LoginCallback loginCallback)
    {
        this.userManager = userManager;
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
			    UserinfoDao userinfoDao = new UserinfoDao(userManager.context);
			    Userinfo userinfo = userinfoDao.parseUserinfo(result);
			    userinfoDao.cacheUserinfo(userinfo);
			    Global.get().getUserinfo(true);
			    // Eviction stops the image loader from showing a face image held in memory under
			    // this key.
			    MemoryCacheUtils.removeFromCache(userinfo.getFace(), ImageLoader.getInstance().getMemoryCache());
			    // These are the same Prefs keys the login handlers in UserManager write, and they
			    // are set before registerPush runs.
			    Prefs.putInt("user.uid", userinfo.getUid());
			    Prefs.putInt("user.type", userinfo.getLoginType());
			    Global.get().registerPush();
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
