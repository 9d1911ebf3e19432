package com.sollania;

public final class R {
	public static final class string {
		public static final int com_crashlytics_android_build_id = 0x7f040000;
	}
}
