/*
 * Stores and reads OrderDiscuzModel rows grouped by mainType and scoped to the logged-in user's
 * uid from Global. Every operation locks on the class object, so separate instances still take
 * turns on these rows.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.OrderDiscuzModel;
import com.zl.bulogame.ui.Global;

import java.util.List;

import org.json.JSONException;

import net.tsz.afinal.FinalDb;

public class OrderDiscuzDao {

    private FinalDb db;
    private String TAG = OrderDiscuzDao.class.getSimpleName();

    public OrderDiscuzDao(Context context) {
        db = FinalDb.create(context);
    }

    public void saveAll(List<OrderDiscuzModel> allGames) throws JSONException {
        synchronized (OrderDiscuzDao.class) {
            db.batchSave(allGames);
        }

    }

    public void deleteByMainType(int mainType) {
        synchronized (OrderDiscuzDao.class) {
            // Only the current user's rows of that mainType are removed; other users' cached rows
            // stay.
            db.deleteByWhere(OrderDiscuzModel.class, "currentUID=" + Global.get().getUid() + " and mainType=" + mainType);
        }
    }

    public List<OrderDiscuzModel> loadByMainType(Context context, int personWidth, int mainType) throws JSONException {
        List<OrderDiscuzModel> orderedGames = null;
        synchronized (OrderDiscuzDao.class) {
            // Each loaded row is decoded with the caller's context and personWidth while the lock
            // is still held, so callers get ready-to-use models.
            orderedGames = db.findAllByWhere(OrderDiscuzModel.class, "currentUID=" + Global.get().getUid() + " and mainType=" + mainType);
            for (OrderDiscuzModel od : orderedGames) {
                od.decode(context, personWidth);
            }
        }
        return orderedGames;
    }
}
