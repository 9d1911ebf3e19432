/*
 * Checks the plug-in under Robolectric, with a freshly launched BaseActivity and reset static
 * state before each test. The tests cover OK dialogs and finishing the activity, the choice and
 * switch of storage folder, the UDID kept encrypted in SecurePreferences, and unpacking an asset
 * folder with and without an ignored extension and flattening, including a copy that fails. The
 * dialog helpers idle the main looper before reading the latest dialog. The unpack helpers poll
 * with a bounded wait, because unpacking finishes in the background.
 */
package com.sollania.mfunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.sollania.mfunity.DeviceStorage.StorageType;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	private BaseActivity activity;
	
	@Before
	public void launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup runs onCreate, which makes this activity UnityPlayer.currentActivity, the activity
		// that showOkDialog works on.
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// DeviceStorage and UnpackAPKAsset keep static state from earlier tests: start both afresh.
		DeviceStorage.SwitchToStorageType(StorageType.UNDEFINED);
		UnpackAPKAsset.Clear();
	}
	
	private AlertDialog latestDialog(String title, String message) {
		// Idles first so any dialog posted to the main thread is shown before the latest one is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}
	
	private void clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// performClick runs the OK listener, and idling lets work it posts, such as dismissing,
		// run.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void launchedActivityIsCurrentAndOkFinishesItOnlyWhenAsked() {
		assertSame(activity, UnityPlayer.currentActivity);
		
		BaseActivity.showOkDialog("Title", "Message", false);
		clickOk(latestDialog("Title", "Message"));
		// With finish_on_ok false, OK only closes the dialog and the activity keeps running.
		assertFalse(activity.isFinishing());
		
		BaseActivity.showOkDialog("Bye", "Closing", true);
		clickOk(latestDialog("Bye", "Closing"));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void externalPathFirstThenSwitchDeletesItAndGivesInternal() throws Exception {
		String external = DeviceStorage.GetPath();
		// With the type reset to UNDEFINED and storage mounted, the first GetPath gives the
		// external files folder.
		assertEquals(activity.getExternalFilesDir(null).getPath(), external);
		assertEquals(StorageType.EXTERNAL_STORAGE, DeviceStorage.GetStorageType());
		// A file inside shows that the switch deletes the external folder even when it is not
		// empty.
		Files.write(new File(external, "save.dat").toPath(), new byte[] { 1 });
		
		DeviceStorage.SwitchToStorageType(StorageType.INTERNAL_STORAGE);
		assertFalse(new File(external).exists());
		assertEquals(activity.getFilesDir().getPath(), DeviceStorage.GetPath());
		assertEquals(StorageType.INTERNAL_STORAGE, DeviceStorage.GetStorageType());
	}
	
	@Test
	public void unmountedExternalStorageGivesNullAndShowsDialog() {
		// Overrides the mounted state set in launch, before any path is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(DeviceStorage.GetPath());
		latestDialog("External Storage Error", "Unmounted External Storage!");
	}
	
	@Test
	public void udidIsStableAndKeptEncrypted() throws Exception {
		String udid = UdidManager.GetUDID();
		assertNotNull(udid);
		assertEquals(udid, UdidManager.GetUDID());
		// The test expects the UDID to be stored under the key "header".
		assertEquals(udid, new SecurePreferences(activity).getString("header", null));
		assertEquals("none", new SecurePreferences(activity).getString("missing", "none"));
		
		// Reads the raw preferences file. None of the UDID, "header" or "storageType" may appear
		// in it as plain text.
		File prefs = new File(activity.getDataDir(), "shared_prefs/secure_prefs.xml");
		String stored = new String(Files.readAllBytes(prefs.toPath()), "UTF-8");
		assertFalse(stored.contains(udid));
		assertFalse(stored.contains("header"));
		assertFalse(stored.contains("storageType"));
	}
	
	private static void waitUntilUnpacked() throws InterruptedException {
		// The wait is bounded at 500 polls of 10 ms, about five seconds, before the assert fails.
		for (int i = 0; i < 500 && !UnpackAPKAsset.IsUnpacked(); ++i) {
			Thread.sleep(10);
		}
		assertTrue(UnpackAPKAsset.IsUnpacked());
	}
	
	private static String[] sortedNames(File dir) {
		// File.list has no set order, so sorting keeps the comparison stable.
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}
	
	@Test
	public void unpackCopiesAssetFolderLeavingOutIgnoredExtensionAndFlattening() throws Exception {
		File whole = new File(activity.getFilesDir(), "whole");
		UnpackAPKAsset.UnpackDirectory("data", whole.getPath());
		waitUntilUnpacked();
		// With no ignored extension, the .meta file is copied too, and the asset folder keeps its
		// name under the destination.
		assertEquals("[level.meta, level1.txt, level2.txt]", Arrays.toString(sortedNames(new File(whole, "data"))));
		assertEquals("First level of the map.\n", new String(Files.readAllBytes(new File(whole, "data/level1.txt").toPath()), "UTF-8"));
		
		// Resets the shared unpack state so the second call starts its own run.
		UnpackAPKAsset.Clear();
		File flat = new File(activity.getFilesDir(), "flat");
		// ".meta" files are skipped, and true flattens the folder, so the files land directly in
		// flat.
		UnpackAPKAsset.UnpackDirectory("data", flat.getPath(), ".meta", true);
		waitUntilUnpacked();
		assertTrue(new File(flat, "level1.txt").isFile());
		assertTrue(new File(flat, "level2.txt").isFile());
		assertFalse(new File(flat, "level.meta").exists());
	}
	
	@Test
	public void failedCopyKeepsUnpackUnfinishedAndShowsOutOfSpace() throws Exception {
		File dest = new File(activity.getFilesDir(), "blocked");
		dest.mkdirs();
		// A plain file where the asset folder should go makes every copy fail.
		assertTrue(new File(dest, "data").createNewFile());
		
		UnpackAPKAsset.UnpackDirectory("data", dest.getPath());
		// Polls IsDone rather than IsUnpacked, because a failed run finishes without counting as
		// unpacked.
		for (int i = 0; i < 500 && !UnpackAPKAsset.SharedInstance.IsDone.get(); ++i) {
			Thread.sleep(10);
		}
		assertTrue(UnpackAPKAsset.SharedInstance.IsDone.get());
		assertFalse(UnpackAPKAsset.IsUnpacked());
		// The failure shows the out-of-space dialog, whose OK finishes the activity.
		clickOk(latestDialog("Out of Space", "There is no space left on the device. Free some space and start the game again."));
		assertTrue(activity.isFinishing());
		
		// Once space is freed, a new call starts afresh instead of reusing the failed run.
		assertTrue(new File(dest, "data").delete());
		UnpackAPKAsset.UnpackDirectory("data", dest.getPath());
		waitUntilUnpacked();
		assertTrue(new File(dest, "data/level2.txt").isFile());
		
		UnpackAPKAsset.Clear();
		// After a successful run, IsUnpacked is expected to stay true even after Clear.
		assertTrue(UnpackAPKAsset.IsUnpacked());
	}
}
