package com.sollania.mfunity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. Its dialogs are shown on the UI thread of UnityPlayer.currentActivity, so
 * worker threads may call them too.
 */
public class BaseActivity extends UnityPlayerActivity {
	
	/**
	 * With finish_on_ok, OK closes the game.
	 */
	public static void showOkDialog(final String title, final String message, final boolean finish_on_ok) {
		// Read once on the calling thread, so a later OK finishes the activity that was current at
		// call time. With no activity created yet, this throws NullPointerException.
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Without finish_on_ok, OK only dismisses the dialog and the game
							// keeps running.
							if (finish_on_ok) {
								activity.finish();
							}
						}
					})
					.show();
			}
		});
	}
	
	public static void showOutOfSpaceDialog() {
		showOkDialog("Out of Space", "There is no space left on the device. Free some space and start the game again.", true);
	}
}
