/*
 * Shares a forum post through ShareSDK and reports the outcome as a short-lived system
 * notification. sharePost either reuses the cached shareContent or fetches it with
 * requestShareInfo, whose ShareRequestHandler parses the reply, caches it and calls doShare.
 * doShare fills the share parameters and registers this object as the platform's listener. The
 * listener callbacks post messages through UIHandler to handleMessage, which picks a string
 * resource and calls showNotice. showNotice then posts a delayed message back to handleMessage
 * that cancels the notification.
 */
package com.zl.bulogame.event;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.SingtonAsyncHttpClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareManager2 implements Handler.Callback,
        PlatformActionListener {
    private Context appContext;
    private Activity activity;
    /**
     * Share data of the last post fetched; sharePost reuses it when both ids match.
     */
    ShareContent shareContent;

    /**
     * Shown and dismissed by ShareRequestHandler around the share-info request; it may stay null.
     */
    Dialog progressDialog;

    public ShareManager2(Activity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
    }

    public void setProgressDialog(Dialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void sharePost(String platform, int discuzId, int tieId) {
        // Example: after sharing post discuzId 7, tieId 42, a second call with 7 and 42 skips the
        // network and only swaps the platform name; any other pair fetches the data again.
        if (shareContent != null && shareContent.discuzId == discuzId && shareContent.tieId == tieId) {
            shareContent.platform = platform;
            doShare(shareContent);
        } else {
            requestShareInfo(platform, discuzId + "", tieId + "");
        }
    }

    /**
     * Title and text fall back to each other and then to a fixed default: with an empty title and
     * content "abc", both become "abc"; when both are empty, both use the default.
     */
    void doShare(ShareContent shareContent) {
        SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
        if (TextUtils.isEmpty(shareContent.title)) {
            if (TextUtils.isEmpty(shareContent.content)) {
                sp.setTitle("来自健康达人的分享");
            } else {
                sp.setTitle(shareContent.content);
            }
        } else {
            sp.setTitle(shareContent.title);
        }
        sp.setTitleUrl(shareContent.url);
        if (TextUtils.isEmpty(shareContent.content)) {
            if (TextUtils.isEmpty(shareContent.title)) {
                sp.setText("来自健康达人的分享");
            } else {
                sp.setText(shareContent.title);
            }
        } else {
            sp.setText(shareContent.content);
        }
        // Without a picture, the poster's face image is used instead and a warning is logged.
        if (TextUtils.isEmpty(shareContent.picUrl)) {
            sp.setImageUrl(shareContent.faceUrl);
            Log.w("ShareManager", "PIC 为空");
        } else {
            sp.setImageUrl(shareContent.picUrl);
        }
        // The site name comes from the app_name resource; site and title both link to the post
        // url.
        sp.setSite(activity.getResources().getString(R.string.app_name));
        sp.setSiteUrl(shareContent.url);

        // The platform is looked up by the name the caller passed, while the parameters are always
        // built as SinaWeibo.ShareParams; results arrive through the three listener methods below.
        Platform platform = ShareSDK.getPlatform(activity, shareContent.platform);
        platform.setPlatformActionListener(this);
        // 执行图文分享
        platform.share(sp);
    }

    /**
     * Uses the shared client with the current global cookies; the handler caches the result and
     * then calls doShare.
     */
    private void requestShareInfo(String platform, String discuz_id, String tie_id) {
        AsyncHttpClient httpClient = SingtonAsyncHttpClient.getInstance();
        RequestParams params = new RequestParams();
        params.put("discuz_id", discuz_id);
        params.put("tie_id", tie_id);
        httpClient.setCookieStore(Global.get().getCookie());
        String url = "http://api.example/news/tie_share";
        httpClient.get(url, params, new ShareRequestHandler(this, platform));

    }

    /**
     * Always returns a new object: a missing key throws, so fields read before it keep their
     * values and the rest stay null or 0; platform is never set here.
     */
    static ShareContent parseShareContent(JSONObject json) {
        ShareContent shareContent = new ShareContent();
        try {
            JSONObject result = json.getJSONObject("result");
            shareContent.title = result.getString("title");
            shareContent.content = result.getString("content");
            shareContent.nickname = result.getString("nickname");
            shareContent.faceUrl = result.getString("face");
            shareContent.url = result.getString("url");
            shareContent.picUrl = result.getString("pic");
            shareContent.discuzId = result.getInt("discuz_id");
            shareContent.tieId = result.getInt("tie_id");
            shareContent.userId = result.getInt("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return shareContent;
    }

    /**
     * All three callbacks build the same message shape: what 2; arg1 1 for complete, 2 for error,
     * 3 for cancel; arg2 the action; obj the platform, or the throwable on error. UIHandler
     * delivers it to handleMessage.
     */
    @Override
    public void onComplete(Platform platform, int action,
            HashMap<String, Object> res) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        t.printStackTrace();

        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 2;
        msg.arg2 = action;
        // The throwable is passed so that handleMessage can choose a message from its class name.
        msg.obj = t;
        UIHandler.sendMessage(msg, this);

        ShareSDK.logDemoEvent(4, platform);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    /**
     * Handles what 1 (toast of obj), what 2 (share result notice) and what 3 (cancel a notice);
     * every path returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // 分享 结果通知
                String text = String.valueOf(msg.obj);
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
                break;
            case 2: {
                // 成功或者失败的通知
                switch (msg.arg1) {
                    case 1: {
                        // 成功
                        int resId = cn.sharesdk.framework.utils.R
                                .getStringRes(appContext, "share_completed");
                        // A notice is shown only when the looked-up resource id is positive.
                        if (resId > 0) {
                            showNotice(2000, appContext.getString(resId));
                        }

                    }
                        break;
                    case 2: {
                        // 失败
                        String expName = msg.obj.getClass().getSimpleName();
                        if ("WechatClientNotExistException".equals(expName)
                                || "WechatTimelineNotSupportedException"
                                .equals(expName)
                                || "WechatFavoriteNotSupportedException"
                                .equals(expName)) {
                            int resId = cn.sharesdk.framework.utils.R
                                    .getStringRes(appContext,
                                            "wechat_client_inavailable");
                            if (resId > 0) {
                                showNotice(2000, appContext.getString(resId));
                            }
                        } else if ("GooglePlusClientNotExistException"
                                .equals(expName)) {
                            int resId = cn.sharesdk.framework.utils.R
                                    .getStringRes(appContext,
                                            "google_plus_client_inavailable");
                            if (resId > 0) {
                                showNotice(2000, appContext.getString(resId));
                            }
                        } else if ("QQClientNotExistException".equals(expName)) {
                            int resId = cn.sharesdk.framework.utils.R
                                    .getStringRes(appContext,
                                            "qq_client_inavailable");
                            if (resId > 0) {
                                showNotice(2000, appContext.getString(resId));
                            }
                        } else if ("YixinClientNotExistException"
                                .equals(expName)
                                || "YixinTimelineNotSupportedException"
                                .equals(expName)) {
                            int resId = cn.sharesdk.framework.utils.R
                                    .getStringRes(appContext,
                                            "yixin_client_inavailable");
                            if (resId > 0) {
                                showNotice(2000, appContext.getString(resId));
                            }
                        } else {
                            int resId = cn.sharesdk.framework.utils.R
                                    .getStringRes(appContext, "share_failed");
                            if (resId > 0) {
                                showNotice(2000, appContext.getString(resId));
                            }

                        }
                    }
                        break;
                    case 3: {
                        // 取消
                        int resId = cn.sharesdk.framework.utils.R
                                .getStringRes(appContext, "share_canceled");
                        if (resId > 0) {
                            showNotice(2000, appContext.getString(resId));
                        }
                    }
                        break;
                    default:
                        break;
                }
            }
                break;
            case 3: {
                // 清除提示
                NotificationManager nm = (NotificationManager) msg.obj;
                if (nm != null) {
                    nm.cancel(msg.arg1);
                }
            }
                break;
        }
        return false;
    }

    /**
     * 显示通知
     */
    final void showNotice(long delayMillis, String text) {
        try {
            Context app = activity.getApplicationContext();
            NotificationManager nm = (NotificationManager) app
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id, cancelled before notifying, so a new notice replaces the previous one
            // instead of stacking.
            final int id = Integer.MAX_VALUE / 13 + 1;
            nm.cancel(id);
            long when = System.currentTimeMillis();
            Notification notification = new Notification(
                    R.drawable.ic_status, text, when);

            // The pending intent wraps an Intent with no target; FLAG_AUTO_CANCEL below removes
            // the notice when it is tapped.
            PendingIntent pi = PendingIntent.getActivity(app, 0,
                    new Intent(), 0);
            notification.setLatestEventInfo(app,
                    appContext.getString(R.string.app_name), text, pi);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            nm.notify(id, notification);

            // Every caller shown passes 2000, so the notice is cancelled about two seconds later
            // through a what 3 message.
            if (delayMillis > 0) {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = nm;
                msg.arg1 = id;
                UIHandler.sendMessageDelayed(msg, delayMillis, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Holder filled by parseShareContent; platform is set separately by the caller.
     */
    static class ShareContent {
        public String title;
        public int userId;
        public String nickname;
        public String faceUrl;
        public String url;
        public String picUrl;
        public int discuzId;
        public int tieId;
        public String content;
        public String platform;
    }
}
