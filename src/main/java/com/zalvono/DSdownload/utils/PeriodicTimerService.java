/*
 * Keeps a one-minute timer running for as long as the service lives, by posting a task that posts
 * itself again.
 */
package com.zalvono.DSdownload.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class PeriodicTimerService extends Service {

	/**
	 * Delay in milliseconds: 1 * 60 * 1000 = 60000.
	 */
	public static final int ONE_MINUTE = 1 * 60 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only when started.
		return null;
	}

	private Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		// The first run comes one minute after creation, not immediately.
		mHandler.postDelayed(periodicTask, ONE_MINUTE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the pending post ends the chain; without it the task would keep firing after
		// the service is destroyed.
		mHandler.removeCallbacks(periodicTask);
	}

	// Reschedules itself every minute until the service is destroyed
	private Runnable periodicTask = new Runnable() {

		@Override
		public void run() {
			mHandler.postDelayed(periodicTask, ONE_MINUTE);
		}
	};
}
