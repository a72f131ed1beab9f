/*
 * Shows the signed-in user's nickname, signature and age as read-only fields, and lets the custom
 * action-bar item switch the screen into an editing mode. A second tap on that item checks the
 * input and posts it to the server. If the reply's ret is 0, the cached Userinfo, the local
 * database and the global cache are updated and the screen closes; most other outcomes reset the
 * fields from the cached Userinfo. The binder row opens AccountManager and is hidden for login
 * type 2. The menu's click handler relies on the views and userinfo that onCreate sets up.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class SettingsEdit extends BaseActionBarActivity implements OnClickListener {

    private String tag = SettingsEdit.class.getSimpleName();
    TextView editLabel;

    EditText nicknameInput;
    EditText signInput;
    EditText ageInput;

    ImageView editIcon;
    /**
     * Snapshot taken from Global in onCreate; the success handler changes it in place, and the
     * rejection paths copy its values back into the inputs.
     */
    Userinfo userinfo;
    /**
     * Built once in onCreate and reused for every submit: shown in onStart and dismissed in
     * onFinish.
     */
    Dialog loadingDialog;
    RelativeLayout binderLayout;

    /**
     * Shown only when the server answers with ret 2.
     */
    OfflineView offlineView;
    private TextView stateText;

    // -1 means no identity is sent with the profile update
    private int identityType = -1;

    /**
     * True while the inputs are enabled; only the action-item click changes it. A fresh instance
     * reads false in onCreate, so the screen always opens read-only.
     */
    boolean editing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_edit);

        // Inflated without a parent and kept only so it can be shown later from the response
        // handler.
        offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);

        actionBar.setTitle("我的资料");

        userinfo = Global.get().getUserinfo();

        // Touching outside does not cancel it, so it stays up until the request's onFinish
        // dismisses it.
        loadingDialog = new Dialog(this, R.style.theme_dialog);
        View view = View.inflate(this, R.layout.loading_data_dialog, null);
        TextView managerText = (TextView) view.findViewById(R.id.show_tv);
        managerText.setText("正在提交...");
        loadingDialog.setContentView(view);
        loadingDialog.setCanceledOnTouchOutside(false);

        binderLayout = (RelativeLayout) findViewById(R.id.layout_binder);
        binderLayout.setOnClickListener(this);
        // Login type 2 never shows the binder row; the read-only branch below applies the same
        // rule again.
        if (userinfo != null && userinfo.getLoginType() == 2) {
            binderLayout.setVisibility(View.GONE);
        }

        nicknameInput = (EditText) findViewById(R.id.input_nickname);
        signInput = (EditText) findViewById(R.id.input_sign);
        ageInput = (EditText) findViewById(R.id.input_age);
        ageInput.setSelectAllOnFocus(true);
        stateText = (TextView) findViewById(R.id.txt_state);

        if (editing) {
            nicknameInput.setEnabled(true);
            signInput.setEnabled(true);
            ageInput.setEnabled(true);
            binderLayout.setVisibility(View.GONE);
            actionBar.setTitle("编辑");
        } else {
            nicknameInput.setEnabled(false);
            signInput.setEnabled(false);
            ageInput.setEnabled(false);
            if (userinfo != null && userinfo.getLoginType() == 2) {
                binderLayout.setVisibility(View.GONE);
            } else {
                binderLayout.setVisibility(View.VISIBLE);
            }
            actionBar.setTitle("我的资料");
        }

        if (userinfo != null) {
            nicknameInput.setText(userinfo.getNickname());
            // Puts the cursor after the last character, so a four-character nickname gives
            // position 4.
            nicknameInput.setSelection(userinfo.getNickname().length());

            signInput.setText(userinfo.getSignature());
            // The int age is concatenated with an empty string to become text, so 25 is shown as
            // "25".
            ageInput.setText(userinfo.getAge() + "");
        }

        // Fills the login-state label from a freshly fetched Userinfo.
        initEdit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_edit, menu);
        // The action view holds an icon and a label; the label being visible is what marks
        // read-only mode for the click handler below.
        View v = MenuItemCompat.getActionView(menu.findItem(R.id.action_edit2));
        editIcon = (ImageView) v.findViewById(R.id.iv_edit);
        editLabel = (TextView) v.findViewById(R.id.tv_edit);

        // Starts with the label shown and the icon hidden, which matches the read-only state
        // onCreate set.
        editIcon.setVisibility(ImageView.GONE);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setBackgroundResource(R.drawable.bg_actionbar_menu_pressed);
                    }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        v.setBackgroundResource(R.color.transparent);
                    }
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // after the pressed background is drawn.
                return false;
            }
        });
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Label visible means read-only, so this tap enters editing. Because editing is
                // set to true just before the check, only the enabling branch can run.
                if (editLabel.getVisibility() == View.VISIBLE) {
                    editIcon.setVisibility(ImageView.VISIBLE);
                    editLabel.setVisibility(TextView.GONE);
                    editing = true;
                    if (editing) {
                        nicknameInput.setEnabled(true);
                        signInput.setEnabled(true);
                        ageInput.setEnabled(true);
                        binderLayout.setVisibility(View.GONE);
                        actionBar.setTitle("编辑");
                    } else {
                        nicknameInput.setEnabled(false);
                        signInput.setEnabled(false);
                        ageInput.setEnabled(false);
                        if (userinfo.getLoginType() == 2) {
                            binderLayout.setVisibility(View.GONE);
                        } else {
                            binderLayout.setVisibility(View.VISIBLE);
                        }
                        actionBar.setTitle("我的资料");
                    }

                } else {
                    // In editing mode the tap submits the form. modifyBaseinfo returns true on a
                    // validation or network problem, so the screen stays editable. It returns
                    // false once the request is queued, and the screen then goes back to read-only
                    // before the server replies.
                    boolean flag = modifyBaseinfo();
                    if (!flag) {
                        editIcon.setVisibility(ImageView.GONE);
                        editLabel.setVisibility(TextView.VISIBLE);
                        editing = false;
                        // Editing was just set to false, so only the disabling branch runs here.
                        if (editing) {
                            nicknameInput.setEnabled(true);
                            signInput.setEnabled(true);
                            ageInput.setEnabled(true);
                            binderLayout.setVisibility(View.GONE);
                            actionBar.setTitle("编辑");
                        } else {
                            nicknameInput.setEnabled(false);
                            signInput.setEnabled(false);
                            ageInput.setEnabled(false);
                            if (userinfo != null && userinfo.getLoginType() == 2) {
                                binderLayout.setVisibility(View.GONE);
                            } else {
                                binderLayout.setVisibility(View.VISIBLE);
                            }
                            actionBar.setTitle("我的资料");
                        }

                    }

                }
            }
        });
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the binder row is registered with this listener, so other views never reach this
        // method.
        if (v == binderLayout) {
            Intent intent = new Intent();
            intent.setClass(this, AccountManager.class);
            startActivity(intent);
        }
    }

    /**
     * 修改基本个人信息
     *
     * @return false once the request has been sent
     */
    final boolean modifyBaseinfo() {
        // Without a network no check runs; the user sees a toast and stays in editing mode.
        if (AppUtil.isNetworkAvailable(this)) {
            final String nicknameStr = nicknameInput.getText().toString();
            final String signatureStr = signInput.getText().toString();
            final String ageStr = ageInput.getText().toString();
            // An empty nickname is rejected locally, and all three inputs are reset from the
            // cached Userinfo before returning true.
            if (TextUtils.isEmpty(nicknameStr)) {
                ToastUtil.show(this, "昵称不能为空", new int[0]);
                nicknameInput.setText(userinfo.getNickname());
                signInput.setText(userinfo.getSignature());
                ageInput.setText(userinfo.getAge() + "");
                return true;

            } else if (!TextUtils.isEmpty(ageStr) && AppUtil.toInt(ageStr,0) == 0) {

                // Reached when the age text is non-empty and AppUtil.toInt with default 0 gives 0,
                // for example "0". An empty age skips this branch and is sent as an empty string.
                ToastUtil.show(this, "年龄必须大于0", new int[0]);
                nicknameInput.setText(userinfo.getNickname());
                signInput.setText(userinfo.getSignature());
                ageInput.setText(userinfo.getAge() + "");

                return true;
            } else {
                // All three values are sent as raw strings; the age goes out as typed, for example
                // "25".
                RequestParams params = new RequestParams();
                params.put("nickname", nicknameStr);
                params.put("signature", signatureStr);
                params.put("age", ageStr);

                // Identity is added only when identityType differs from -1. Nothing shown here
                // ever changes it, so the parameter is left out.
                if (identityType != -1) {
                    params.put("identity", identityType + "");
                }

                AsyncHttpClient client = new AsyncHttpClient();
                // The shared cookie store carries the session, so the server can tell which
                // account to edit.
                client.setCookieStore(Global.get().getCookie());
                // The post is asynchronous, so the method returns false below before any of these
                // callbacks run.
                client.post("https://mh.app.example/user/profile/edit_v2", params,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingDialog.show();
                            }

                            @Override
                            public void onSuccess(int arg0, Header[] arg1, JSONObject response) {
                                int ret;
                                try {
                                    // ret 0 means saved, ret 2 opens the offline view, and any
                                    // other value shows the server's msg. A missing ret or msg
                                    // throws JSONException and leads to the generic toast.
                                    ret = response.getInt("ret");
                                    final String msg = response.getString("msg");
                                    if (ret == 0) {

                                        // 修改本地缓存
                                        userinfo.setNickname(nicknameStr);
                                        userinfo.setSignature(signatureStr);
                                        // The in-memory age goes through AppUtil.toInt with
                                        // default 0, while the database column below receives the
                                        // raw ageStr.
                                        userinfo.setAge(AppUtil.toInt(ageStr, 0));

                                        nicknameInput.setFocusable(false);

                                        // Each column is written separately under the user's id.
                                        // Global's refresh runs only after all three writes.
                                        UserinfoDao dao = new UserinfoDao(getApplication());
                                        dao.updateUserinfoColumn(userinfo.getId(), "nickname",
                                                nicknameStr);
                                        dao.updateUserinfoColumn(userinfo.getId(), "signature",
                                                signatureStr);
                                        dao.updateUserinfoColumn(userinfo.getId(), "age", ageStr);
                                        Global.get().getUserinfo(true);

                                        // The screen closes only on ret 0; every other outcome
                                        // leaves it open.
                                        finish();

                                    } else if (ret == 2) {
                                        // The inputs keep the edited text here, unlike the other
                                        // rejection paths.
                                        offlineView.show();
                                    } else {

                                        // The server rejected the edit, so the inputs return to
                                        // the cached values before its message is shown.
                                        nicknameInput.setText(userinfo.getNickname());
                                        signInput.setText(userinfo.getSignature());
                                        ageInput.setText(userinfo.getAge() + "");

                                        Toast.makeText(SettingsEdit.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A malformed reply shows a generic toast and leaves the
                                    // inputs as the user edited them.
                                    Toast.makeText(SettingsEdit.this, "出了点小问题，我们会尽快解决。",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Throwable arg0, String arg1) {

                                // On a transport failure the inputs are reset from the cached
                                // Userinfo, and a network toast is shown.
                                nicknameInput.setText(userinfo.getNickname());
                                signInput.setText(userinfo.getSignature());
                                ageInput.setText(userinfo.getAge() + "");

                                Toast.makeText(SettingsEdit.this, "网络不给力额..", Toast.LENGTH_SHORT)
                                        .show();
                            }

                            @Override
                            public void onFinish() {
                                // Runs after either success or failure, so the dialog shown in
                                // onStart is always dismissed.
                                loadingDialog.dismiss();
                            }
                        });
                return false;

            }
        } else {
            // Returning true keeps the caller in editing mode.
            ToastUtil.show(getApplicationContext(), "无法检测到可用网络");
            return true;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Uses a local Userinfo fetched via getUserinfo(true), which hides the field. Login type 2
     * shows "QQ" when authType is "qq" and the other third-party label otherwise. Type 0 shows the
     * email label, and a null user or any other type shows the unbound label.
     */
    private void initEdit() {
        Userinfo userinfo = Global.get().getUserinfo(true);
        if (userinfo != null && userinfo.getLoginType() == 2) {
            if ("qq".equals(userinfo.getAuthType())) {
                stateText.setText("QQ");
            } else {
                stateText.setText("微信");
            }
        } else if (userinfo != null && userinfo.getLoginType() == 0) {
            stateText.setText("邮箱登录");
        } else {
            stateText.setText("未绑定");
        }
    }
}
