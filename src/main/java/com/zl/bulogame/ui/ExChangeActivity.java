/*
 * Screen for redeeming a coupon code for gold. A TextWatcher keeps the input to at most 24
 * characters, and it shows the clear icon and the action-bar redeem item only while text is
 * present. Choosing the item posts the code with the shared cookie store. The JSON reply's ret
 * value becomes a MyHandler message that shows a toast or the offline dialog, closes the screen on
 * success, and dismisses the loading dialog.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lib.common.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.dao.UserinfoDao2;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.AppUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ExChangeActivity extends BaseActionBarActivity {
    EditText codeInput;
    MenuItem exchangeMenuItem;
    private AsyncHttpClient httpClient;
    Dialog loadingDialog;
    MyHandler handler;
    private OfflineView offlineDialog;
    /**
     * Fires on every edit, including the ones it makes itself: the trim path below calls setText,
     * which re-enters afterTextChanged with 24 characters and then stops.
     */
    private TextWatcher codeWatcher=new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int before, int start, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                int arg3) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (StringUtil.isEmpty(s.toString())){
               codeInput.setCompoundDrawables(null, null, null, null);
               // Text can change before onCreateOptionsMenu has created the item, hence the null
               // checks here and the matching emptiness test there.
               if (exchangeMenuItem != null){
                   exchangeMenuItem.setVisible(false);
               }
            }else{
                Drawable clearBtn = getResources().getDrawable(R.drawable.ic_changenicknamesign_x);
                // setCompoundDrawables draws nothing without bounds, so the icon's intrinsic size
                // is set first.
                clearBtn.setBounds(0, 0, clearBtn.getIntrinsicWidth(), clearBtn.getIntrinsicHeight());

                codeInput.setCompoundDrawables(null, null, clearBtn, null);
                if (exchangeMenuItem != null){
                    exchangeMenuItem.setVisible(true);
                }

                String msg = s.toString();
                // Example: pasting 30 characters keeps the first 24 and moves the cursor to
                // position 24, the new end of the text.
                if (msg.length() > 24) {
                    String temp = msg.substring(0, 24);
                    codeInput.setText(temp);
                    codeInput.setSelection(24);
                }

            }
        }
    };


    /**
     * Creates the loading dialog, offline dialog, handler and HTTP client before any request can
     * start; ApplyExchange and MyHandler use them without null checks.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        actionBar.setTitle("兑换券");
        setContentView(R.layout.activity_exchange);
        loadingDialog = new Dialog(this, R.style.theme_dialog);
        View dv = View.inflate(this, R.layout.loading_data_dialog, null);
        loadingDialog.setContentView(dv);
        loadingDialog.setCanceledOnTouchOutside(false);
        offlineDialog=(OfflineView)getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);
        handler=new MyHandler(this);
        httpClient=new AsyncHttpClient();
        
        codeInput=(EditText)findViewById(R.id.et_number);
        codeInput.addTextChangedListener(codeWatcher);
        // Tapping the clear icon at the right edge empties the input
        codeInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    int x = (int) event.getX();

                    // Counts only the release of a touch whose x lies in the strip
                    // AppUtil.dipToPx(..., 20.0F) wide at the right edge.
                    if (x > v.getWidth()
                            - AppUtil
                                    .dipToPx(
                                            (getApplicationContext()),
                                            20.0F)) {
                        if (!StringUtil.isEmpty(codeInput.getText().toString())) {
                            codeInput.setText("");
                        }
                    }
                    break;

                default:
                    break;
                }
                // Returning false lets the EditText handle the event as well, so touches still
                // reach its own handling.
                return false;
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 200 is what onOptionsItemSelected matches. The item starts hidden when the input is
        // already empty.
        exchangeMenuItem = menu.add(0, 200, 0, "兑换");
        MenuItemCompat.setShowAsAction(exchangeMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (codeInput != null && StringUtil.isEmpty(codeInput.getEditableText().toString())){
            exchangeMenuItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem itm) {
        switch (itm.getItemId()) {
            
            case 200:
                ApplyExchange();
                break;
            
            default:
                break;
        }
        return super.onOptionsItemSelected(itm);
    }
    
    /**
     * Checks run in order: a code under 12 characters is rejected first, then the network is
     * checked, and only then is the loading dialog shown and the request sent. Example: an
     * 11-character code gets the first toast even when the device is online.
     */
    private void ApplyExchange(){
        String couponcode=codeInput.getText().toString();
        if (couponcode.length()<12){
            Toast.makeText(this, "您输入的兑换券号码有误", Toast.LENGTH_SHORT).show();
        }else if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, "网络不给力额..", Toast.LENGTH_SHORT).show();
        }else{
            loadingDialog.show();
            RequestParams params=new RequestParams();
            params.put("couponcode", couponcode);
            // Uses the cookie store held by Global for this request.
            httpClient.setCookieStore(Global.get().getCookie());
            httpClient.post("https://api.example/activity/couponExchange",params, new JsonHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                        JSONObject response) {
                    try {
                        int ret=response.getInt("ret");
                        // Read before the switch, so a reply without a result object jumps to the
                        // catch and sends no message, whatever ret is.
                        JSONObject result=response.getJSONObject("result");
                        // ret values 1 to 4 map to handler codes of the same number; any other
                        // value sends nothing.
                        switch (ret){
                            case 0:
                                // Adds the returned gold to the count from Global's user info,
                                // stores the sum through UserinfoDao2, calls getUserinfo(true),
                                // then posts the amount as an Integer in msg.obj. Example: 50 gold
                                // on a balance of 120 stores 170.
                                int gold=result.getInt("gold");

                                Message msg=handler.obtainMessage(0, gold);
                                new UserinfoDao2().updateJinbiNum(getApplicationContext(), gold+Global.get().getUserinfo().getJinbiNum());
                                Global.get().getUserinfo(true);
                                handler.sendMessage(msg);
                                break;
                            case 1:
                                handler.sendEmptyMessage(1);
                                break;
                            case 2:
                                handler.sendEmptyMessage(2);
                                break;
                            case 3:
                                String info=response.getString("msg");
                                Message imsg=handler.obtainMessage(3,info);
                                handler.sendMessage(imsg);
                                break;
                            case 4:
                                handler.sendEmptyMessage(4);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable arg0, JSONObject arg1) {
                    super.onFailure(arg0, arg1);
                }

                @Override
                public void onFinish() {
                    // Runs after success or failure, so the loading dialog closes even when no
                    // handler message was sent.
                    loadingDialog.dismiss();
                }
            });
        }
    }
    
    /**
     * Turns the codes sent by the response handler into UI. Code 0 shows the gold toast and
     * finishes the activity, 1 and 4 show fixed messages, 2 shows the offline dialog, and 3 shows
     * the server's msg text. After any code, unknown ones included, it dismisses the loading
     * dialog.
     */
    static class MyHandler extends Handler {
        private ExChangeActivity activity;

        public MyHandler(ExChangeActivity v) {
            this.activity=v;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity!=null){
                switch (msg.what){
                    case 0:
                        int gold;
                        // Unboxes the Integer that obtainMessage(0, gold) stored.
                        gold=(Integer)msg.obj;
                        Toast.makeText(activity.getApplicationContext(),"兑换成功，您获得了" + gold + "个金币", Toast.LENGTH_SHORT).show();
                        activity.finish();
                        break;
                    case 1:
                        Toast.makeText(activity.getApplicationContext(),"请输入兑换码", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        activity.offlineDialog.show();
                        break;
                    case 3:
                        String info=(String)msg.obj;
                        Toast.makeText(activity.getApplicationContext(),info, Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(activity.getApplicationContext(),"兑换码错误，请重新输入", Toast.LENGTH_SHORT).show();
                        break;
                }
                activity.loadingDialog.dismiss();
            }
        }
    }
}
