/*
 * Builds the per-object where clause that NotifyModelUtil.saveAll passes to merger, matching rows
 * by nid.
 */
package com.zl.bulogame.dao;

import com.zl.bulogame.po.NotifyModel;

import net.tsz.afinal.FinalDb;

class NotifyWhereTemplate implements FinalDb.Template {

    @Override
    public String where(Object obj) {
        // obj must be a NotifyModel; nid 42 gives "nid =42".
        NotifyModel model = (NotifyModel) obj;
        return whereByNid(model);
    }

    public String whereByNid(NotifyModel model) {
        return "nid =" + model.getNid();
    }


}
