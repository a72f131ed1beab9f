/*
 * Shows the account settings screen: the current login method and nickname, the installed version
 * with a new-version marker, and rows for profile, account binding, collection, exit and the
 * version check. onCreate looks up the rows and builds the loading dialog, offline view and
 * navigation widget that later calls share. onResume refreshes the labels each time the screen
 * comes back. Row taps go through onClick, where the profile and collection rows first pass the
 * UserManager login check, which shares the loading dialog with the version request.
 * checkVersionInfo writes new-version flags to Prefs, and initVersion reads one of them back to
 * show or hide the marker.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.ApkUpdater;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends BaseActionBarActivity implements View.OnClickListener {


    private View versionIcon;
    private TextView versionText;
    private TextView qqNameText;
    private TextView stateText;
    private RelativeLayout layoutBinder;
    private RelativeLayout layoutProfileEdit;
    private RelativeLayout layoutExit;
    private RelativeLayout layoutMain;
    private RelativeLayout layoutVersion;
    private RelativeLayout layoutCollection;
    /**
     * Inflated once in onCreate and toggled from the action bar item; whether it is showing
     * decides if a tap opens or closes it.
     */
    private QuickNavigateWidget quickNavigate;
    /**
     * Inflated once in onCreate and shown only when the version check answers with ret 2.
     */
    OfflineView offlineView;
    /**
     * One loading dialog reused by the login checks on the profile and collection rows and by the
     * version request, which shows it in onStart and dismisses it in onFinish.
     */
    Dialog loadingDialog;
    /**
     * Built from the application context in onCreate; the profile and collection rows go through
     * its checkLogin before opening anything.
     */
    private UserManager loginGate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call below, otherwise each lookup
        // returns null and the listener registration throws.
        super.setContentView(R.layout.settings);

        actionBar.setTitle("账号");


        layoutProfileEdit = (RelativeLayout) findViewById(R.id.layout_profile_edit);
        layoutBinder = (RelativeLayout) findViewById(R.id.layout_binder);
        layoutMain = (RelativeLayout) findViewById(R.id.layout_main);
        layoutCollection = (RelativeLayout) findViewById(R.id.layout_collection);
        layoutExit = (RelativeLayout) findViewById(R.id.layout_exit);
        layoutVersion = (RelativeLayout) findViewById(R.id.layout_version);

        layoutProfileEdit.setOnClickListener(this);
        layoutBinder.setOnClickListener(this);
        layoutExit.setOnClickListener(this);
        layoutMain.setOnClickListener(this);
        layoutCollection.setOnClickListener(this);
        layoutVersion.setOnClickListener(this);
        // Inflated without a parent, so it stays off screen until checkVersionInfo calls show on
        // it.
        offlineView=(OfflineView)getLayoutInflater().inflate(R.layout.alert_offline_dialog,null);

        stateText = (TextView) findViewById(R.id.txt_state);
        qqNameText = (TextView) findViewById(R.id.txt_qq_name);
        versionText = (TextView) findViewById(R.id.txt_version);
        versionIcon = findViewById(R.id.ic_version);
        loginGate = new UserManager( this.getApplicationContext());
        loadingDialog = new Dialog(this, R.style.theme_dialog);
        View loadingView = View.inflate(this, R.layout.loading_data_dialog, null);
        loadingDialog.setContentView(loadingView);
        // Touching outside does not cancel it, so it stays up until code calls dismiss on it.
        loadingDialog.setCanceledOnTouchOutside(false);
        quickNavigate = (QuickNavigateWidget) getLayoutInflater().inflate(R.layout.quick_navigate, null);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dietitian, menu);
        // Forces the quick-navigate item into the action bar rather than the overflow menu, so the
        // toggle in onOptionsItemSelected is one tap away.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_quick_navigate), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Only the quick-navigate item is handled here; any other id falls to the superclass,
        // whose answer is returned.
        switch (item.getItemId()) {
            case R.id.action_quick_navigate:
                if (!quickNavigate.isShowing()) {
                    quickNavigate.show(this);
                } else {
                    quickNavigate.dismiss();
                }
                ret = true;
                break;


            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Labels are rebuilt on every resume rather than once in onCreate, so changes made on the
        // edit or account screens show up on return.
        initView();

        // Passes the screen name and the lifecycle stage; the pause call below sends the matching
        // pair.
        AppUtil.executeAsync(getApplicationContext(), "Settings", "resume");
    }


    @Override
    protected void onPause() {
        super.onPause();
        AppUtil.executeAsync(getApplicationContext(), "Settings", "pause");


    }

    /**
     * Maps the login type to the two labels: type 2 shows the QQ nickname with the QQ label, type
     * 0 a fixed mail-account name with the mail label, and anything else, including a null user,
     * the nickname if it is non-empty or else blank, with the not-enabled label. For example a
     * user with type 1 and nickname "abc" gets "abc" and the not-enabled state. It ends by
     * refreshing the version row.
     */
    private void initView() {
        Userinfo userinfo = Global.get().getUserinfo(true);
        // Made visible each time because every branch below sets its text.
        qqNameText.setVisibility(View.VISIBLE);

        if (userinfo != null && userinfo.getLoginType() == 2) {
            qqNameText.setText(userinfo.getNickname());
            stateText.setText("QQ登录");
        } else if (userinfo != null && userinfo.getLoginType() == 0) {
            qqNameText.setText("邮箱帐户");
            stateText.setText("邮箱登录");
        } else {
            if (userinfo != null && !TextUtils.isEmpty(userinfo.getNickname()))
                qqNameText.setText(userinfo.getNickname());
            else
                qqNameText.setText("");
            stateText.setText("未启用");
        }
        initVersion();
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by reference, since each is a distinct view registered with this
        // listener in onCreate.
        if (v == layoutProfileEdit) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsEdit.class);
            startActivity(intent);
        } else if (v == layoutBinder) {
            //弹出账户管理
            Intent intent = new Intent();
            intent.setClass(this, AccountManager.class);
            startActivity(intent);

        }
        else if (v == layoutMain) {
            // The profile opens only when the reported status makes shouldShowImproveProfile true;
            // any other status sends the user to the login screen instead.
            this.loginGate.checkLogin(loadingDialog, new UserManager.LoginVerifyListener() {
                @Override
                public void verify(int loginStatus) {
                    if (AppUtil.shouldShowImproveProfile(loginStatus)) {
                        Intent intent=new Intent();
                        intent.setClass(getApplicationContext(),MyProfileSelf.class);
                        // The uid comes from Global here, while the collection branch reads it
                        // from CookieDao.
                        intent.putExtra("fuid",Global.get().getUid());
                        startActivity(intent);
                    } else {
                        Intent intent = AppUtil.createLoginIntent(getApplicationContext());
                        startActivity(intent);
                    }
                }
            });

        }
        else if (v == layoutCollection) {
            this.loginGate.checkLogin(loadingDialog,new UserManager.LoginVerifyListener() {
                @Override
                public void verify(int loginStatus) {
                    if (AppUtil.shouldShowImproveProfile(loginStatus)) {
                        // The uid is read from the stored cookie data rather than from Global.
                        int fuid = CookieDao.loadCookieUid(getApplicationContext());
                        Intent intent = new Intent();
                        intent.putExtra("fuid",fuid);
                        intent.setClass(Settings.this,MyCollection.class);
                        startActivity(intent);

                    } else {
                        Intent intent=AppUtil.createLoginIntent(getApplicationContext());
                        startActivity(intent);
                    }
                }
            });


        }
        else if (v == layoutExit) {
            showExitDialog();
        }else if(v == layoutVersion){
            checkVersionInfo();
        }
    }

    /**
     * Builds a fresh exit dialog on each call and picks its rows from the stored login type and
     * profile state. With type 1 and no improved profile, the exit-app and exit-account rows and
     * their dividers are hidden, leaving the fill-info and bind rows; with type 1 and an improved
     * profile, only the bind row and its divider are hidden; any other type only logs and keeps
     * every row.
     */
    private void showExitDialog() {
        final Dialog dialog = new Dialog(this,R.style.theme_dialog);
        View contentView = View.inflate(this, R.layout.dialog_exit, null);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        RelativeLayout layoutFillInfo = (RelativeLayout) contentView.findViewById(R.id.layout_fill_info);
        RelativeLayout layoutExitApp = (RelativeLayout) contentView.findViewById(R.id.layout_exit_app);
        RelativeLayout layoutExitAccount = (RelativeLayout) contentView.findViewById(R.id.layout_exit_account);
        RelativeLayout layoutBind = (RelativeLayout) contentView.findViewById(R.id.layout_bind);
        View dividing = contentView.findViewById(R.id.layout_fill_info_front_dividing);
        View dividing1 = contentView.findViewById(R.id.layout_exit_app_dividing);
        View dividing2 = contentView.findViewById(R.id.layout_bind_dividing);
        // Read from the stored cookie data, not from the Userinfo that initView uses.
        int loginType = CookieDao.loadUserType(getApplicationContext());
        Global.get().getUserinfo();
        if (loginType==1&&!Global.get().isImproveProfile()){
            dividing.setVisibility(View.GONE);
            dividing1.setVisibility(View.GONE);
            layoutExitApp.setVisibility(View.GONE);
            layoutExitAccount.setVisibility(View.GONE);
            Logger.log("Settings","完善信息");
        }else if (loginType==1&&Global.get().isImproveProfile()){
            dividing2.setVisibility(View.GONE);
            layoutBind.setVisibility(View.GONE);
            layoutBind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    intent.setClass(Settings.this,AccountManager.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            Logger.log("Settings","绑定账户");
        }else {
        if (Global.get().isImproveProfile()==false) {
            Logger.log("Settings", "Global.get().isImproveProfile() is null ");
        }else {
            Logger.log("Settings","Global.get().isImproveProfile() is true");
            if (Global.get().getUserinfo()==null) {
                Logger.log("Settings", "Global.get().getUserinfo() is null  " );
            }else {
                Logger.log("Settings", "Global.get().getUserinfo() is not null  " );
            }
        }
            Logger.log("Settings","loginType ："+loginType);
        }
        // Sends an application_exit broadcast, then closes the dialog.
        layoutExitApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("application_exit");
                Settings.this.sendBroadcast(intent);
                dialog.dismiss();

            }
        });
        layoutExitAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout uses the shared client with the current cookies attached; the response
                // only reaches the default handler.
                AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
                client.setCookieStore(Global.get().getCookie());
                RequestParams params = new RequestParams();
                params.put("appver", AppUtil.getVersionName(Settings.this));
                client.get("http://api.example/user/member/loginout", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                    }
                });
                // reLogin runs right after the request is queued, without waiting for its answer,
                // so it runs whether or not the request later succeeds.
                Global.get().reLogin(Settings.this);
                dialog.dismiss();
            }
        });
    }
    /**
     * Asks the server for the latest version and starts the updater when it is newer. Without a
     * network it only shows a toast and sends no request.
     */
    public void checkVersionInfo() {
        if (!AppUtil.isNetworkAvailable(this)) {
            ToastUtil.show(this, "网络不给力额..");
            return;
        }
        // Captured before the request so the callback compares against the installed version name.
        final String currentVersion = AppUtil.getVersionName(getApplicationContext());

        // A new client per check, given the current cookies, unlike the shared client used for
        // logout.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(Global.get().getCookie());
        RequestParams params = new RequestParams();
        params.put("channel","jiankang");
        params.put("appver", AppUtil.getVersionName(this));
        client.get("https://api.example/preload/vcv2", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // onStart shows the loading dialog and onFinish closes it, so it covers both the
                // success and the failure path.
                loadingDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // ret 0 carries version data, ret 2 shows the offline view, and any other
                    // value changes nothing beyond the dialog closing in onFinish.
                    int ret = response.getInt("ret");
                    if (ret == 0) {
                        JSONObject versionJson = response.getJSONObject("result").getJSONObject("version");
                        String version = versionJson.getString("version");
                        String wsNew = versionJson.getString("wsnew");
                        // The server's version string is stored whether or not it is newer than
                        // the installed one.
                        Prefs.putString("version", version);
                        final ApkUpdater Updater = new ApkUpdater(Settings.this);
                        Updater.url = versionJson.getString("url");
                        // The file name is the last path segment of the download url, e.g. a url
                        // ending in /files/app-2.1.apk gives app-2.1.apk; a url with no slash is
                        // used whole.
                        String[] strs = Updater.url.split("/");
                        Updater.fileName = strs[strs.length - 1];

                        Updater.description = wsNew;
                            // When isNewVersion holds for the installed and server names, all
                            // three flags are set true so initVersion shows the marker; otherwise
                            // all three are cleared and a toast reports the app is up to date.
                            if (ApkUpdater.isNewVersion(currentVersion, version))
                            {
                                Prefs.putBoolean("app.new.version", true);

                                Prefs.putBoolean("app.new.version.main", true);

                                Prefs.putBoolean("app.new.version.discovery", true);

                                // initVersion changes views, so it and the updater start are
                                // posted to the UI thread together.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Updater.start();
                                        initVersion();
                                    }
                                });

                            } else {
                                Toast.makeText(getApplicationContext(), "当前已是最新的版本", Toast.LENGTH_LONG).show();
                                Prefs.putBoolean("app.new.version", false);

                                Prefs.putBoolean("app.new.version.main", false);

                                Prefs.putBoolean("app.new.version.discovery", false);
                            }

                    } else if (ret == 2) {
                       offlineView.show();
                    }
                } catch (JSONException e) {
                }
            }


            @Override
            public void onFinish() {
                loadingDialog.dismiss();
            }

            // Network failures show the toast; onFinish still closes the loading dialog
            // afterwards.
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Toast.makeText(getApplicationContext(), "网络不给力额..", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the installed version name and shows the new-version icon only when the
     * app.new.version flag is set, keeping it hidden when the flag was never written. Of the three
     * flags written by checkVersionInfo, only this one is read here.
     */
    final void initVersion() {
        String version = AppUtil.getVersionName(Settings.this);
        versionText.setText(version);
    boolean hasNewVersion=Prefs.getBoolean("app.new.version", false);
        if (hasNewVersion){
            versionIcon.setVisibility(View.VISIBLE);
        }else {
            versionIcon.setVisibility(View.GONE);
        }

    }

}
