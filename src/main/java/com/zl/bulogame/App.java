package com.zl.bulogame;

import android.app.Application;

import com.zl.bulogame.ui.Global;

/**
 * 应用的 Application: 启动时把应用的 Context 交给 Global (以及 ContextHolder).
 */
public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Global.init(this);
	}
}
