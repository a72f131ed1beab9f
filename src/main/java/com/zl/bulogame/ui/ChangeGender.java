/*
 * Lets the user switch their profile gender between two options and saves the choice to the
 * server. onCreate reads the starting value from the intent and shows it on a two-way selector,
 * and the selector's callbacks update the `gender` field and the label. The always-visible submit
 * item closes the screen if nothing changed, or else calls upData. upData posts the value with the
 * shared cookie store. On success it writes the user row through UserinfoDao, refreshes Global,
 * announces the change through EventCenter and finishes with result 100.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.widget.GenderSelectButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeGender extends BaseActionBarActivity {
    /**
     * Current selection: 1 for the left item, 2 for the right item; this is what gets submitted.
     */
    int gender;


    private GenderSelectButton genderSelectButton;
    TextView genderText;
    /**
     * Snapshot of the starting value, so that submit can skip the request when the selection ends
     * where it began.
     */
    private int originalGender;
    Userinfo userinfo;
    Dialog loadingDialog;
    OfflineView offlineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changegender);

        // Falls back to 1 when the extra is absent; any value other than 1 is shown as the right
        // item below.
        gender = getIntent().getIntExtra("gender", 1);
        originalGender = gender;

        userinfo = Global.get().getUserinfo();

        loadingDialog = new Dialog(ChangeGender.this, R.style.theme_dialog);
        loadingDialog.setContentView(R.layout.loading_data_dialog);
        loadingDialog.setCanceledOnTouchOutside(true);


        // Inflated once here and shown only when the server answers with ret 2.
        offlineView = (OfflineView) getLayoutInflater().inflate(
                R.layout.alert_offline_dialog, null);

        genderSelectButton = (GenderSelectButton) findViewById(R.id.select_gender);
        genderText = (TextView) findViewById(R.id.tv_gender);

        if (gender == 1) {
            genderSelectButton.setmCurrentItem(0);
            genderText.setText("男");

        } else {
            genderSelectButton.setmCurrentItem(1);
            genderText.setText("女");

        }

        // Each tap overwrites gender, so toggling right and back to left returns it to 1; if that
        // equals originalGender, submit just closes the screen.
        genderSelectButton.setListener(new GenderSelectButton.SelectButtonListener() {
                    @Override
                    public void rightSelected() {
                        gender = 2;

                        genderText.setText("女");
                    }

                    @Override
                    public void leftSelected() {
                        gender = 1;
                        genderText.setText("男");

                    }
                }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 100 is the value matched in onOptionsItemSelected to trigger the submit.
        MenuItem menuItem = menu.add(0, 100, 0, "提交");

        MenuItemCompat.setShowAsAction(menuItem,
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS
        );

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            case 100:
                // An unchanged selection finishes without any network request or result code.
                if (gender == originalGender) {
                    finish();
                } else {
                    upData();
                }

                break;

        }

        return super.onOptionsItemSelected(item);
    }

    private void upData() {
        Context context = getApplicationContext();

        // When offline, only a toast is shown: no dialog appears, nothing is saved and the screen
        // stays open for another try.
        if (!AppUtil.isNetworkAvailable(context)) {
            Toast toast = Toast.makeText(getApplicationContext(), "网络不给力额..", Toast.LENGTH_SHORT);
            toast.show();
        } else {

            // Shown before the request starts; onFinish hides it again whatever the outcome.
            loadingDialog.show();
            RequestParams requestParams = new RequestParams();

            // The wire value differs from the field for the right item: gender 2 is sent as "0",
            // while gender 1 is sent as "1".
            requestParams.put("gender", gender == 1 ? "1" : "0");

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
                                // getString throws JSONException when "msg" is missing, so such a
                                // reply goes to the catch block even when ret is 0.
                                String responseMessage = response.getString("msg");
                                if (0 == ret) {

                                    // Stored with the same 1/0 mapping as the request, so the
                                    // in-memory copy, the database and the server agree.
                                    userinfo.setGender(gender == 1 ? 1 : 0);

                                    UserinfoDao userinfoDao = new UserinfoDao(getApplicationContext());
                                    userinfoDao.updateUserinfoColumn(userinfo.getId(), "gender", gender == 1 ? 1 : 0);
                                    // The isGenderChanged column is reset to 0 in the same success
                                    // path.
                                    userinfoDao.updateUserinfoColumn(userinfo.getId(), "isGenderChanged", 0);

                                    // Called only after both column writes have finished.
                                    Global.get().getUserinfo(true);

                                    // Result 100 tells the calling screen that the profile
                                    // changed; the EventCenter call also notifies any other
                                    // listeners.
                                    setResult(100);
                                    EventCenter.getInstance().notifyUserinfoChanged("");
                                    finish();
                                } else if (2 == ret) {
                                    // ret 2 shows the offline view and keeps the screen open; any
                                    // other nonzero ret shows the server's msg text.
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
                            // The library calls onFinish after onSuccess or onFailure, so the
                            // dialog closes on every path.
                            loadingDialog.dismiss();
                        }
                    });

        }
    }

}
