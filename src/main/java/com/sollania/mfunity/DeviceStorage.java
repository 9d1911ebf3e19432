/*
 * Picks and caches the app's data folder. A storage type kept in preferences under "storageType"
 * chooses between the activity's internal files dir and its external files dir. GetPath resolves
 * the folder once and caches it in storagePath. SwitchToStorageType deletes the old folder, stores
 * the new type and drops the cache, so the next GetPath resolves again. When no type is stored,
 * external storage is chosen and saved.
 */
package com.sollania.mfunity;

import android.content.SharedPreferences;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class DeviceStorage {
	public static enum StorageType {
		INTERNAL_STORAGE,
		EXTERNAL_STORAGE,
		UNDEFINED
	}
	private static final String		KEY_STORAGE_TYPE		= "storageType";
	
	/**
	 * Cached result of GetPath. Null means not yet resolved; it also stays null after an external
	 * lookup fails, so later calls retry.
	 */
	private static String			storagePath				= null;
	
	public static void SwitchToStorageType (StorageType storageType) {
		// Resolved before the preference changes, so it still names the old location that gets
		// deleted.
		String oldFolderPath = GetPath();
		if (oldFolderPath != null && !oldFolderPath.isEmpty())
			DeleteRecursive (new File (oldFolderPath));
		SetStoragePreferences (storageType);
		storagePath = null;
	}
	
	/**
	 * Depth first: children are removed before their directory, because File.delete fails on a
	 * non-empty directory.
	 */
	public static void DeleteRecursive (File fileOrDirectory) {
		if (fileOrDirectory.isDirectory ())
			for (File child : fileOrDirectory.listFiles ())
				DeleteRecursive (child);
		fileOrDirectory.delete ();
	}
	
	public static String GetPath () {
		if (storagePath == null) {
			StorageType storageType = GetStorageType ();
			if (storageType == StorageType.INTERNAL_STORAGE)
				storagePath = GetInternalStoragePath ();
			else if (storageType == StorageType.EXTERNAL_STORAGE)
				storagePath = GetExternalStoragePath ();
			else {
				// No type is stored yet, so external storage is written as the choice and later
				// calls see EXTERNAL_STORAGE.
				SetStoragePreferences (StorageType.EXTERNAL_STORAGE);
				storagePath = GetExternalStoragePath ();
			}
		}
		return storagePath;
	}
	
	private static String GetExternalStoragePath () {
		String storagePath = null;
		try {
			String state = Environment.getExternalStorageState ();
			if (Environment.MEDIA_MOUNTED.equals (state)) {
				File file = UnityPlayer.currentActivity.getExternalFilesDir (null);
				if (file != null)
					storagePath = file.getPath ();
			}
		} catch (Error e) {
			// Only Error is caught here; it is wrapped in an Exception carrying its message for
			// logging, and the path stays null.
			Crashlytics.logException (new Exception (e.getMessage ()));
		}
		// A null or empty path means there is no usable external dir. A dialog is shown and null
		// is returned, which GetPath then caches as null.
		if (storagePath == null || storagePath.isEmpty ())
			BaseActivity.showOkDialog("External Storage Error", "Unmounted External Storage!", true);
		return storagePath;
	}
	
	private static String GetInternalStoragePath () {
		return UnityPlayer.currentActivity.getFilesDir ().getPath ();
	}
	
	public static StorageType GetStorageType () {
		SharedPreferences preferences = new SecurePreferences (UnityPlayer.currentActivity);
		String storageTypePrefered = preferences.getString (KEY_STORAGE_TYPE, null);
		if (storageTypePrefered == null)
			return StorageType.UNDEFINED;
		// A stored string that matches no constant makes valueOf throw IllegalArgumentException.
		return StorageType.valueOf (storageTypePrefered);
	}
	
	private static void SetStoragePreferences (StorageType storageType) {
		SharedPreferences preferences = new SecurePreferences (UnityPlayer.currentActivity);
		SharedPreferences.Editor editor = preferences.edit ();
		editor.putString (KEY_STORAGE_TYPE, storageType.toString ());
		editor.commit ();
	}
}
