/*
 * Receives push broadcasts, reads the action code from the extras, and either handles a
 * passthrough payload or records the client id. A payload is handled only when a user is logged in
 * and, if it names a receiver uid, only when that uid matches the current one. Its "content" code
 * picks a path: 20, 40, 11 and 12 go to private-message, room, follow-notice and reply handling.
 * Any other code is first acted on by its "tp" type and then shown as a system notification. The
 * httpClient and context fields are replaced on every broadcast and are read by the tasks it
 * starts on the thread pool.
 */
package com.zl.bulogame;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.zl.bulogame.ui.SyncJsonHandler;
import com.zl.bulogame.dao.ChatMessageHelper;
import com.zl.bulogame.dao.MessageHelper;
import com.zl.bulogame.dao.NotifyModelUtil;
import com.zl.bulogame.dao.SessionDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.ChatSessionExp;
import com.zl.bulogame.ui.Dynamic;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.InvitationDetail;
import com.zl.bulogame.ui.NewsDetail;
import com.zl.bulogame.ui.NewsInvitation;
import com.zl.bulogame.ui.Plaza;
import com.zl.bulogame.util.ApkUpdater;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiReceiver extends BroadcastReceiver {
    /**
     * Log tag, also used by ActivityFetchTask.
     */
    static final String TAG = GeTuiReceiver.class.getSimpleName();
    /**
     * Recreated on each onReceive; ActivityFetchTask reads it later from a pool thread.
     */
    AsyncHttpClient httpClient;
    /**
     * Context of the latest broadcast; handlePrivateMessage reads it for the session unread count.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
        httpClient = new AsyncHttpClient();
        this.context = context;
        // Unknown action codes fall to default and are ignored.
        switch (bundle.getInt("action")) {

            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // getUserinfo(true) is only called when the plain getUserinfo() returns null.
                if (payload != null
                        && (Global.get().getUserinfo() != null || Global.get()
                        .getUserinfo(true) != null)) {

                    try {
                        // Decoded with the platform default charset.
                        String data = new String(payload);
                        JSONObject json = new JSONObject(data);
                        // A missing content or custom field throws JSONException, which ends
                        // handling of this payload silently apart from the stack trace.
                        String jsonStr = json.getString("content");
                        String info = json.getString("custom");
                        // A payload addressed to another uid is dropped: break leaves the switch
                        // with no dispatch and no notification.
                        if (!json.isNull("receiver_uid")) {
                            int uid = Integer.parseInt(json.getString("receiver_uid"));
                            if (Global.get().getUid() != uid)
                                break;
                        }

                        // Each recognised code fully handles the message and breaks, so
                        // dispatchPayload and showNotification only run for other codes.
                        if (jsonStr.equals("20")) {
                            //处理私信信息
                            this.handlePrivateMessage(context, jsonStr, info);
                            break;
                        } else if (jsonStr.equals("40")) {
                            //处理俚语聊天室的信息
                            this.handleRoomMessage(context, jsonStr, info);
                            break;
                        } else if (jsonStr.equals("11")) {
                            this.handleActivityMessage(context, info);
                            break;
                        } else if (jsonStr.equals("12")) {
                            //回复消息
                            this.handleReplyMessage(context, info);
                            break;
                        }

                        // An empty custom field skips dispatch but still reaches showNotification,
                        // where parsing "" throws and only a log line is written.
                        if (null != info && 0 != info.length()) {
                            this.dispatchPayload(context, jsonStr, info);
                        }
                        // Must run after dispatchPayload, because for tp 11 it rereads the
                        // app.new.version flag that dispatch has just written. The content code
                        // string is passed as the notification text.
                        showNotification(this.context, info, jsonStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // With a logged-in user the client id is registered at once; otherwise it is kept in
            // preferences under gt_cid_name.
            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                if (Global.get().getUserinfo() != null) {
                    Global.get().registerPush(cid);
                } else {
                    Prefs.putString("gt_cid_name", cid);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the parsed message and, only when the save does not return -1, raises both the global
     * and per-session unread counts. It then saves the session and posts both the session and the
     * message to listeners.
     */
    private void handlePrivateMessage(Context context, String jsonStr, String info) {
        try {
            JSONObject obj = new JSONObject(info);
            IMessage chatMessage = MessageHelper.parseJpushMessage(obj);
            // Dateline becomes device time in whole seconds, e.g. 5999 ms gives 5.
            chatMessage.setDateline(System.currentTimeMillis() / 1000);
            long result = MessageHelper.saveMessage(context, chatMessage);
            if (result != -1) {
                SessionBean sessionBean = SessionDao.parseSession(obj);
                //应用在后台时弹出新私信通知
                if (isAppInBackground(context)) {
                    // Shown only in the background; in the foreground the counters and events
                    // below are the only signal.
                    showTabNotification(context, "您有新私信!", 0, Dynamic.class);
                }
                // The global SMS counter is incremented, e.g. 3 becomes 4, unlike the
                // follow-notice path, which writes 1.
                int totalUnreadCount = Prefs.getInt("unread_count_sms", 0);
                totalUnreadCount = totalUnreadCount + 1;
                Prefs.putInt("unread_count_sms", totalUnreadCount);
                // Adds one to the session's stored unread count before saving, so a session at 2
                // is saved with 3.
                int unreadCount = SessionDao.getUnreadCount(this.context, sessionBean);
                unreadCount = unreadCount + 1;
                sessionBean.setUnreadCount(unreadCount);
                SessionDao.saveByPmid(context, sessionBean);
                EventCenter.getInstance().postSession(sessionBean);
                EventCenter.getInstance().postMessage(chatMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于判断是否在后台运行的函数
     *
     * @param context
     * @return
     */
    public boolean isAppInBackground(Context context) {
        // Compares the package of the top activity of the most recent task with this app's
        // package; a different package counts as background.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            Logger.debug(TAG, "topActivity.getPackageName():" + topActivity.getPackageName());
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            } else {
                return false;
            }
        } else {
            // An empty task list is treated as foreground, so no background notification is shown.
            return false;
        }
    }

    /**
     * A parse failure leaves chatMessage null, and the message is then dropped without any log.
     */
    private void handleRoomMessage(Context context, String jsonStr, String info) {
        ChatMessage chatMessage = null;
        try {
            JSONObject json = new JSONObject(info);
            chatMessage = ChatMessageHelper.parseShortChatMessage(json);
        } catch (JSONException e1) {
        }

        if (chatMessage != null) {
            // Only positive room ids are handled. The room unread flag is set, the message is
            // posted, and its lastid is stored under a per-room key, e.g. key_message_id_7 for
            // room 7.
            if (chatMessage.getRoomid() > 0) {
                Prefs.putInt("unread_count_rmessage", 1);
                EventCenter.getInstance().postRoomMessage(chatMessage);
                Prefs.putInt("key_message_id_" + chatMessage.getRoomid(), chatMessage.getLastid());
            }
        }
    }

    /**
     * Content code 11 runs ChatMessageTask, which parses the custom JSON as a follow notice.
     */
    private void handleActivityMessage(Context context, String json) {
        ThreadPool.getInstance().execute(new ChatMessageTask(this, context, json));
    }

    /**
     * Runs ReplyMessageTask on the shared pool with this receiver and the raw custom JSON.
     */
    private void handleReplyMessage(Context context, String json) {
        ThreadPool.getInstance().execute(new ReplyMessageTask(this, context, json));
    }


    /**
     * Acts on the payload's tp before its notification is shown. tp 00 stores ad settings, 10
     * starts an activity fetch, and 11 compares versions and writes app.new.version. Other tp
     * values and any JSON error change nothing.
     */
    private void dispatchPayload(Context context, String jsonStr, String info) {
        try {
            JSONObject obj = new JSONObject(info);
            String tp = obj.getString("tp");

            if ("00".equals(tp)) {
                // 广告
                saveAdConfig(jsonStr, obj);
            } else if ("10".equals(tp)) {
                // 活动信息
                fetchActivityInfo(context, obj);
            } else if ("11".equals(tp)) {
                // 版本号升级
                if (ApkUpdater.isNewVersion(AppUtil.getVersionName(context), obj.getString("version"))) {
                    // 有版本更新.
                    Prefs.putBoolean("app.new.version", true);

                    //版本更新的通知
                    EventCenter.getInstance().postNewVersion(true);
                } else {
                    // Clearing the flag here means showNotification will not show a tp 11 notice
                    // for a version that is not newer.
                    Prefs.putBoolean("app.new.version", false);
                }

            }
        } catch (JSONException e) {
            // do nothing.
        }
    }

    /**
     * Shows a system notification only for tp 10, 02 and 11, with str as ticker and body and the
     * app name as title. Each kind has its own request code and notification id (10; 2 or 3; 11),
     * so a new notice replaces an older one of the same kind, while different kinds stay side by
     * side.
     */
    private void showNotification(Context context, String content, String str) {
        try {
            JSONObject obj = new JSONObject(content);
            String tp = obj.getString("tp");

            if ("10".equals(tp)) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence appName = context.getResources().getString(R.string.app_name);

                Intent intent = new Intent();
                ComponentName comp = new ComponentName(context, Plaza.class);
                intent.setComponent(comp);
                // SINGLE_TOP with REORDER_TO_FRONT brings an existing Plaza forward instead of
                // stacking a new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                intent.putExtra("tab_index", 2);
                intent.putExtra("from_notification", true);
                // With FLAG_UPDATE_CURRENT, a later notice with the same request code overwrites
                // this pending intent's extras.
                PendingIntent pi = PendingIntent.getActivity(context, 10, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Notification mNotification = new Notification(R.drawable.ic_launcher, str,
                        System.currentTimeMillis());
                // FLAG_AUTO_CANCEL removes the notification once it is tapped.
                mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotification.setLatestEventInfo(context, appName, str, pi);
                nm.notify(10, mNotification);
            } else if ("02".equals(tp)) {
                try {
                    // getString throws when url is absent, which cancels this notice. An empty url
                    // means a forum post notice built from b, t and type; a non-empty one opens
                    // NewsDetail at that url.
                    String url = obj.getString("url");
                    if (TextUtils.isEmpty(url)) {
                        int discuzId = obj.getInt("b");
                        int topicId = obj.getInt("t");
                        int type = obj.getInt("type");
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        CharSequence appName = context.getResources().getString(R.string.app_name);

                        Intent intent = new Intent();
                        // Type 4 opens NewsInvitation with content, reply count and title from the
                        // payload; any other type opens InvitationDetail with only the two ids.
                        if (type == 4) {
                            ComponentName comp = new ComponentName(context, NewsInvitation.class);
                            intent.setComponent(comp);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("from_notification", true);
                            intent.putExtra("url", obj.getString("cont"));
                            intent.putExtra("reply", obj.getInt("num"));
                            intent.putExtra("topicId", topicId);
                            intent.putExtra("discuzId", discuzId);
                            intent.putExtra("title", obj.getString("title"));
                        } else {
                            ComponentName comp = new ComponentName(context, InvitationDetail.class);
                            intent.setComponent(comp);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("discuz_id", discuzId);
                            intent.putExtra("tie_id", topicId);
                            intent.putExtra("from_notification", true);
                        }

                        PendingIntent pi = PendingIntent.getActivity(context, 2, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification mNotification = new Notification(R.drawable.ic_launcher, str,
                                System.currentTimeMillis());
                        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                        mNotification.setLatestEventInfo(context, appName, str, pi);
                        nm.notify(2, mNotification);
                    } else {
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        CharSequence appName = context.getResources().getString(R.string.app_name);

                        Intent intent = new Intent();
                        ComponentName comp = new ComponentName(context, NewsDetail.class);
                        intent.setComponent(comp);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("url", url);
                        intent.putExtra("title", "新闻");

                        intent.putExtra("from_notification", true);
                        PendingIntent pi = PendingIntent.getActivity(context, 3, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification mNotification = new Notification(R.drawable.ic_launcher, str,
                                System.currentTimeMillis());
                        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                        mNotification.setLatestEventInfo(context, appName, str, pi);
                        nm.notify(3, mNotification);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("11".equals(tp)) {
                // 只有原来有通知，才会继续提示
                boolean appNewVersion = Prefs.getBoolean("app.new.version", false);
                if (appNewVersion) {
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    CharSequence appName = context.getResources().getString(R.string.app_name);

                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName(context, Plaza.class);
                    intent.setComponent(comp);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    intent.putExtra("tab_index", 0);
                    intent.putExtra("from_notification", true);
                    PendingIntent pi = PendingIntent.getActivity(context, 11, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification mNotification = new Notification(R.drawable.ic_launcher, str,
                            System.currentTimeMillis());
                    mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    mNotification.setLatestEventInfo(context, appName, str, pi);
                    appNewVersion = Prefs.getBoolean("app.new.version", false);
                    if (appNewVersion) {
                        // Notify runs only if the flag still reads true at this point.
                        nm.notify(11, mNotification);
                    }
                }
            }
        } catch (JSONException e) {
            // Reached for non-JSON or empty custom data and for a missing tp; nothing is shown
            // then.
            Log.e(TAG, "json 转换出错.");
        }
    }


    /**
     * Opens the given activity class with tab_index 2 and the integer extra key.from.notificaiton
     * rather than the boolean from_notification. Notification id 0 and request code 0 are shared
     * with the chat, reply and invitation notices, so any of them replaces the previous one and
     * its extras.
     */
    public void showTabNotification(Context context, String content, int flag, Class clazz) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getResources().getString(R.string.app_name);

        Intent intent = new Intent();
        ComponentName comp = new ComponentName(context, clazz);
        intent.setComponent(comp);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("tab_index", 2);
        intent.putExtra("key.from.notificaiton", 1);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification mNotification = new Notification(R.drawable.ic_launcher, content,
                System.currentTimeMillis());

        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotification.setLatestEventInfo(context, appName, content, pi);
        nm.notify(0, mNotification);
    }

    public void showChatNotification(Context context, String content, int flag, int fuid, int pmid) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getResources().getString(R.string.app_name);
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(context, ChatSessionExp.class);
        intent.setComponent(comp);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("key.from.notificaiton", 1);
        intent.putExtra("fuid", fuid);
        intent.putExtra("pmid", pmid);
        // The title depends on the pmid: SessionBean.PMID_FOLLOW gets 我的关注 and every other pmid
        // gets 我的帖子回复.
        String name = pmid == SessionBean.PMID_FOLLOW ? "我的关注" : "我的帖子回复";
        intent.putExtra("name", name);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification mNotification = new Notification(R.drawable.ic_launcher, content,
                System.currentTimeMillis());
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotification.setLatestEventInfo(context, appName, content, pi);
        nm.notify(0, mNotification);
    }

    public void showNewReplyNotification(Context context, ChatMessage message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getResources().getString(R.string.app_name);

        Intent intent = new Intent();
        ComponentName comp = new ComponentName(context, NewsInvitation.class);
        intent.setComponent(comp);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("from_notification", true);
        String extend = message.getExtend();
        // extend is read as "discuzId,topicId", e.g. "12,345" gives 12 and 345, with 0 passed as
        // the toInt default. It must contain a comma, or indexing tmpArray[1] throws.
        String[] tmpArray = extend.split(",");
        int discuzId = AppUtil.toInt((Object) tmpArray[0], 0);
        int topicId = AppUtil.toInt((Object) tmpArray[1], 0);
        intent.putExtra("url", message.getTieContent());
        intent.putExtra("reply", message.getTieCount());
        intent.putExtra("topicId", topicId);
        intent.putExtra("discuzId", discuzId);
        intent.putExtra("title", message.getTitle());
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String content = "健康达人提示您：有新回帖";
        Notification mNotification = new Notification(R.drawable.ic_launcher, content,
                System.currentTimeMillis());
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotification.setLatestEventInfo(context, appName, content, pi);
        nm.notify(0, mNotification);
    }

    /**
     * Carries the same extras as the non-type-4 branch of tp 02, but uses the caller's text and
     * notification id 0.
     */
    public void showInvitationNotification(Context context, String content, int flag, int discuzId, int topicId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getResources().getString(R.string.app_name);

        Intent intent = new Intent();
        ComponentName comp = new ComponentName(context, InvitationDetail.class);
        intent.setComponent(comp);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("discuz_id", discuzId);
        intent.putExtra("tie_id", topicId);
        intent.putExtra("from_notification", true);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification mNotification = new Notification(R.drawable.ic_launcher, content,
                System.currentTimeMillis());
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotification.setLatestEventInfo(context, appName, content, pi);
        nm.notify(0, mNotification);
    }

    /**
     * All four fields are read before any write, so a missing one aborts and leaves earlier ad
     * settings intact. The content code is stored as ad.title. At most one of ad.content and
     * ad.picture.url is non-empty: an empty picture url keeps the text, otherwise the picture is
     * kept and the text is cleared.
     */
    void saveAdConfig(String jsonStr, JSONObject obj) {
        try {
            int discuzId = obj.getInt("b");
            int topicId = obj.getInt("t");
            String pictureUrl = obj.getString("p");
            String content = obj.getString("c");

            Prefs.putInt("ad.discuz.id", discuzId);
            Prefs.putInt("ad.topic.id", topicId);
            Prefs.putString("ad.title", jsonStr);
            if (TextUtils.isEmpty(pictureUrl)) {
                Prefs.putString("ad.content", content);
                Prefs.putString("ad.picture.url", "");
            } else {
                Prefs.putString("ad.content", "");
                Prefs.putString("ad.picture.url", pictureUrl);
            }
        } catch (JSONException e) {
            // do nothing
        }
    }


    void fetchActivityInfo(Context context, JSONObject obj) {
        // The task later uses this receiver's httpClient and cookie store from a pool thread.
        ThreadPool.getInstance().execute(new ActivityFetchTask(this, obj, context));
    }

    /**
     * Notices are stored in parseResponse, where the body is parsed, not in onSuccess.
     */
    class ActivityResponseHandler extends SyncJsonHandler {
        private Context context;

        public ActivityResponseHandler(Context context) {
            this.context = context;
        }

        @Override
        protected synchronized Object parseResponse(String responseBody)
                throws JSONException {
            // Only a JSON object with ret 0 has its result array parsed into notices and saved;
            // any other ret, or a non-object body, is returned untouched. A missing ret or result
            // throws JSONException to the caller.
            Object rawJsonResponse = super.parseResponse(responseBody);
            if (rawJsonResponse instanceof JSONObject) {
                JSONObject responseData = (JSONObject) rawJsonResponse;
                int ret = responseData.getInt("ret");
                if (ret == 0) {
                    List list = NotifyModelUtil.parseNotifyList(responseData.getJSONArray("result"));
                    NotifyModelUtil.saveAll(context, list);
                }
            }
            return rawJsonResponse;
        }


        @Override
        public void onFailure(Throwable error, String content) {
            error.printStackTrace();
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            try {
                int ret = response.getInt("ret");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
