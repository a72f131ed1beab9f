/*
 * Keeps one process-wide Context, set by the first init call only; later init calls are ignored,
 * and getContext returns null until init has run.
 */
package com.zl.bulogame;

import android.content.Context;
import android.os.Bundle;

/**
 * 以单例保存Context
 */
public class ContextHolder {

  private Context context;
  private static ContextHolder instance;
  private Bundle bundle;

  public static void init(Context context) {
    if (instance == null) {
      instance = new ContextHolder(context);
    }
  }

  public static Context getContext() {
    return instance == null ? null : instance.context;
  }

  private ContextHolder(Context context) {
    this.context = context;
    bundle = new Bundle();
  }

}
