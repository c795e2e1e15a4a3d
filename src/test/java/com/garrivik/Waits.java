/*
 * Lets tests wait on work done off the main thread by draining the main looper, polling a check
 * and sleeping between tries.
 */
package com.garrivik;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.os.Looper;

/** Waiting for the screens' worker threads: the main looper runs between polls, 10 s at most. */
public final class Waits {

	/** Runs the main looper until the condition holds; fails with "timed out" if it never does. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		waitForValue(done);
	}

	/** Runs the main looper until the call gives a value (neither null nor false) and returns it. */
	public static <T> T waitForValue(Callable<T> value) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.call();
			// A Boolean false means not yet, which lets waitFor reuse this loop; any other
			// non-null value ends the wait.
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
