/*
 * Holds a single indeterminate progress dialog for the whole process in static fields, together
 * with the activity that last showed it. The show overloads fill in defaults (not cancelable, the
 * loading string) and all lead to the string version. hide dismisses the dialog only for that
 * owner, or when no owner is set. The string show and hide catch and log exceptions instead of
 * passing them on.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.briravex.notificationsmanager2.R;
import com.briravex.utilities.LogUtilities;

public class ProgressDialogViewer {
	private static ProgressDialog iDialog = null;
	private static Activity iOwner = null;
	
	public static synchronized void show(Activity parentActivity, String message, boolean cancelable) {
		try {
			// A null or finishing activity gets nothing shown and leaves the owner unchanged.
			if ((parentActivity != null) && (!parentActivity.isFinishing())) {
				try {
					// A later show only updates the message while the dialog is showing. The first
					// call's cancelable flag is kept, and the caller becomes the owner. A cancelled
					// dialog is replaced.
					if ((iDialog == null) || (! iDialog.isShowing())) {
						iDialog = new ProgressDialog(parentActivity);
						iDialog.setIndeterminate(true);
						iDialog.setMessage(message);
						iDialog.setCancelable(cancelable);
						iDialog.show();
					} else iDialog.setMessage(message);
				} catch (Exception e) {
					LogUtilities.show(ProgressDialogViewer.class, e);
				} finally { iOwner = parentActivity; }
			}
		} catch (Exception e) { LogUtilities.show(ProgressDialogViewer.class, e); }
	}
	
	public static synchronized void show(Activity parentActivity, String message) {
		show(parentActivity, message, false);
	}
	
	public static synchronized void show(Activity parentActivity, int textResource, boolean cancelable) {
		// The resource is resolved before the null check in the string version runs.
		show(parentActivity, parentActivity.getString(textResource), cancelable);
	}
	
	public static synchronized void show(Activity parentActivity, int textResource) {
		show(parentActivity, textResource, false);
	}
	
	public static synchronized void show(Activity parentActivity, boolean cancelable) {
		show(parentActivity, R.string.loading, cancelable);
	}
	
	public static synchronized void show(Activity parentActivity) {
		show(parentActivity, false);
	}
	
	public static synchronized void hide(Activity parentActivity) {
		try {
			// For example, if activity A showed the dialog, a hide from activity B leaves it on
			// screen.
			if ((iDialog != null) && (iDialog.isShowing()) && ((iOwner == parentActivity) || (iOwner == null))) {
				try {
					iDialog.dismiss();
				} catch (Exception e) { LogUtilities.show(ProgressDialogViewer.class, e); }
				finally {
					// The fields are cleared even if dismiss throws, so the next show builds a new
					// dialog.
					iDialog = null;
					iOwner = null;
				}
			}
		} catch (Exception e) { LogUtilities.show(ProgressDialogViewer.class, e); }
	}
}
