/*
 * Converts notification JSON from the server into NotifyBean objects and keeps the stored set of
 * them replaced as a whole, through the db handle inherited from BaseDao. A caller can run
 * parseBeanList on a response array and hand the result to replaceAll.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.NotifyBean;
import com.zl.bulogame.util.Logger;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyBeanDao extends BaseDao {
    public NotifyBeanDao(Context context) {
        // The application context is used, so the handle is tied to the application rather than to
        // whatever context the caller passed.
        db = FinalDb.create(context.getApplicationContext());
    }

    public void replaceAll(List<NotifyBean> notifyBeanList) {
        // A null or empty list leaves the stored notifications untouched instead of clearing them.
        if (notifyBeanList == null || notifyBeanList.size() == 0)
            return;
        try {
            // Old rows are removed before the batch save; if either step throws, the error is only
            // logged, so a failed save can leave the table emptied.
            db.deleteByWhere(NotifyBean.class, null);
            db.batchSave(notifyBeanList);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    public NotifyBean parseBean(JSONObject jsonObject) {
        NotifyBean bean = null;
        try {
            bean = new NotifyBean();
            bean.setType(jsonObject.getInt("type"));
            bean.setMsgid(jsonObject.getInt("msgid"));
            bean.setFuid(jsonObject.getInt("fuid"));
            bean.setGender(jsonObject.getInt("gender"));
            bean.setNickname(jsonObject.getString("nickname"));
            bean.setTitle(jsonObject.getString("title"));
            bean.setFace(jsonObject.getString("face"));
            bean.setContent(jsonObject.getString("content"));
            bean.setDateline(jsonObject.getLong("dateline"));
            bean.setAppend(jsonObject.getString("append"));
        } catch (JSONException e) {

        }
        // A missing or wrongly typed key stops filling at that field, and the bean is still
        // returned with only the earlier fields set.
        return bean;
    }

    public List<NotifyBean> parseBeanList(JSONArray jsonArray) {
        int length = jsonArray.length();
        List<NotifyBean> notifyBeanList = new ArrayList<NotifyBean>(length);
        for (int i = 0; i < length; i++) {
            try {
                // An element that is not a JSON object is skipped, so an array of three with one
                // such element yields a list of two.
                notifyBeanList.add(parseBean(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {

            }
        }
        return notifyBeanList;
    }
}
