/*
 * Returns a stable device identifier as a UUID string. The first call reads it from preferences
 * under "header"; if none is stored, it builds one from ANDROID_ID, then Build.SERIAL, then at
 * random, and saves it. The value is then kept in memory in Base64 form and decoded on later
 * calls.
 */
package com.sollania.mfunity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class UdidManager {
	private static final String KEY_UDID = "header";
	
	private static String UDID = null;
	
	public static String GetUDID () {
		Crashlytics.log ("UdidManager - GetUuid");
		// Fast path: the cached value is Base64 text of the UTF-8 bytes. If decoding fails, the
		// preference lookup below runs again.
		if (UDID != null) {
			try {
				return new String (decode (UDID), "utf8");
			} catch (UnsupportedEncodingException e) {
				Crashlytics.logException (e);
			}
		}

		Context context = UnityPlayer.currentActivity;
		String uuid = null;
		try {
			SharedPreferences preferences = new SecurePreferences (context);
			String uuidStored = preferences.getString(KEY_UDID, null);
			if (uuidStored != null)
				uuid = uuidStored;
			else {
				String deviceId = Settings.Secure.getString (context.getContentResolver (), Settings.Secure.ANDROID_ID);
				// makeUuid never returns null, so a value is always saved on this branch.
				uuid = makeUuid (deviceId);
				saveUuidToPreferences (preferences, uuid);
			}
			// The cache is set only after a value is known. An encoding failure leaves UDID null,
			// but the plain uuid is still returned.
			UDID = encode (uuid.getBytes ("utf8"));
		} catch (UnsupportedEncodingException e) {
			Crashlytics.logException (e);
		}
		return uuid;
	}

	/**
	 * nameUUIDFromBytes gives a type 3 (MD5-based) UUID, so the same ANDROID_ID or serial always
	 * yields the same id. Only the random fallback would differ if the preferences were lost.
	 */
	private static String makeUuid (String deviceId) {
		String uuid = null;
		if (deviceId != null && deviceId.length () > 0)
			try {
				uuid = UUID.nameUUIDFromBytes (deviceId.getBytes ("utf8")).toString ();
			} catch (UnsupportedEncodingException e) {}
		if (uuid == null && Build.SERIAL != null && Build.SERIAL.length () > 0)
			try {
				uuid = UUID.nameUUIDFromBytes (Build.SERIAL.getBytes ("utf8")).toString ();
			} catch (UnsupportedEncodingException e) {}
		if (uuid == null)
			uuid = UUID.randomUUID ().toString ();
		return uuid;
	}

	private static void saveUuidToPreferences (SharedPreferences preferences, String uuid) {
		SharedPreferences.Editor editor = preferences.edit ();
		editor.putString (KEY_UDID, uuid);
		editor.commit ();
	}

	private static String encode (byte[] data) {
		return Base64.encodeToString (data, Base64.NO_WRAP | Base64.NO_PADDING);
	}

	private static byte[] decode (String data) {
		return Base64.decode (data, Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
