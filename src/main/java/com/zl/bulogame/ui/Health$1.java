/*
 * Handles the server's BMI history reply for Health. When "msg" is "ok" it parses result.list,
 * sorts it by ascending sid, saves it through health.recordDao and shows the health value of the
 * last record, which has the highest sid. An empty list or any other msg clears bmiText.
 */
package com.zl.bulogame.ui;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zl.bulogame.po.BMIRecord;

import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class Health$1 extends AsyncHttpResponseHandler {
    final Health health;

    Health$1(Health health) {
        super();
        this.health = health;
    }

    @Override
    public void onSuccess(int i, Header aheader[], String s) {
        super.onSuccess(i, aheader, s);
        Log.e("success", s);
        try {
            JSONObject jsonobject = new JSONObject(s);
            if (jsonobject.getString("msg").equals("ok")) {
                List mBmiRecords = BMIRecord.parse(jsonobject.getJSONObject("result").getJSONArray("list"));
                // A null and an empty parse result are treated alike: the text is blanked and
                // nothing is saved.
                if (mBmiRecords == null || mBmiRecords.size() == 0) {
                    health.bmiText.setText("");
                } else {
                    Collections.sort(mBmiRecords, new Health$1$1(this));
                    health.recordDao.save(mBmiRecords);
                    health.bmiText.setText(((BMIRecord) mBmiRecords.get(mBmiRecords.size() - 1)).getHealth() + "");
                }
            } else {
                health.bmiText.setText("");
            }
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
    }

    @Override
    public void onFailure(Throwable throwable, String s) {
        super.onFailure(throwable, s);
        throwable.printStackTrace();
    }
}
