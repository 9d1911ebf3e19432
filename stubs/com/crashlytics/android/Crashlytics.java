// Stand-in for Crashlytics crash reporting, which no registry here serves: it writes what it is
// given to Android's log instead of sending it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, String.valueOf(throwable), throwable);
	}
}
