/*
 * Shows one day's BMI with its own two wheels: weight from 30 to 200 and height from 100 to 220,
 * where wheel position equals value minus the range minimum. Pressing the start button parses both
 * wheel values and computes the BMI. It then saves or updates the record under the index, uploads
 * it, and rotates the indicator to an angle derived from the result. For today's record with a
 * nonzero result, the options menu offers a recalculate action. That action re-enables the button,
 * rotates the indicator back to 0 and writes a zero result to the database. The root view is built
 * once and reused when the view is recreated.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.BMIRecord;
import com.zl.bulogame.po.BMIRecordDao;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.widget.HWheelView;
import com.zl.bulogame.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BMIFragment2 extends Fragment implements View.OnClickListener,
		OnWheelChangedListener {
	Button startButton;
	private View rootView;
	private HWheelView heightWheel;
	private HWheelView weightWheel;
	private ToggleButton genderToggle;
	private TextView dateText;
	private int index;
	private boolean isToday;
	private BMIFragment.DMIChangeListener changeListener;
	private AsyncHttpClient httpClient;
	BMIRecordDao recordDao;
	BMIRecord currentRecord;

	// 体重和身高轮的数字
	private int weightIndex = 30;
	/**
	 * These are wheel positions, not values: position 30 on the 30–200 weight wheel is 60, and
	 * position 60 on the 100–220 height wheel is 160.
	 */
	private int heightIndex = 60;
	
	View indicateView;
	private ImageView editIcon;
	private TextView editText;
	/**
	 * Holds the end angle of the most recent indicator animation, so the reset can rotate back
	 * from where the needle stopped.
	 */
	int lastDegree; //上次指针的位置


	private WheelAdapter heightAdapter;
	private WheelAdapter weightAdapter;
	
	/**
	 * Set by a cast in onCreate, so this fragment requires a BMIActivity2 host.
	 */
	BMIActivity2 activity;
	
	public static BMIFragment2 getInstance(int index,BMIFragment.DMIChangeListener changeListener,BMIRecord record,boolean isToday){
		BMIFragment2 instance = new BMIFragment2();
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BMIActivity2)getActivity();
		recordDao = new BMIRecordDao(getActivity());
		getFragmentArgment();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView runs only on the first inflation. Later calls return the same view with its
		// wheel positions and button text as they were.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_bmi2, null);
			initView();
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 复用的根视图需从父容器移除，下次才能重新添加
		((ViewGroup)rootView.getParent()).removeView(rootView);
	}
	
	
	private void getFragmentArgment(){
		Bundle args = getArguments();
		if(args!= null){
			if(args.containsKey("record")){
				currentRecord = args.getParcelable("record");
			}
			isToday = args.getBoolean("isToday");
			index = args.getInt("index");
		}
	}

	private void initView() {
		findViews();
		setListeners();
		genderToggle.setState(false);
		genderToggle.setClickable(isToday);

		if (isToday) { // 设置上部的TextView（今天/日期）
			dateText.setText("今天");
			if(currentRecord != null){
				// Stored values map back to positions by subtracting the range minimum, e.g.
				// height 175 gives position 75 and weight 68 gives position 38.
				heightIndex = currentRecord.getHeight() - 100;
				weightIndex = currentRecord.getWeight() - 30;
			}
		} else {
			if(currentRecord != null){
				SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
				dateText.setText(format.format(new Date(currentRecord.getUtime())));
				heightIndex = currentRecord.getHeight() - 100;
				weightIndex = currentRecord.getWeight() - 30;
				// A past day with a record cannot be recalculated. A past day without one keeps
				// the button clickable.
				startButton.setClickable(false);
			}
		}
		initAdapter();
		genderToggle.setClickable(isToday);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//如果本天计算过，进入直接显示
		if(currentRecord != null && currentRecord.getHealth() != 0){
			startButton.setText(""+currentRecord.getHealth());
			indicateView.startAnimation(getIndicateAnimation(0, getDegree(currentRecord.getHealth())));
		}
	}
	
	private void findViews() {
		heightWheel = (HWheelView) rootView.findViewById(R.id.wheel_height);
		weightWheel = (HWheelView) rootView.findViewById(R.id.wheel_weight);
		indicateView = rootView.findViewById(R.id.indicate);
		startButton = (Button) rootView.findViewById(R.id.btn_start);
		genderToggle = (ToggleButton) rootView.findViewById(R.id.toggle);
		dateText = (TextView) rootView.findViewById(R.id.tv_day);
	}

	private void setListeners() {
		startButton.setOnClickListener(this);
		heightWheel.addChangingListener(this);
		weightWheel.addChangingListener(this);
	}

	public void setDMIChangeListener(BMIFragment.DMIChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * Adapters are created after the positions are worked out in initView, so setCurrentItem
	 * receives the record's values or the defaults.
	 */
	private void initAdapter() {
		weightAdapter = new WheelAdapter(getActivity(), 30, 200);
		heightAdapter = new WheelAdapter(getActivity(), 100, 220);
		// 设置滚轮每条显示的item
		weightAdapter.setItemResource(R.layout.wheel_item);
		weightAdapter.setItemTextResource(R.id.text);
		heightAdapter.setItemResource(R.layout.wheel_item);
		heightAdapter.setItemTextResource(R.id.text);
		weightWheel.setViewAdapter(weightAdapter);
		heightWheel.setViewAdapter(heightAdapter);
		// 设置滚轮默认选择项
		weightWheel.setCurrentItem(weightIndex);
		heightWheel.setCurrentItem(heightIndex);
		weightWheel.setEnabled(isToday);
		heightWheel.setEnabled(isToday);

	}

	@Override
	public void onClick(View v) {
		// The button is disabled until the reset action re-enables it, so one press yields one
		// save and one upload.
		startButton.setClickable(false);
		float bmi = total(); // 计算结果
		startButton.setText(bmi+"");
		indicateView.startAnimation(getIndicateAnimation(0, getDegree(bmi)));
		if(isToday){
			// Rebuilding the menu lets onCreateOptionsMenu see the nonzero health now stored in
			// currentRecord and show the recalculate action.
			activity.supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
		// Any wheel without the height id is treated as the weight wheel.
		if (wheel.getId() == R.id.wheel_height) {
			heightAdapter.setSelectIndex(newValue);
		} else {
			weightAdapter.setSelectIndex(newValue);
		}
	}

	/**
	 * 计算下BMI的角度
	 */
	private int getDegree(float bmi){
		// Results at or below 12 pin to -135 degrees, and results above 35 pin to 220. Between
		// them each BMI unit is 15 degrees, starting at -135. For example, 22 gives (22-12)*15-135
		// = 15, and 22.5 gives 22.5, which the cast truncates to 22.
		if(bmi <=12){
			return -135;
		}
		if(bmi > 35){
			return 220;
		}
		int degree = (int)((bmi-12)*15-135);
		return degree;
	}
	
	final Animation getIndicateAnimation(int start, int end) {
        // The pivot is given in pixels relative to the indicator: half its width across, and half
        // the disc button size plus the indicator height down.
        RotateAnimation rotateAnimation = new RotateAnimation(start
                                , end
                                , getResources().getDimensionPixelSize(R.dimen.disc_indicate_width)/2 // pivot X
                                , getResources().getDimensionPixelSize(R.dimen.disc_btn_size)/2 + getResources().getDimensionPixelSize(R.dimen.disc_indicate_height));
        rotateAnimation.setDuration(1000); //duration in ms
        rotateAnimation.setFillAfter(true);
        // lastDegree is updated when the animation is built, before it has played.
        lastDegree = end;
        return rotateAnimation;
    }


	/**
	 * 计算BMI的逻辑算法，写入数据库，返回结果
	 */
	public float total() {
		// The value comes from parsing the item text shown on the wheel, so that text must stay a
		// plain number.
		float weight = Float.valueOf(weightAdapter.getItemText(
				weightWheel.getCurrentItem()).toString());
		float height = Float.valueOf(heightAdapter.getItemText(
				heightWheel.getCurrentItem()).toString());
		float bmi = AppUtil.computeRatio(height / 100, weight);
		save(bmi, height, weight);
		return bmi;
	}

	/**
	 * 存储数据库
	 */

	private void save(float bmi, float height, float weight) {
		// The index is used as the DAO id. Insert stamps both times, while update keeps the
		// original creation time. Height and weight are cast to int, e.g. 65.0 becomes 65.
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
		// Later menu actions read and zero this record, so it must refer to the stored one.
		currentRecord = record;
		postToServices(bmi,height,weight);
		
	}
	/**
	 * 上传至服务器
	 */
	private void postToServices(float bmi,float height,float weight){
		if(httpClient == null){
			httpClient = new AsyncHttpClient();
			httpClient.setCookieStore(Global.get().getCookie());
		}
		// Floats appear in the query as Java prints them, e.g. weight=65.0, and gender as true or
		// false.
		String format = String.format("https://uploads.example/user_health_list/add_user_health_info?sex=%s&height=%s&weight=%s&health=%s",genderToggle.getState(),height,weight,bmi);
		Logger.log("BMIFragment2", format);
		httpClient.get(format, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				Logger.log("BMIFragment2", "upload bmi ok");
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
			
		});
		
	}

	

	
	/**
	 * Highlights one wheel position: selectIndex starts at 0, so position 0 stands out until
	 * onChanged sets it.
	 */
	private class WheelAdapter extends NumericWheelAdapter {
		private int selectIndex;

		public WheelAdapter(Context context, int minValue, int maxValue) {
			super(context, minValue, maxValue);
		}

		public void setSelectIndex(int index) {
			this.selectIndex = index;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			TextView text = (TextView) view.findViewById(R.id.text);
			// Cached item views are reused for other positions, so both branches set size and
			// colour to undo the previous styling.
			if (index == selectIndex) {
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				text.setTextColor(Color.parseColor("#4F712B"));
			} else {
				text.setTextColor(Color.parseColor("#7d7d7d"));
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			}
			return view;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startButton.setClickable(true);
		startButton.setText("计算");
		indicateView.startAnimation(getIndicateAnimation(lastDegree,0));
		activity.supportInvalidateOptionsMenu();
		// currentRecord must be non-null here. The menu holding this item is only inflated when
		// currentRecord exists with a nonzero result.
		currentRecord.setHealth(0);
		recordDao.update(currentRecord);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Only today's record with a stored result gets the recalculate item. Otherwise any items
		// are removed.
		if(isToday && currentRecord != null && currentRecord.getHealth() != 0){
		
			inflater.inflate(R.menu.bmifragment2_menu, menu);
			// The item uses a custom action view, so its touch and click listeners below handle
			// presses instead of onOptionsItemSelected.
			View action = MenuItemCompat.getActionView(menu.findItem(R.id.action_edit2));
			editIcon = (ImageView)action.findViewById(R.id.iv_edit);
			editText = (TextView)action.findViewById(R.id.tv_edit);
			editText.setText("重新计算");
			editIcon.setVisibility(View.GONE);
			
			action.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.bg_actionbar_menu_pressed);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundResource(R.color.transparent);
						break;

					default:
						break;
					}
					// Returning false leaves the event unconsumed, so the click listener still
					// fires after the pressed background is shown.
					return false;
				}
			});
			
			action.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Performs the same reset as onOptionsItemSelected: the button shows "计算"
					// again, the needle returns to 0 and the stored result becomes 0, which hides
					// this item on the next menu build.
					startButton.setClickable(true);
					startButton.setText("计算");
					indicateView.startAnimation(getIndicateAnimation(lastDegree,0));
					activity.supportInvalidateOptionsMenu();
					currentRecord.setHealth(0);
					recordDao.update(currentRecord);
				}
			});
		}else{
			menu.clear();
		}
	}
	
	

}
