package com.zl.bulogame.ui;

import android.os.Bundle;

import com.tencent.stat.StatService;
import com.zl.bulogame.jiankang.R;

public class FragmentDiscoveryActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_discovery);
	}
    @Override
    protected void onResume() {
        super.onResume();
        StatService.trackBeginPage(getApplicationContext(), "more");
    }
	@Override
	protected void onPause() {
		super.onPause();
		StatService.trackEndPage(getApplicationContext(), "more");
	}
}
