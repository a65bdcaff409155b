/*
 * Drives the rule editor's searched-texts page through Robolectric, using the dialog and list
 * helpers of RulePreferencesActivityTest. Each test stores a play-sound rule with given texts,
 * opens the editor on it, and taps the searched-texts row to reach the texts page. From there it
 * adds, edits or deletes texts through the menu, the text dialog and each row's delete image. It
 * then goes back to the rule and reads the stored RuleData to check the result. The controller
 * field holds the running activity so tearDown can take it through pause, stop and destroy.
 */
package com.briravex.notificationsmanager2;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.briravex.notificationsmanager2.RulePreferencesActivityTest.click;
import static com.briravex.notificationsmanager2.RulePreferencesActivityTest.dialog;
import static com.briravex.notificationsmanager2.RulePreferencesActivityTest.fragment;
import static com.briravex.notificationsmanager2.RulePreferencesActivityTest.message;
import static com.briravex.notificationsmanager2.RulePreferencesActivityTest.press;
import static com.briravex.notificationsmanager2.RulePreferencesActivityTest.string;
import static com.briravex.notificationsmanager2.RulePreferencesActivityTest.summary;
import static com.briravex.notificationsmanager2.RulePreferencesActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceCategory;
import android.widget.EditText;
import android.widget.ListView;

import com.briravex.notificationsmanager2.ApplicationPreferences.RuleData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** A rule's searched texts, edited from the rule editor. */
@RunWith(RobolectricTestRunner.class)
public class RuleMatchTextsTest {
	/**
	 * Set by openTexts; it stays null in a test that fails before the activity is built, which
	 * tearDown checks for.
	 */
	ActivityController<RulePreferencesActivity> controller;

	@After
	public void tearDown() {
		// Closes the activity after each test so the next one does not find it still running.
		if (controller != null) controller.pause().stop().destroy();
	}

	/** Opens the editor on a stored rule with these texts and taps "Searched texts". */
	RulePreferencesActivity openTexts(RuleData.SearchedText... texts) {
		// The rule is saved with its texts before the activity starts, so the editor loads them
		// from storage through the identifier extra.
		RuleData rule = RulePreferencesActivityTest.rule(RuleData.RULE_TYPE_PLAY_SOUND);
		rule.setSearchedTexts(Arrays.asList(texts));
		Intent intent = new Intent(TestSupport.context(), RulePreferencesActivity.class).putExtra("identifier", RulePreferencesActivityTest.stored(rule));
		controller = Robolectric.buildActivity(RulePreferencesActivity.class, intent).setup();
		// Lets the editor's posted work run before its preference list is tapped.
		TestSupport.idle();
		click(fragment(controller.get()), "searched-texts");
		// Fails early if the tap did not reach the texts page, instead of failing later in a
		// confusing way.
		assertEquals(RulePreferencesActivity.RuleMatchTextsFragment.class.getName(), controller.get().getCurrentFragmentName());
		return controller.get();
	}

	/**
	 * The category on the texts page holds one child preference per searched text. Its title reads
	 * no_defined_search_texts when the list is empty.
	 */
	static PreferenceCategory texts(RulePreferencesActivity activity) {
		return (PreferenceCategory) fragment(activity).findPreference("searched-texts");
	}

	/**
	 * Writes into the text field of the add or edit dialog that is showing.
	 */
	static void type(String text) {
		((EditText) view(R.id.text)).setText(text);
	}

	/** Taps the delete image on the first text's row. */
	static void deleteFirst(RulePreferencesActivity activity) {
		// Only views on screen are list children, so each child index is offset by the first
		// visible position before its adapter item is compared with the category's first child.
		ListView list = (ListView) fragment(activity).getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == texts(activity).getPreference(0))
				list.getChildAt(i).findViewById(R.id.delete_image).performClick();
		TestSupport.idle();
	}

	@Test
	public void addAndEditTextsThatGoBackToTheRule() throws Exception {
		RulePreferencesActivity activity = openTexts();
		assertEquals(string(R.string.no_defined_search_texts), texts(activity).getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.add_searched_texts);
		// Accept stays disabled while the text field is empty.
		assertFalse(dialog().getButton(BUTTON_POSITIVE).isEnabled());
		type("Meeting");
		// Turns case sensitivity on, which the summary shows as "(case sensitive)".
		view(R.id.case_sensitive_search).performClick();
		press(BUTTON_POSITIVE);
		assertEquals(1, texts(activity).getPreferenceCount());
		assertEquals("Notifications containing \"Meeting\" (case sensitive)", texts(activity).getPreference(0).getSummary().toString());
		// A second text is pro.
		shadowOf(activity).clickMenuItem(R.id.add_searched_texts);
		// Without the paid state only one text may be added, and the menu shows the pro dialog
		// instead. message() also closes that dialog.
		assertEquals(string(R.string.pro_feature), message());
		click(fragment(activity), texts(activity).getPreference(0));
		assertEquals("Meeting", ((EditText) view(R.id.text)).getText().toString());
		type("meeting*room");
		// The second tap turns case sensitivity back off. The edited summary then names only the
		// pattern.
		view(R.id.case_sensitive_search).performClick();
		view(R.id.regular_expression).performClick();
		press(BUTTON_POSITIVE);
		assertEquals("meeting*room", texts(activity).getPreference(0).getTitle().toString());
		assertEquals("Notifications matching the pattern \"meeting*room\"", texts(activity).getPreference(0).getSummary().toString());
		// Once paid, the same menu item opens the add dialog.
		TestSupport.setPaid();
		shadowOf(activity).clickMenuItem(R.id.add_searched_texts);
		type("spam");
		view(R.id.reverse_test_result).performClick();
		press(BUTTON_POSITIVE);
		// Ticks "require all texts", which the rule's summary later reports through the "all need
		// to match" plural.
		click(fragment(activity), "require-all-texts");
		// Up returns to the rule, which gets the texts.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		TestSupport.idle();
		assertEquals(RulePreferencesActivity.PreferencesFragment.class.getName(), activity.getCurrentFragmentName());
		// Two texts, so the plural is chosen with a count of 2 and filled with 2.
		assertEquals(TestSupport.context().getResources().getQuantityString(R.plurals.number_of_defined_search_texts_all_needs_to_match, 2, 2), summary(fragment(activity), "searched-texts"));
		// Leaving the editor stores the rule, so it is read back from RuleData after this call.
		activity.onBackPressed();
		RuleData rule = RuleData.get().get(0);
		assertTrue(rule.isRequiringAllTexts());
		assertEquals(2, rule.getSearchedTexts().size());
		// Each text must accept the sample, including the reversed "spam", which the sample does
		// not contain. Only "spam" has reverse set, and only "meeting*room" has regexp set.
		for (RuleData.SearchedText text : rule.getSearchedTexts()) {
			assertTrue(text.text, text.match("Meeting in ROOM 4"));
			assertEquals(text.text, "spam".equals(text.text), text.reverse);
			assertEquals(text.text, "meeting*room".equals(text.text), text.regexp);
		}
	}

	@Test
	public void deleteAsksUntilToldNotTo() {
		// Three texts, so that asking, deleting and "don't ask again" can each be tried once.
		RulePreferencesActivity activity = openTexts(new RuleData.SearchedText("one", false, false, false), new RuleData.SearchedText("two", false, false, false), new RuleData.SearchedText("three", false, false, false));
		assertEquals(3, texts(activity).getPreferenceCount());
		deleteFirst(activity);
		// Cancel keeps the text.
		press(BUTTON_NEGATIVE);
		assertEquals(3, texts(activity).getPreferenceCount());
		deleteFirst(activity);
		press(BUTTON_POSITIVE);
		assertEquals(2, texts(activity).getPreferenceCount());
		deleteFirst(activity);
		// The dialog's check box stops the confirmation for the delete after this one.
		view(R.id.checkbox1).performClick();
		press(BUTTON_POSITIVE);
		assertEquals(1, texts(activity).getPreferenceCount());
		// No more questions.
		Dialog confirmation = dialog();
		deleteFirst(activity);
		// The latest dialog is still the old one, so the last text went without a question and the
		// list is now empty.
		assertSame(confirmation, dialog());
		assertEquals(string(R.string.no_defined_search_texts), texts(activity).getTitle().toString());
		activity.onBackPressed();
		TestSupport.idle();
		// The rule screen's summary matches the empty title of the texts page.
		assertEquals(string(R.string.no_defined_search_texts), summary(fragment(activity), "searched-texts"));
		activity.onBackPressed();
		// After the second back, the stored rule has no texts.
		assertTrue(RuleData.get().get(0).getSearchedTexts().isEmpty());
	}
}
