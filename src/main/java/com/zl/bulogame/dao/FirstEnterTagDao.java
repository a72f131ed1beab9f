/*
 * Records per user whether the first-entry flag has been set, keyed by the uid that Global holds
 * for the logged-in user.
 */
package com.zl.bulogame.dao;

import android.content.Context;

import com.zl.bulogame.po.FirstEnterAppTag;
import com.zl.bulogame.ui.Global;

import net.tsz.afinal.FinalDb;

public class FirstEnterTagDao {
    public static void markFirstEnter(Context context){
        FinalDb db = FinalDb.create(context);
        // Removes any old row for this uid before saving, so getUnique in isFirstEnter finds at
        // most one row written here.
        db.deleteByWhere(FirstEnterAppTag.class, "uid="+ Global.get().getUid());
        FirstEnterAppTag tag = new FirstEnterAppTag();
        tag.setUid(Global.get().getUid());
        tag.setIsFirst(1);
        db.save(tag);
    }
    
    public static boolean isFirstEnter(Context context){
        FinalDb db = FinalDb.create(context);
        FirstEnterAppTag tag = (FirstEnterAppTag) db.getUnique(FirstEnterAppTag.class, "uid="+Global.get().getUid());
        // A user with no row counts as entering for the first time.
        if(null == tag)
            return true;
        
        // Only an isFirst value of 1, as written by markFirstEnter, makes this return false.
        return tag.getIsFirst() != 1;
    }
}
