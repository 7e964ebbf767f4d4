/*
 * Queues runnables on the main thread one delay apart, through a single slot time shared by every
 * caller in the process.
 */
package com.syvotia.android.client.ui.topics;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Spreads the topic bubbles' requests out in time: each posted task runs at least the given delay
 * after the previous one.
 */
class RateLimit {
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	private static long mNextSlot;

	static void post(Runnable runnable, int delayMs) {
		long now = SystemClock.uptimeMillis();
		// The next slot is counted from the later of now and the last slot. With slot 900, now
		// 1000 and delay 200 it becomes 1200; a call at 1050 then gets 1400.
		mNextSlot = Math.max(now, mNextSlot) + delayMs;
		mHandler.postAtTime(runnable, mNextSlot);
	}
}
