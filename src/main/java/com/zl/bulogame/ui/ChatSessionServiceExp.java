/*
 * Declares only an empty destory method and holds no state.
 */
package com.zl.bulogame.ui;

public class ChatSessionServiceExp {

	public void destory() {

	}
}
