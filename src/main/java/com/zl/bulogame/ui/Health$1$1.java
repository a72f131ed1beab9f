/*
 * Orders BMIRecords by ascending sid for the sort in Health$1; for sids 3 and 5, compare returns 3
 * - 5 = -2, so sid 3 comes first.
 */
package com.zl.bulogame.ui;

import com.zl.bulogame.po.BMIRecord;

import java.util.Comparator;

class Health$1$1 implements Comparator {
    final Health$1 handler;

    public int compare(BMIRecord bmirecord, BMIRecord bmirecord1) {
        int i = bmirecord.getSid();
        int j = bmirecord1.getSid();
        return i - j;
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return compare((BMIRecord) obj, (BMIRecord) obj1);
    }

    Health$1$1(Health$1 handler) {
        super();
        this.handler = handler;
    }
}
