/*
 * Builds one day's BMI screen from its arguments (record index, whether it is today, optional
 * saved record). It hosts a WheelFragment for input and a DiscFragment for display as child
 * fragments, and acts as the disc's Callback. When total() runs, it reads height and weight from
 * the wheel, computes the ratio, and inserts or updates the BMIRecord stored under the index. It
 * then sends the values in a GET request. Clicks on previous and next go to the DMIChangeListener
 * passed to getInstance.
 */
package com.zl.bulogame.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.BMIRecord;
import com.zl.bulogame.po.BMIRecordDao;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The listener is held in a field, not in the argument Bundle, so a fragment the system recreates
 * from its arguments alone has no listener.
 */
public class BMIFragment extends Fragment implements View.OnClickListener, DiscFragment.Callback{
	private AsyncHttpClient httpClient;
	private BMIRecordDao recordDao;
	private BMIRecord record;
	private DiscFragment discFragment;
	private WheelFragment wheelFragment;
	private int index;
	private boolean isToday;
	private DMIChangeListener changeListener;
	private View rootView;
	private ToggleButton genderToggle;
	private TextView dateText;
	
	/**
	 * A null record is left out of the Bundle, so getFragmentArgment leaves the record field null.
	 */
	public static BMIFragment getInstance(int index,DMIChangeListener changeListener,BMIRecord record,boolean isToday){
		BMIFragment instance = new BMIFragment();
		instance.setDMIChangeListener(changeListener);
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putBoolean("isToday", isToday);
		if(record != null){
			args.putParcelable("record", record);
		}
		instance.setArguments(args);
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_bmi, null);
		initView();
		return rootView;
	}
	
	/**
	 * Arguments must be read before both child fragments get the record and before the toggle's
	 * clickability is set, because both depend on record and isToday. Only today's entry lets the
	 * gender be changed.
	 */
	private void initView(){
		findViews();
		setListeners();
		getFragmentArgment();
		genderToggle.setState(false);
		wheelFragment = new WheelFragment();
		discFragment = new DiscFragment();
		wheelFragment.setRecord(record, isToday);
		discFragment.setRecord(record, isToday);
		genderToggle.setClickable(isToday);
		discFragment.setCallback(this);
		
		getChildFragmentManager().beginTransaction().replace(R.id.layout_bmi_bottom, wheelFragment, WheelFragment.class.getName()).commit();
		getChildFragmentManager().beginTransaction().replace(R.id.container_bmi_disc, discFragment, DiscFragment.class.getName()).commit();
		
		if(isToday){ // 设置上部的TextView（今天/日期）
			dateText.setText("今天");
		}else{
			SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
			// The past-day branch takes its label from the record's update time, e.g. "03月07日".
			dateText.setText(format.format(new Date(record.getUtime())));
		}
		
		
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	private void findViews(){
		genderToggle = (ToggleButton)rootView.findViewById(R.id.toggle);
		dateText = (TextView)rootView.findViewById(R.id.tv_day);
	}
	
	private void setListeners(){
		rootView.findViewById(R.id.previous).setOnClickListener(this);
		rootView.findViewById(R.id.next).setOnClickListener(this);
	}
	
	/**
	 * isToday and index fall back to false and 0 when their keys are absent. They are left at
	 * their field defaults when there are no arguments.
	 */
	private void getFragmentArgment(){
		Bundle args = getArguments();
		if(args!= null){
			if(args.containsKey("record")){
				record = args.getParcelable("record");
			}
			isToday = args.getBoolean("isToday");
			index = args.getInt("index");
		}
	}
	
	@Override
	public void onClick(View v) {
		// Any view other than R.id.next is treated as previous. Only those two views are given
		// this listener.
		if(v.getId() == R.id.next)
			changeListener.next();
		else
			changeListener.previous();
	}
	
	public void setDMIChangeListener(DMIChangeListener changeListener){
		this.changeListener = changeListener;
	}
	
	public static interface DMIChangeListener{
		public void next();
		public void previous();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu event is passed to the disc first, then handled by the default Fragment
		// behaviour.
		discFragment.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public float total() {
		float weight = wheelFragment.getWeight();
		float height = wheelFragment.getHeight();
		// Height is divided by 100 before the call, so a wheel height of 170 becomes 1.7.
		float bmi = AppUtil.computeRatio(height/100,weight);
		save(bmi,height,weight);
		return bmi;
	}
	
	/**
	 * The record index doubles as the DAO id. With no row, a new record gets creation and update
	 * times. An existing row keeps its creation time, and only the update time moves. Height and
	 * weight are cast to int, so 172.9 is stored as 172. The upload runs after either write.
	 */
	private void save(float bmi,float height,float weight){
		if(recordDao == null)
			recordDao = new BMIRecordDao(getActivity());
		BMIRecord record = recordDao.findById(index);
		if(record == null){ 
			record = new BMIRecord();
			record.setHealth(bmi);
			record.setCtime(System.currentTimeMillis());
			record.setUtime(System.currentTimeMillis());
			record.setSex(genderToggle.getState());
			record.setHeight((int)height);
			record.setWeight((int)weight);
			record.setCurrentUID(Global.get().getUid());
			recordDao.save(record);
		}else{
			record.setHealth(bmi);
			record.setUtime(System.currentTimeMillis());
			record.setSex(genderToggle.getState());
			record.setHeight((int)height);
			record.setWeight((int)weight);
			record.setCurrentUID(Global.get().getUid());
			recordDao.update(record);
		}
		postToServices(bmi,height,weight);
		
	}
	
	/**
	 * The client is created once and keeps the cookie store from Global. The floats appear in the
	 * query as Java prints them, e.g. height=170.0, and the boolean gender as true or false.
	 */
	private void postToServices(float bmi,float height,float weight){
		if(httpClient == null){
			httpClient = new AsyncHttpClient();
			httpClient.setCookieStore(Global.get().getCookie());
		}
		String format = String.format("https://records.example/user_health_list/add_user_health_info?sex=%s&height=%s&weight=%s&health=%s",genderToggle.getState(),height,weight,bmi);
		
		httpClient.get(format, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
			}
			
		});
		
	}
	
	
}
