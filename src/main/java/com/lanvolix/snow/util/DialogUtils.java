/*
 * Builds and shows a cancelable alert whose Ok button can finish the calling activity; showAlert
 * is the untitled form that always finishes on Ok.
 */
package com.lanvolix.snow.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtils {

	public static void showAlert(Activity activity, String message) {
		showAlertWithTitle(activity, null, message, true);
	}

	public static void showAlertWithTitle(final Activity activity, String title, String message, final boolean finishOnClose) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);

		adb.setMessage(message);
		if (title!=null)
			adb.setTitle(title);
		
		adb.setPositiveButton("OK", null);
		// Cancelable means back or an outside tap dismisses the dialog without running the
		// listener, so the activity stays open even when finishOnClose is true.
		adb.setCancelable(true);
		// The builder keeps one positive button, so this label and listener take the place of
		// those set above.
		adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (finishOnClose) {
					activity.finish();
				}
			}
		});

		AlertDialog dg = adb.create();
		dg.show();
	}
}
