/*
 * Opens the dismiss-alerts activity for one package and checks that clicking the first checkbox of
 * the dialog it shows switches whether the second checkbox is enabled.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.briravex.dialogs.ShowMessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** ShowMessageDialog hands checkbox 1 changes to its caller's listener (the dismiss-alerts dialog). */
@RunWith(RobolectricTestRunner.class)
public class ShowMessageDialogTest {
	@Test
	public void firstCheckboxChangesReachTheCallersListener() {
		Intent intent = new Intent(TestSupport.context(), ShowCancelAppNotificationsDialog.class)
			.putExtra(ShowCancelAppNotificationsDialog.EXTRA_PACKAGE_NAME, "com.example.chat");
		ActivityController<ShowCancelAppNotificationsDialog> controller = Robolectric.buildActivity(ShowCancelAppNotificationsDialog.class, intent).setup();
		// setup() has already shown the dialog, so the latest dialog is the one under test.
		ShowMessageDialog dialog = (ShowMessageDialog) ShadowDialog.getLatestDialog();
		CheckBox first = dialog.findViewById(R.id.checkbox1), second = dialog.findViewById(R.id.checkbox2);
		first.performClick();
		// Two clicks return checkbox 1 to its starting state, where the second checkbox should be
		// disabled.
		first.performClick();
		assertFalse(second.isEnabled());
		// A third click leaves checkbox 1 checked, which must enable the second.
		first.performClick();
		assertTrue(second.isEnabled());
		assertTrue(dialog.isCheckbox1Checked());
		// Ends the activity's lifecycle so nothing carries into the next test.
		controller.pause().stop().destroy();
	}
}
