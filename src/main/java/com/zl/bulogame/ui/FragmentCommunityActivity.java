/*
 * Hosts the community layout, sets result code 200 with an empty intent when left through the home
 * button or the back key, and on resume and pause makes an AppUtil.executeAsync call tagged with
 * the class name plus a paired j.a or j.b call labelled "Community".
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.tencent.stat.j;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.util.AppUtil;

public class FragmentCommunityActivity extends BaseActionBarActivity {
	private static final String TAG = FragmentCommunityActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_community);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items, so the activity adds no menu entries of its
		// own.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(200, new Intent());
			finish();
			result = true;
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
		AppUtil.executeAsync(getApplicationContext()
				.getApplicationContext(), TAG, "resume");
		j.a(getApplicationContext(),
				"Community");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtil.executeAsync(getApplicationContext()
				.getApplicationContext(), TAG, "pause");
		j.b(getApplicationContext(),
				"Community");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
			// Only the result is set here; the key event is still passed to the superclass.
			setResult(200, new Intent());
		}
		return super.onKeyDown(keyCode, event);
	}
}
