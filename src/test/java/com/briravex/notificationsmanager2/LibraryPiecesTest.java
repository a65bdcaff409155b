/*
 * Calls four library classes the way an outside caller would: SetSnoozeTimeDialog,
 * ProgressDialogViewer, VolumeUtilities and EnhancedHandler. Each test builds its own activity or
 * object and reads results back through public getters, the dialog's views or Robolectric shadows,
 * so the tests share no state. Where the code under test posts work, main looper time is moved on
 * by hand with TestSupport.idle or idleFor.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.SetSnoozeTimeDialog;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.VolumeUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Library pieces with no caller in the app, called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

	@Test
	public void snoozeTimeDialogKeepsTheCountWithinTheUnitsLimits() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// As the assertions below bear out, the arguments give type labels with selected type 0,
		// unit labels with selected unit 0, milliseconds per unit, a minimum per unit, a starting
		// count of 90, a maximum per unit, and one flag per type for whether the minimum applies.
		SetSnoozeTimeDialog dialog = new SetSnoozeTimeDialog(activity, "Snooze", "For how long?", new String[] { "Until", "For" }, 0,
			new String[] { "minutes", "hours", "days" }, 0, new long[] { 60000, 3600000, 86400000 }, new int[] { 5, 1, 1 }, 90, new int[] { 59, 23, 7 }, new boolean[] { true, false });
		dialog.show();
		TestSupport.idle();
		NumberPicker number = dialog.findViewById(R.id.number);
		Spinner format = dialog.findViewById(R.id.format), type = dialog.findViewById(R.id.type);
		// The starting count 90 is above the minutes maximum of 59, so it is clamped to 59.
		assertEquals(59, dialog.getNumber());
		assertEquals(5, number.getMinValue());
		format.setSelection(1);
		TestSupport.idle();
		// Switching to hours clamps 59 down to the hours maximum of 23, and the multiplier becomes
		// that unit's 3600000 ms.
		assertEquals(23, dialog.getNumber());
		assertEquals(3600000, dialog.getFormatMultiplier());
		format.setSelection(2);
		TestSupport.idle();
		// Days: 23 is clamped down to the days maximum of 7.
		assertEquals(7, dialog.getNumber());
		// A type whose low limit doesn't apply lets the count go down to 0, within the unit's maximum.
		type.setSelection(1);
		TestSupport.idle();
		assertEquals(1, dialog.getType());
		assertEquals(0, number.getMinValue());
		assertEquals(7, number.getMaxValue());
		assertEquals(7, dialog.getNumber());
		// Without flags every type keeps the minimum, also with more types than units.
		SetSnoozeTimeDialog typed = new SetSnoozeTimeDialog(activity, "Snooze", null, new String[] { "Until", "For", "Every" }, 2,
			new String[] { "minutes", "hours" }, 0, new long[] { 60000, 3600000 }, new int[] { 5, 1 }, 2, new int[] { 59, 23 });
		typed.show();
		TestSupport.idle();
		// Selected type 2 has no flag array to exempt it, and the count 2 is below the minutes
		// minimum of 5, so it is raised to 5.
		assertEquals(2, typed.getType());
		assertEquals(5, typed.getNumber());
	}

	@Test
	public void progressDialogShowsAgainAfterTheUserCancelledIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialogViewer.show(activity, "Loading", true);
		// Cancelling the first dialog as a user would; the second show must still end with a
		// visible dialog.
		ShadowDialog.getLatestDialog().cancel();
		TestSupport.idle();
		ProgressDialogViewer.show(activity, "Loading again", true);
		// Read before hide, so hide runs whether or not the assertion then fails.
		boolean shown = ShadowDialog.getLatestDialog().isShowing();
		ProgressDialogViewer.hide(activity);
		assertTrue(shown);
	}

	@Test
	public void onlyAnInterruptionFilterOtherThanAllCountsAsSilenced() {
		// With zen_mode unset, the context is not silenced; writing the key directly in
		// Settings.Global shows that isSilenced follows that setting.
		assertFalse(VolumeUtilities.isSilenced(TestSupport.context()));
		Settings.Global.putInt(TestSupport.context().getContentResolver(), "zen_mode", 1);
		assertTrue(VolumeUtilities.isSilenced(TestSupport.context()));
	}

	@Test
	public void enhancedHandlerDropsMessagesWhileItHasNoOwner() {
		final List<Integer> handled = new ArrayList<>();
		EnhancedHandler handler = new EnhancedHandler() {
			@Override
			protected void onHandleMessage(Message message) { handled.add(message.what); }
		};
		// Sent while no owner is set, so message 1 is dropped.
		handler.sendEmptyMessage(1);
		TestSupport.idle();
		Object owner = new Object();
		handler.setOwner(owner);
		// Unsetting with a different object leaves the owner in place, so messages 2 and 3 are
		// still handled.
		handler.unsetOwner(new Object());
		handler.sendEmptyMessage(2);
		// Message 3 is due 5 s from now: after 4 s only message 2 has run, and one more second
		// delivers message 3.
		handler.sendEmptyMessageBasedOnCurrentTime(3, System.currentTimeMillis() + 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(Arrays.asList(2), handled);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList(2, 3), handled);
		// Unsetting with the same owner object clears it, so message 4 is dropped again.
		handler.unsetOwner(owner);
		handler.sendEmptyMessage(4);
		TestSupport.idle();
		assertEquals(Arrays.asList(2, 3), handled);
	}
}
