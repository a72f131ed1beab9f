/*
 * Static helpers that turn notification JSON into NotifyModel objects and store, clear and page
 * through them, opening a FinalDb from the given context on each call. Saved models are matched by
 * nid through NotifyWhereTemplate. Reads come back newest first, five at a time, with lastNid
 * acting as the cursor for the next page.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.NotifyModel;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyModelUtil {

    public static List<NotifyModel> parseNotifyList(JSONArray array) {
        int size = array.length();
        List<NotifyModel> notifyModelList = new ArrayList<NotifyModel>(size);
        for (int i = 0; i < size; i++) {
            try {
                // parseNotify catches its own errors, so only an element that is not an object is
                // dropped here, with its stack trace printed.
                notifyModelList.add(parseNotify(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return notifyModelList;
    }

    /**
     * 解析消息
     */
    public static NotifyModel parseNotify(JSONObject jo) {
        NotifyModel nm = null;
        try {
            nm = new NotifyModel();
            // The JSON key id feeds nid, the column used for matching and paging; a missing
            // required key leaves the later fields unset but still returns the model.
            nm.setNid(jo.getInt("id"));
            nm.setMtype(jo.getInt("mtype"));
            nm.setTitle(jo.getString("title"));
            nm.setContent(jo.getString("content"));
            nm.setLinkdata(jo.getString("linkdata"));
            nm.setPic(jo.getString("pic"));
            nm.setWidth(jo.getInt("width"));
            nm.setHeight(jo.getInt("height"));
            nm.setDateline(jo.getLong("dateline"));
            nm.setTieType(jo.getInt("tietype"));
            nm.setReplyCount(jo.getInt("re_counts"));
            nm.setTieContent(jo.getString("tie_content"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return nm;
    }

    public static void clearAll(Context context) {
        FinalDb db = FinalDb.create(context);
        db.deleteAll(NotifyModel.class);
    }


    public static void saveAll(Context context, List<NotifyModel> notifies) {
        FinalDb db = FinalDb.create(context);
        // The list is copied to an array for merger, which gets a template that builds a where
        // clause for each model from its nid.
        db.merger(new NotifyWhereTemplate(), notifies.toArray(new NotifyModel[notifies.size()]));
    }

    public static List<NotifyModel> loadNotifies(Context context, int lastNid) {
        FinalDb db = FinalDb.create(context);
        List<NotifyModel> result = null;
        // Zero means the first page: findAll's ordering argument carries the limit, giving the
        // five highest nids.
        if (lastNid == 0) {
            result = db.findAll(NotifyModel.class, "nid desc limit 5");
        } else {
            // Later pages take the five highest nids below lastNid; for example, lastNid 120 gives
            // the newest five among nids 119 and below.
            result = db.findAllByWhere(NotifyModel.class, "nid < " + lastNid + " order by nid desc limit 5");
        }
        return result;
    }
}
