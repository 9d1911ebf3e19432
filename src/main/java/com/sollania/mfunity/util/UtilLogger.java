package com.sollania.mfunity.util;

import android.util.Log;

/**
 * Writes errors to Android's log under the simple name of the class that owns the logger.
 */
public class UtilLogger {
	private final String Tag;
	
	public UtilLogger(Class<?> owner) {
		Tag = owner.getSimpleName();
	}
	
	public void e(Throwable ex) {
		// String.valueOf gives the text "null" when the throwable has no message.
		e(ex, String.valueOf(ex.getMessage()));
	}
	
	public void e(Throwable ex, String message) {
		Log.e(Tag, message, ex);
	}
}
