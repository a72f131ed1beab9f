package com.zl.bulogame.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;

import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.BMIRecord;
import com.zl.bulogame.po.BMIRecordDao;
import com.zl.bulogame.util.AppUtil;

/***
 * BMI盘
 */
public class DiscFragment extends Fragment implements View.OnClickListener {
	
	private View rootView;
	private Button startButton;
	View indicator;
	private Callback callback;
	private int currentDegree;
	BMIRecord record;
	private boolean isToday;
	private BMIActivity activity;

	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		rootView = layoutInflater.inflate(R.layout.bmi_disc, null);
		initView();
		return rootView;
	}

	/**
	 * setRecord must be called before the view is created. The menu item is enabled only when
	 * isToday is true and a record is set.
	 */
	private void initView() {
		findViews();
		setListeners();
		activity = (BMIActivity) getActivity();
		if (isToday && record!=null) 
			activity.setMenuItemState(true);
		else 
			activity.setMenuItemState(false);
		
		if (record != null) {
			startButton.setText("" + record.getHealth());
			// Posted so the animation starts after layout, when the root width and indicator top
			// used for the pivot are known.
			indicator.post(new Runnable() {
				
				@Override
				public void run() {
					// A health of 0 means no value, so the needle stays at rest.
					if (record.getHealth()!=0) {
						indicator.startAnimation(getIndicateAnimation(0, getDegree(record.getHealth())));
					}
				}
			});
			
		} 
		// Clickable only when isToday is true and no record is set. Otherwise the button is
		// disabled.
		startButton.setClickable(isToday ? record==null : false);

	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	private void findViews() {
		indicator = rootView.findViewById(R.id.indicate);
		startButton=(Button) rootView.findViewById(R.id.btn_start);
	}
	
	private void setListeners() {
		startButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		startButton.setClickable(false);
		// setCallback must be called before a click. The total sets both the button text and the
		// needle angle.
		float total = callback.total();
		
		startButton.setText(total+"");
		indicator.startAnimation(getIndicateAnimation(0,getDegree(total)));
		if(isToday)
			activity.setMenuItemState(true);
	}

	/**
	 * 
	 * @param health
	 *            the BMI Value
	 * @return the degree of needle refer to the math
	 */
	final int getDegree(float health) {
		// 12 or below gives -135, above 35 gives 220, and anything between gives (health - 12) *
		// 15 - 135. For example, 22 gives 15 and 35 gives 210.
		return health <= 12f ?  -135 : health > 35f ? 220 : (int)((health - 12f) * 15f - 135f);
		
	}

	final Animation getIndicateAnimation(int fromDegrees, int toDegrees) {
		
		// Pivot x is 7dp. Pivot y is half the root width minus the indicator top. fillAfter keeps
		// the needle at its end angle, which is stored in currentDegree for the reset.
		int pivotX = rootView.getWidth();
		RotateAnimation am = new RotateAnimation(fromDegrees, toDegrees,
				AppUtil.dipToPx(getActivity(),7), pivotX/2-indicator.getTop());
		am.setDuration(1000l);
		am.setFillAfter(true);
		currentDegree=toDegrees;
		return am;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Rotates the needle from its current angle back to 0 and deletes the record. Setting
		// health to 0 stops a later initView from animating. Both are skipped when no record is set.
		startButton.setClickable(true);
		startButton.setText("计算");
		indicator.startAnimation(getIndicateAnimation(currentDegree, 0));
		activity.setMenuItemState(false);
		BMIRecordDao dao = new BMIRecordDao(activity);
		if (record != null) {
			dao.delete(record);
			record.setHealth(0f);
		}
		return super.onOptionsItemSelected(item);
	}

	public void setRecord(BMIRecord record,boolean isToday)
	{
		this.isToday = isToday;
		this.record=record;
	}
	public interface Callback {
		float total();
	}

}
