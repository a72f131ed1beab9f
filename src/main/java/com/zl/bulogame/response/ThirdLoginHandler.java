/*
 * Completes a third-party login from the server reply. When "ret" is 0, parseThirdLoginResponse
 * resets local session state, stores the cookie and token, reports the user, then registers push
 * and saves the user's id and login type in Prefs. A "ret" of 3 calls onSmsCodeError, and every
 * other code or JSON error calls onResponseFailed. This handler overrides the header-aware
 * onSuccess and the two-argument onFailure instead of the overloads used by its siblings.
 */
package com.zl.bulogame.response;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.UserinfoDao2;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ThirdLoginHandler extends BaseResponseHandler {

    public abstract void onResponseSuccess(Userinfo userinfo);
    public abstract void onSmsCodeError();

    /**
     * Emptied so that subclasses need not implement it; this handler never dispatches to
     * onNoMoreData or onOffline itself.
     */
    @Override
    public void onNoMoreData() {
    }

    @Override
    public void onOffline() {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            int status = response.getInt("ret");
            switch (status) {
                case 0:
                    parseThirdLoginResponse(headers, response);
                    break;

                case 1:
                    onResponseFailed();
                    break;

                case 3:
                    onSmsCodeError();
                    break;

                default:
                    onResponseFailed();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onResponseFailed();
        }
    }

    @Override
    public void onFailure(Throwable error, String responseString) {
        super.onFailure(error, responseString);
        onResponseFailed();
    }

    /**
     * Order matters here. cidName is read before cleanResidualData, so registerPush gets the value
     * stored before the cleanup. The cookie is saved from the headers before resetCookie applies
     * the token. onResponseSuccess runs before "user.uid" and "user.type" are written, so at that
     * point Prefs still holds the earlier values. If "result" or "token" is missing,
     * cleanResidualData has already run when onResponseFailed is reached.
     */
    private void parseThirdLoginResponse(Header[] headers, JSONObject response) throws JSONException { 
        String cidName = Prefs.getString("gt_cid_name", "");
        Global.get().cleanResidualData();
        Userinfo info = UserinfoDao2.parseUserinfo(response);
        JSONObject resultObject = response.getJSONObject("result");
        String token = resultObject.getString("token");
        Global.get().saveCookie(headers, info.getUid(), info.getLoginType());
        Global.get().resetCookie(token);
        onResponseSuccess(info);
        Global.get().registerPush(cidName);
        Global.get().addSystemHelper();
        Prefs.putInt("user.uid", info.getUid());
        Prefs.putInt("user.type", info.getLoginType());
    }

}
