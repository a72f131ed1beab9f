/*
 * Handles the daily check-in reply: when ret is 0 and result grants gold above 0, it shows a long
 * Toast and stores the current time under check_in_time. Any other ret, zero gold or a JSON error
 * changes nothing, and there is no callback to hear about it.
 */
package com.zl.bulogame.event;

import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.Prefs;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class CheckInHandler extends JsonHttpResponseHandler {
    final UserManager userManager;

    CheckInHandler(UserManager userManager)
    {
        this.userManager = userManager;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
    {
        int ret;
        try {
			ret = response.getInt("ret");
			if (ret == 0)
			{
			    JSONObject result = response.getJSONObject("result");
			    int days = result.getInt("days");
			    int gold = result.getInt("gold");
			    if (gold > 0)
			    {
			        String message;
			        // Two fixed texts: days above 1 puts both numbers in the message, e.g. 3 days
			        // and 20 gold; days of 1 or less shows only the gold amount.
			        if (days > 1)
			            message = (new StringBuilder("\u4F60\u5DF2\u8FDE\u7EED\u7B7E\u5230")).append(days).append("\u5929\uFF0C\u83B7\u5F97").append(gold).append("\u91D1\u8C46").toString();
			        else
			            message = (new StringBuilder("\u7B7E\u5230\u83B7")).append(gold).append("\u91D1\u8C46\uFF0C\u8FDE\u7B7E\u6709\u60CA\u559C\uFF01").toString();
			        Toast.makeText(userManager.context, message, Toast.LENGTH_LONG).show();
			        Prefs.putLong("check_in_time", System.currentTimeMillis());
			    }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
