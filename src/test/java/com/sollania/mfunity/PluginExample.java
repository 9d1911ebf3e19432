/*
 * Runs the plug-in end to end under Robolectric and prints each result instead of asserting it. It
 * prints the storage path and type, the path after a switch to internal storage, two UDID reads,
 * an asset folder unpacked into the storage folder, and a short file log. External storage is
 * marked mounted and BaseActivity is launched first, because launching makes it
 * UnityPlayer.currentActivity.
 */
package com.sollania.mfunity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sollania.mfunity.DeviceStorage.StorageType;
import com.sollania.mfunity.debug.FileLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * The start: Robolectric plays Android and launches the game's activity, then the plug-in is
 * called as the game's scripts call it. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
	
	@Test
	public void run() throws Exception {
		// Must come before the first GetPath, so the external folder can be chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(BaseActivity.class).setup();
		
		System.out.println("GetPath: " + DeviceStorage.GetPath());
		System.out.println("GetStorageType: " + DeviceStorage.GetStorageType());
		DeviceStorage.SwitchToStorageType(StorageType.INTERNAL_STORAGE);
		System.out.println("SwitchToStorageType(INTERNAL_STORAGE), then GetPath: " + DeviceStorage.GetPath());
		
		System.out.println("GetUDID: " + UdidManager.GetUDID());
		System.out.println("GetUDID again: " + UdidManager.GetUDID());
		
		File unpacked = new File(DeviceStorage.GetPath(), "unpacked");
		// The unpack finishes in the background. The loop polls it and idles the main looper, so
		// anything posted to the main thread meanwhile runs; Robolectric runs that work only when
		// asked.
		UnpackAPKAsset.UnpackDirectory("data", unpacked.getPath(), ".meta", false);
		while (!UnpackAPKAsset.IsUnpacked()) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("UnpackDirectory(\"data\", ..., \".meta\", false), then IsUnpacked: " + UnpackAPKAsset.IsUnpacked());
		// listFiles has no set order, so the names are sorted for repeatable output.
		File[] files = new File(unpacked, "data").listFiles();
		Arrays.sort(files);
		for (File file : files) {
			System.out.println("  on disk: data/" + file.getName() + " (" + file.length() + " bytes)");
		}
		
		FileLogger logger = new FileLogger(new File(DeviceStorage.GetPath()));
		logger.WriteLine("game started");
		logger.WriteLine("level 1 loaded");
		System.out.print("GetAppLog:\n" + logger.GetAppLog());
		// Finish is called only after GetAppLog has read this run's lines.
		logger.Finish();
	}
}
