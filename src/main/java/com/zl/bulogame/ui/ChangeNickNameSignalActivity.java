/*
 * Edits one text profile field on a single screen, chosen by the "type" extra: 0 for the nickname,
 * 1 for the signature and 2 for a unique ID. A TextWatcher shows or hides the clear icon and the
 * submit item, and it trims or filters the input as it is typed. Submit calls modifyBaseinfo for
 * types 0 and 1, which goes to the profile edit endpoint. For type 2 it calls upDataUniqueID,
 * which goes to the uniqueID endpoint. Both update UserinfoDao and Global on success, and
 * submitState blocks a second submit while a request is in flight. The uniqueID replies are passed
 * as codes to MyHandler, which onDestroy detaches.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.lang.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.ToastUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNickNameSignalActivity extends BaseActionBarActivity {

    EditText nicknameEdit;
    Userinfo userinfo;
    String newNickname;
    String newSignature;
    /**
     * Selects the field: 0 nickname, 1 signature, 2 unique ID; it also decides the title, menu
     * label, length limit and endpoint.
     */
    int type;
    MenuItem saveMenuItem;
    private String originalName;

    LinearLayout progressLayout;
    MyHandler handler;
    OfflineView offlineView;
    /**
     * -1 means idle; 1 or 2 means a request is in flight. It is reset to -1 on the offline path
     * and in each request's onFinish.
     */
    int submitState = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changenicknamesignal);

        userinfo = Global.get().getUserinfo();

        type = getIntent().getIntExtra("type", 0);
        nicknameEdit = (EditText) findViewById(R.id.et_nickname);
        if (type == 0) {
            actionBar.setTitle("昵称");
        } else if (type == 1) {
            actionBar.setTitle("签名");
        } else if(type==2){
            ((TextView)findViewById(R.id.tv_des)).setVisibility(View.VISIBLE);
            actionBar.setTitle("达人号");
            nicknameEdit.setHint("8～12位数字与字母组合");
            Toast.makeText(this, "您可以修改达人号为您中意的号码， 仅限一次", Toast.LENGTH_SHORT).show();
        }
        // Prefills the field; a null or empty extra leaves it blank, with the submit item hidden.
        originalName = getIntent().getStringExtra("name");

        progressLayout = (LinearLayout) findViewById(R.id.progress_ll);


        offlineView = (OfflineView) getLayoutInflater().inflate(
                R.layout.alert_offline_dialog, null);

        // Attached before the prefill below, so setText already runs afterTextChanged while
        // saveMenuItem is still null.
        nicknameEdit.addTextChangedListener(textWatcher);

        // a tap on the clear icon at the right edge empties the field
        nicknameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        int x = (int) motionEvent.getX();
                        // Clears the text only when the tap lifts within 20dp of the right edge.
                        // For example, a 600px-wide field at density 2 gives 40px, so taps with x
                        // above 560 clear it.
                        if (x > view.getWidth() - AppUtil.dipToPx(getApplicationContext(), 20.0F) && !StringUtil.isEmpty(nicknameEdit.getText().toString())) {
                            nicknameEdit.setText("");
                        }
                        break;

                    default:
                        break;

                }

                // Returning false lets the EditText handle the touch as usual, so focus and cursor
                // placement still work.
                return false;
            }
        });

        // Created on the UI thread, so messages posted from the HTTP callback run handleMessage on
        // that thread.
        handler = new MyHandler(this);

        if (!StringUtil.isEmpty(originalName)) {
            nicknameEdit.setText(originalName);
            nicknameEdit.setSelection(nicknameEdit.getText().toString().length());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the handler so that a late uniqueID reply does nothing after the screen is
        // gone.
        handler.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        switch (type) {
            case 0:
            case 1:
                saveMenuItem = menu.add(0, 100, 0, "保存");
                break;
            case 2:
                saveMenuItem = menu.add(0, 100, 0, "提交");
                break;
            default:
                break;
        }


        MenuItemCompat.setShowAsAction(saveMenuItem,
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS
        );

        // Starts hidden for empty text; afterTextChanged switches visibility from then on.
        if (StringUtil.isEmpty(nicknameEdit.getText().toString())) {
            saveMenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 100:
                // Text made only of spaces is rejected for nickname and unique ID; a signature of
                // only spaces is not checked here and is submitted.
                if (TextUtils.isEmpty(nicknameEdit.getText().toString().trim()) && type == 0) {
                    Toast.makeText(this, "昵称不能全部为空格", Toast.LENGTH_SHORT).show();

                    break;
                }
                if (TextUtils.isEmpty(nicknameEdit.getText().toString().trim()) && type == 2) {
                    Toast.makeText(this, "达人号不能全部为空格", Toast.LENGTH_SHORT).show();

                    break;
                }

                switch (type) {
                    case 0:
                    case 1:
                        // The submitState guard ignores repeat taps while a request runs, so one
                        // tap sends at most one request.
                        if (submitState == -1) {
                            submitState = 1;
                            progressLayout.setVisibility(View.VISIBLE);
                            modifyBaseinfo();
                        }
                        break;
                    case 2:

                        if (submitState == -1) {
                            submitState = 2;
                            progressLayout.setVisibility(View.VISIBLE);
                            upDataUniqueID();
                            break;
                        }
                        break;

                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void upDataUniqueID() {
        Context context = getApplicationContext();

        // Offline: undo the progress state at once, since no onFinish will run.
        if (!AppUtil.isNetworkAvailable(this)) {
            ToastUtil.show(context, "无法检测到可用网络");
            progressLayout.setVisibility(View.GONE);
            submitState = -1;
        } else {
            // Sent as typed, without trim; the watcher has already removed non-alphanumerics and
            // limited the text to 12 characters.
            final String uniqueId = nicknameEdit.getText().toString();

            RequestParams requestParams = new RequestParams();
            requestParams.put("uniqueID", uniqueId);
            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.setCookieStore(Global.get().getCookie());

            httpClient.post(
                    "https://api.app.example/user/member/setuniqueID",
                    requestParams,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                int ret = response.getInt("ret");
                                // Codes 0 to 3 are passed to MyHandler, which also hides the
                                // progress; any other code only shows a generic toast.
                                switch (ret) {
                                    case 0:
                                        UserinfoDao userinfoDao = new UserinfoDao(getApplicationContext());
                                        userinfoDao.updateUserinfoColumn(userinfo.getId(), "uniqueID", uniqueId);
                                        // isUniqueIDChanged is set to 1 after a successful change.
                                        userinfoDao.updateUserinfoColumn(userinfo.getId(), "isUniqueIDChanged", 1);

                                        Global.get().getUserinfo(true);

                                        handler.sendEmptyMessage(0);
                                        break;
                                    case 1:
                                        handler.sendEmptyMessage(1);
                                        break;
                                    case 2:
                                        handler.sendEmptyMessage(2);
                                        break;
                                    case 3:
                                        handler.sendEmptyMessage(3);
                                        break;
                                    default:
                                        Toast.makeText(getApplicationContext(), "出了点小问题，我们会尽快解决。", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "出了点小问题，我们会尽快解决。", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Both failure overloads show the same network toast; onFinish still
                        // clears the progress.
                        @Override
                        public void onFailure(
                                Throwable e,
                                JSONObject errorResponse) {
                            super.onFailure(e, errorResponse);
                            Toast.makeText(getApplicationContext(), "网络不给力额..", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(
                                Throwable e,
                                String errorResponse) {
                            Toast.makeText(getApplicationContext(), "网络不给力额..", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFinish() {
                            progressLayout.setVisibility(View.GONE);
                            // Resetting here allows a new submit after success, a rejection or a
                            // failure.
                            submitState = -1;
                        }

                    });
        }
    }

    /**
     * The edit endpoint receives nickname, signature and age together, so the field not being
     * edited is resent from Global's current user info. It returns true only on the offline path.
     */
    private boolean modifyBaseinfo() {
        Context context = getApplicationContext();
        boolean res = false;

        if (!AppUtil.isNetworkAvailable(this)) {
            ToastUtil.show(context, "无法检测到可用网络");
            progressLayout.setVisibility(View.GONE);
            submitState = -1;
            res = true;
        } else {


            // Example: type 1 with text "hello", current nickname "Tom" and age 25 sends
            // nickname=Tom, signature=hello, age="25".
            if (type == 0) {
                newNickname = nicknameEdit.getText().toString();
                newSignature = Global.get().getUserinfo().getSignature();
            } else {
                newNickname = Global.get().getUserinfo().getNickname();
                newSignature = nicknameEdit.getText().toString();
            }

            // The age is turned into a string so that one value serves as the request param and
            // the DAO column; on success it is parsed back with 0 as the fallback.
            final String age = new StringBuilder(String.valueOf(Global.get().getUserinfo().getAge())).toString();


            RequestParams requestParams = new RequestParams();
            requestParams.put("nickname", newNickname);
            requestParams.put("signature", newSignature);
            requestParams.put("age",
                    age);


            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

            asyncHttpClient.setCookieStore(Global.get().getCookie());
            asyncHttpClient.post("https://api.app.example/user/profile/edit_v2",
                    requestParams, new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            try {
                                int ret = response.getInt("ret");
                                // "msg" is read before ret is checked; if it is missing, getString
                                // throws and the generic toast is shown even for ret 0.
                                String responseMessage = response.getString("msg");
                                if (0 == ret) {
                                    userinfo.setNickname(newNickname);
                                    userinfo.setSignature(newSignature);
                                    userinfo.setAge(AppUtil.toInt(age, 0));

                                    UserinfoDao userinfoDao = new UserinfoDao(getApplicationContext());
                                    userinfoDao.updateUserinfoColumn(userinfo.getId(), "nickname", newNickname);
                                    userinfoDao.updateUserinfoColumn(userinfo.getId(), "signature", newSignature);
                                    userinfoDao.updateUserinfoColumn(userinfo.getId(), "age", age);

                                    Global.get().getUserinfo(true);

                                    // Result 100 tells the caller the profile changed; unlike the
                                    // uniqueID path, there is no success toast here.
                                    ChangeNickNameSignalActivity.this.setResult(100);
                                    finish();


                                } else if (2 == ret) {
                                    // ret 2 shows the offline view; other nonzero codes show the
                                    // server's msg.
                                    offlineView.show();
                                } else {
                                    Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {

                                Toast.makeText(getApplicationContext(), "出了点小问题，我们会尽快解决。", Toast.LENGTH_SHORT).show();

                            }
                        }

                        @Override
                        public void onFailure(
                                Throwable e,
                                String errorResponse) {
                            Toast toast = Toast.makeText(getApplicationContext(), "网络不给力额..", Toast.LENGTH_SHORT);
                            toast.show();
                        }

                        @Override
                        public void onFinish() {
                            progressLayout.setVisibility(View.GONE);
                            submitState = -1;
                        }
                    });

        }
        return res;
    }


    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text removes the clear icon and hides submit; the null checks cover calls made
            // before onCreateOptionsMenu has run.
            if (StringUtil.isEmpty(s.toString())) {
                nicknameEdit.setCompoundDrawables(null, null, null, null);
                if (saveMenuItem != null) {
                    saveMenuItem.setVisible(false);
                }

            } else {
                // The icon goes in the right-hand slot, which is the area the touch listener
                // treats as the clear button.
                Drawable left = getResources().getDrawable(R.drawable.ic_changenicknamesign_x);
                left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
                nicknameEdit.setCompoundDrawables(null, null, left, null);
                if (saveMenuItem != null) {
                    saveMenuItem.setVisible(true);
                }
                String keyWord = s.toString();


                // Calling setText from inside afterTextChanged runs the watcher again; that second
                // pass sees text within the limit and changes nothing, so it stops there. Example:
                // 15 characters become the first 12, with the cursor at 12.
                if (0 == type) {
                    if (keyWord.length() > 12) {
                        keyWord = keyWord.substring(0, 12);
                        nicknameEdit.setText(keyWord);
                        nicknameEdit.setSelection(12);
                    }

                } else if (1 == type) {
                    // Signatures are limited to 60 characters in the same way.
                    if (keyWord.length() > 60) {
                        keyWord = keyWord.substring(0, 60);
                        nicknameEdit.setText(keyWord);
                        nicknameEdit.setSelection(60);
                    }
                } else {
                    // only letters and digits are allowed; drop any character that is neither
                    if (keyWord.length() > 0) {
                        String pattern = "^[A-Za-z0-9]+$";
                        if (!keyWord.matches(pattern)) {
                            // Filtering runs before the length limit, so removed characters don't
                            // count toward the 12. Example: "ab-c1" becomes "abc1" and a toast is
                            // shown.
                            keyWord = keyWord.replaceAll("[^A-Za-z0-9]", "");
                            nicknameEdit.setText(keyWord);
                            nicknameEdit.setSelection(keyWord.length());
                            Toast.makeText(ChangeNickNameSignalActivity.this, "您的输入有误：达人号由8～12位数字与字母组合", Toast.LENGTH_SHORT).show();
                        }

                    }
                    // Only the upper limit of 12 is applied while typing.
                    if (keyWord.length() > 12) {
                        keyWord = keyWord.substring(0, 12);
                        nicknameEdit.setText(keyWord);
                        nicknameEdit.setSelection(12);
                    }
                }
            }
        }
    };

    /**
     * An inner class, so it uses the outer activity's fields directly; its own activity reference
     * serves only as a flag that release clears.
     */
    class MyHandler extends Handler {

        private ChangeNickNameSignalActivity activity;

        public MyHandler(ChangeNickNameSignalActivity activity) {
            this.activity = activity;
        }

        public void release() {
            activity = null;
        }

        @Override
        public void handleMessage(Message msg) {
            // After release, messages are dropped, so no views are touched and finish is not
            // called on a destroyed screen.
            if (null != activity) {
                progressLayout.setVisibility(View.GONE);
                switch (msg.what) {
                    // 0 is success: result 100, a toast, then close. 1 means the ID is taken, 2
                    // shows the offline view, and 3 means the one allowed change was already used.
                    case 0:
                        setResult(100);
                        Toast.makeText(ChangeNickNameSignalActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case 1:
                        Toast.makeText(ChangeNickNameSignalActivity.this, "该达人号已被使用，请重新输入", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        offlineView.show();
                        break;
                    case 3:
                        Toast.makeText(ChangeNickNameSignalActivity.this, "更新失败：达人号只能更新一次，您已经更新过一次", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }


    }


}
