/*
 * Shows the user's latest BMI health value and opens the BMI tool. Each onResume and each return
 * from the tool reads the newest record from the local database. Only when none is stored does it
 * fetch the history from the server; the handler Health$1 then saves the records and fills
 * bmiText. That is why bmiText and recordDao are package-visible. Resume and pause events are also
 * passed to AppUtil.executeAsync.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.BMIRecord;
import com.zl.bulogame.po.BMIRecordDao;

public class Health extends BaseActionBarActivity implements View.OnClickListener {

	private RelativeLayout layoutBmi;
	private ImageView ivBmiTools;

	private QuickNavigateWidget quickNavigate;
	private OfflineView offlineView;

	private AsyncHttpClient httpClient;

	private LinearLayout progressLayout;
	TextView bmiText;

	BMIRecordDao recordDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_health);
		actionBar.setTitle("我的健康工具");

		recordDao = new BMIRecordDao(this);
		layoutBmi = (RelativeLayout) findViewById(R.id.layout_bmi);
		layoutBmi.setOnClickListener(this);
		ivBmiTools = (ImageView) findViewById(R.id.iv_tools_bmi);
		ivBmiTools.setOnClickListener(this);
		// Inflated without a parent; the quick-navigate menu action below shows or dismisses it.
		quickNavigate = (QuickNavigateWidget) getLayoutInflater().inflate(R.layout.quick_navigate, null);
		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);

		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);

		bmiText = (TextView) findViewById(R.id.txt_bmi);
	}

	/*
	 * 顶部toolbar事件监听
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The quick-navigate action toggles the widget and consumes the event; every other item
		// goes to the superclass.
		switch (item.getItemId()) {
		case R.id.action_quick_navigate:
			if (!quickNavigate.isShowing()) {
				quickNavigate.show(Health.this);
			} else {
				quickNavigate.dismiss();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}


	@Override
	protected void onResume() {

		super.onResume();
		AppUtil.executeAsync(getApplicationContext(), "Health", "resume");
		readBMIFromDb();
	}

	@Override
	protected void onPause() {

		super.onPause();
		AppUtil.executeAsync(getApplicationContext(), "Health", "pause");
	}

	private void applyRecordFromServer() {

		// The client is created once and then reused, carrying Global's cookie store on each
		// request.
		if (httpClient == null) {
			this.httpClient = new AsyncHttpClient();
			httpClient.setCookieStore(Global.get().getCookie());
		}
		this.httpClient.get("http://api.example/user_health_list/get_user_health_list", null, new Health$1(this));
	}
	
	/**
	 * A stored record takes priority over the network: the server is asked only when getLastBMI
	 * returns null. After a successful fetch Health$1 saves the records, so later calls find them
	 * locally.
	 */
	private void readBMIFromDb(){
		BMIRecordDao dao = new BMIRecordDao(getApplicationContext());
		BMIRecord bmiRecord = dao.getLastBMI();
		if(bmiRecord!=null){
			bmiText.setText(bmiRecord.getHealth()+"");
		}else{
			applyRecordFromServer();
		}
	}

	/**
	 * 
	 * <p>Functions: click lisenter</p> 
	 *
	 * @param v
	 *
	 */
	@Override
	public void onClick(View v) {
		
		// Tapping the BMI row or the tools icon launches the same screen with request code 0, and
		// its return triggers onActivityResult.
		if (v == layoutBmi) {
			Intent bmiIntent = new Intent();
			bmiIntent.setClass(this, BMIActivity2.class);
			startActivityForResult(bmiIntent, 0x00);
		} else if (v == ivBmiTools) {
			Intent bmiIntent = new Intent();
			bmiIntent.setClass(this, BMIActivity2.class);
			startActivityForResult(bmiIntent, 0x00);
		}
	}

	/**
	 * 
	 * <p>Functions: refresh health after onActivityResult</p> 
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 *
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Re-read whatever the request or result code, so a record saved by the tool is shown on
		// return.
		readBMIFromDb();
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
