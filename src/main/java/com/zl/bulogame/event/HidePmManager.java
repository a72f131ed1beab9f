/*
 * Hides private-message sessions on the server and keeps the ids still waiting for confirmation as
 * a comma-separated list in Prefs under "key_upload_hide_pim". hidePmSession queues a task that
 * adds the id to that list and sends the request. uploadHidePmIds resends one request per listed
 * id. HidePmResponseHandler removes an id once the server answers with ret 0. Every
 * read-modify-write of the list locks HidePmManager.class, and all requests share one httpClient.
 */
package com.zl.bulogame.event;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.zl.bulogame.ui.SyncJsonHandler;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.Logger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HidePmManager {
    private static HidePmManager instance;
    private Context context;

    AsyncHttpClient httpClient = new AsyncHttpClient();

    public HidePmManager(Context ctx) {
        this.context = ctx;
    }

    /**
     * Double-checked lazy singleton: the context from the first call is kept, and contexts passed
     * later are ignored.
     */
    public static HidePmManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HidePmManager.class) {
                if (instance == null) {
                    instance = new HidePmManager(context);
                }
            }
        }
        return instance;
    }

    public void hidePmSession(final int pmid) {
        ThreadPool.getInstance().execute(new HidePmSaveTask(this, pmid));
    }

    /**
     * Reads the list without the lock and queues one request per id; ids stay listed until a ret 0
     * reply removes them, so calling this again resends any that are still pending.
     */
    public void uploadHidePmIds() {
        String pmids = Prefs.getString("key_upload_hide_pim", "");
        if (!TextUtils.isEmpty(pmids)) {
            String[] pmsArr = pmids.split(",");
            Logger.log("uploadpmid", "uploadall:" + pmids);
            if (pmsArr != null && pmsArr.length > 0) {
                for (int i = 0; i < pmsArr.length; i++) {
                    try {
                        // A segment that is not an integer, such as the empty one in "3,,5",
                        // throws and is skipped while the others are still sent.
                        int pmid = Integer.parseInt(pmsArr[i]);
                        ThreadPool.getInstance().execute(new HidePmRequestTask(this, pmid));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /** Made on a pool thread (HidePmRequestTask). */
    public class HidePmResponseHandler extends SyncJsonHandler {
        private int pmid;

        public HidePmResponseHandler(int pmid) {
            this.pmid = pmid;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                int ret = response.getInt("ret");
                // Only ret 0 counts as done; any other ret, or a failure, leaves the id listed for
                // the next uploadHidePmIds.
                if (ret == 0) {
                    synchronized (HidePmManager.class) {
                        String pmids = Prefs.getString("key_upload_hide_pim", "");
                        // Wrapping in commas matches whole ids only: with "3,17,5" and pmid 17,
                        // ",3,17,5," becomes ",3,5," and the trim gives "3,5"; for "17" alone the
                        // result is "," and becomes empty.
                        String wrapped = ("," + pmids + ",").replace("," + pmid + ",", ",");
                        pmids = wrapped.length() > 1 ? wrapped.substring(1, wrapped.length() - 1) : "";
                        Prefs.putString("key_upload_hide_pim", pmids);
                        Logger.log("uploadpmid", "success:" + pmids);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorJson) {
            super.onFailure(e, errorJson);
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }
    }
}
