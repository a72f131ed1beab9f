/*
 * Fragment with two horizontal number wheels, one for weight from 30 to 200 and one for height
 * from 100 to 220. setRecord stores the start positions and the enabled flag, which initAdapter
 * applies when the view is created, so setRecord must come before onCreateView to take effect. As
 * a wheel turns, onChanged passes the new index to that wheel's adapter, which draws the selected
 * number larger and in green. getWeight and getHeight read back the numbers at the current
 * positions.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.BMIRecord;
import com.zl.bulogame.widget.HWheelView;

public class WheelFragment extends Fragment implements OnWheelChangedListener{
	private HWheelView weightWheel;
	private HWheelView heightWheel;
	private WheelAdapter heightAdapter;
	private WheelAdapter weightAdapter;
	private boolean enabled;
	/**
	 * These are indexes, not values: index 0 is each adapter's minimum, so weight index 30 means
	 * 60 and height index 60 means 160.
	 */
	private int weightIndex = 30;
	private int heightIndex = 60;
	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_bmi_wheel, null);
		initView();
		return rootView;
	}
	
	private void initView(){
		findViews();
		setListeners();
		initAdapter();
	}
	
	private void findViews(){
		heightWheel = (HWheelView) rootView.findViewById(R.id.wheel_height);
		weightWheel = (HWheelView) rootView.findViewById(R.id.wheel_weight);
	}
	
	private void setListeners(){
		heightWheel.addChangingListener(this);
		weightWheel.addChangingListener(this);
	}
	
	private void initAdapter(){
		// Both ranges include their ends. The minimums 30 and 100 must match the subtractions in
		// setRecord.
		weightAdapter = new WheelAdapter(getActivity(), 30, 200);
		heightAdapter = new WheelAdapter(getActivity(), 100, 220);
		weightAdapter.setItemResource(R.layout.wheel_item);
		weightAdapter.setItemTextResource(R.id.text);
		heightAdapter.setItemResource(R.layout.wheel_item);
		heightAdapter.setItemTextResource(R.id.text);

		weightWheel.setViewAdapter(weightAdapter);
		heightWheel.setViewAdapter(heightAdapter);
		
		weightWheel.setCurrentItem(weightIndex);
		heightWheel.setCurrentItem(heightIndex);
		weightWheel.setEnabled(enabled);
		heightWheel.setEnabled(enabled);
	}
	
	private class WheelAdapter extends NumericWheelAdapter{
		private int selectedIndex;
		
		public WheelAdapter(Context context, int minValue, int maxValue) {
			super(context, minValue, maxValue);
		}
		
		public void setSelectIndex(int selectIndex){
			this.selectedIndex = selectIndex;
		}
		
		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			View view = super.getItem(index, convertView, parent);
			TextView textView = (TextView)view.findViewById(R.id.text);
			if(index == selectedIndex){
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				textView.setTextColor(Color.parseColor("#4F712B"));
			}else{
				textView.setTextColor(Color.parseColor("#7d7d7d"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			}
			return view;
		}
    }

	@Override
	public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
		// Any wheel whose id is not wheel_height is treated as the weight wheel.
		if(wheel.getId() == R.id.wheel_height){
			heightAdapter.setSelectIndex(newValue);
		}else{
			weightAdapter.setSelectIndex(newValue);
		}
	}
	
	public float getWeight(){
		Object obj = weightAdapter.getItemText(weightWheel.getCurrentItem());
		// The item text is the number itself. For example, index 40 on the weight wheel gives
		// "70", which parses to 70.0f.
		return Float.valueOf(obj.toString());
	}
	
	
	public float getHeight(){
		Object obj = heightAdapter.getItemText(heightWheel.getCurrentItem());
		return Float.valueOf(obj.toString());
	}
	
	public void setRecord(BMIRecord record, boolean enabled){
		this.enabled = enabled;
		if(record != null){
			// Turns values back into indexes by subtracting each adapter's minimum; for example,
			// height 175 becomes index 75.
			this.heightIndex = record.getHeight()-100;
			this.weightIndex = record.getWeight()-30;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Views and adapters are dropped here, so getWeight and getHeight may only be called while
		// the view exists.
		rootView = null;
		weightWheel = null;
		heightWheel = null;
		weightAdapter = null;
		heightAdapter = null;
	}
}
