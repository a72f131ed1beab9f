/*
 * Runs on a pool thread to request activity details for the ids in a push payload. It sends a GET
 * through the receiver's HTTP client, and the receiver's response handler stores the parsed
 * notices. Whether or not the request could be sent, it then sets the unread notify flags and
 * posts a notify event.
 */
package com.zl.bulogame;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.po.NotifyModel;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.Logger;

import org.json.JSONObject;

class ActivityFetchTask implements Runnable {

  private final JSONObject payload;
  private final Context context;

  final GeTuiReceiver receiver;

  ActivityFetchTask(final GeTuiReceiver receiver, JSONObject payload, Context context) {
    this.receiver = receiver;
    this.payload = payload;
    this.context = context;
  }

  @Override
  public void run() {
    try {
      // getString throws if "id" is absent; the catch below then skips the request, but the unread
      // flags after it are still written.
      String ids = this.payload.getString("id");
      Logger.debug(GeTuiReceiver.TAG, "活动 id:" + ids);
      int discuzId = Prefs.getInt("key_discuz_id", 0);
      RequestParams urlParams = new RequestParams();
      urlParams.put("ids", ids);
      urlParams.put("packname", "jiankang");
      urlParams.put("discuz_id", discuzId + "");
      // The shared cookie store is attached before the request so it carries the logged-in
      // session; the reply arrives asynchronously in ActivityResponseHandler.
      this.receiver.httpClient.setCookieStore(Global.get().getCookie());
      receiver.httpClient.get("http://api.example/activitymsg/getam", urlParams ,receiver.new ActivityResponseHandler(context));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // These are written as the flag value 1, not incremented like the private-message counter.
    Prefs.putInt("unread_count_notify", 1);
    Prefs.putInt("unread_count_notify_main", 1);
    EventCenter.getInstance().postNotify(new NotifyModel());
  }
}
