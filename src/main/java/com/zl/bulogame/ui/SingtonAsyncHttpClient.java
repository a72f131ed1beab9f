/*
 * Hands out one shared AsyncHttpClient: getInstance creates it on the first call under a lock,
 * checking for null before and after locking, so later calls skip the lock.
 */
package com.zl.bulogame.ui;

import com.loopj.android.http.AsyncHttpClient;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SingtonAsyncHttpClient extends AsyncHttpClient {

	private static SingtonAsyncHttpClient instance;
	private static Lock lock = new ReentrantLock();

	private SingtonAsyncHttpClient() {
		super(80);
	}

	public static SingtonAsyncHttpClient getInstance() {
		if (instance == null) {
			lock.lock();
			try {
				if (instance == null) {
					instance = new SingtonAsyncHttpClient();
				}
			} finally {
				lock.unlock();
			}
		}
		return instance;
	}

}
