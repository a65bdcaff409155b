/*
 * Exercises the rule model and the string-list storage in ApplicationPreferences with no service
 * running. Rules are created with add, changed through setters and written with save; get and
 * exists read them back from the stored preferences, and delete removes them. SearchedText
 * matching is checked directly against sample strings.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briravex.notificationsmanager2.ApplicationPreferences.RuleData;
import com.briravex.notificationsmanager2.ApplicationPreferences.RuleData.SearchedText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The rule model in ApplicationPreferences: stored forms, priorities, ordered lists and text matching. */
@RunWith(RobolectricTestRunner.class)
public class RuleDataTest {

	@Test
	public void savedRulesReloadEqualAndDeleteLeavesNoKey() {
		RuleData untouched = RuleData.add(RuleData.RULE_TYPE_DELETE);
		// A rule saved with nothing set is expected to get no identifier.
		untouched.save();
		assertNull(untouched.getIdentifier());

		RuleData rule = RuleData.add(RuleData.RULE_TYPE_PLAY_SOUND);
		rule.setPackageName("com.example.chat");
		// Texts containing ~ and * check that those characters survive the stored form.
		rule.setSearchedTexts(Arrays.asList(new SearchedText("a~b", true, false, false), new SearchedText("x*y", false, true, true)));
		rule.setNotificationTypes(Arrays.asList(RuleData.ONGOING_NOTIFICATIONS_TYPE));
		rule.setRepeatsCount(5);
		rule.setSilentHoursBegin("22:30");
		rule.setBypassRepostedNotifications(true);
		rule.save();
		String identifier = rule.getIdentifier();
		assertTrue(RuleData.exists(identifier));
		assertEquals(1, RuleData.get().size());
		RuleData loaded = RuleData.get().get(0);
		// equals compares the stored settings, so the reloaded rule matches until its repeat count
		// changes.
		assertTrue(loaded.equals(rule));
		assertEquals("a~b", loaded.getSearchedTexts().get(0).text);
		assertTrue(loaded.getSearchedTexts().get(1).reverse && loaded.getSearchedTexts().get(1).regexp);
		assertEquals(new HashSet<>(Arrays.asList(RuleData.ONGOING_NOTIFICATIONS_TYPE)), loaded.getNotificationTypes());
		loaded.setRepeatsCount(6);
		assertFalse(loaded.equals(rule));

		rule.delete();
		assertFalse(RuleData.exists(identifier));
		// No key of any kind may still contain the identifier after delete.
		for (String key : ApplicationPreferences.getPreferences().getAll().keySet()) assertFalse(key, key.contains(identifier));
		assertTrue(RuleData.get().isEmpty());
	}

	@Test
	public void newRulesGetPrioritiesAboveEveryEarlierOne() {
		RuleData first = RuleData.add(RuleData.RULE_TYPE_DELETE);
		first.setPackageName("one");
		first.save();
		RuleData second = RuleData.add(RuleData.RULE_TYPE_DELETE);
		second.setPackageName("two");
		second.save();
		assertTrue(second.getPriority() > first.getPriority());
		assertEquals(first.getPriority(), RuleData.get(first.getIdentifier()).getPriority());
		// A rule gets its priority when added, before any save, and it is already above every
		// saved rule's priority.
		assertTrue(RuleData.add(RuleData.RULE_TYPE_DELETE).getPriority() > second.getPriority());
	}

	@Test
	public void orderedStringListsKeepTheirOrder() {
		List<String> list = Arrays.asList("b", "a:1", "c", "b");
		ApplicationPreferences.putStrings("list", list);
		// Writing a list also writes a list-type key marking it ordered; the duplicate b is
		// dropped and the first-seen order is kept.
		assertEquals("ordered-list", ApplicationPreferences.getString("list-type", null));
		assertEquals(Arrays.asList("b", "a:1", "c"), new ArrayList<>(ApplicationPreferences.getStrings("list", null)));
		assertEquals(Arrays.asList("b", "a:1", "c"), ApplicationPreferences.getArrayList("list", null));
		ApplicationPreferences.removeKey("list");
		// Removing the list removes its type key too, and a missing key returns the fallback
		// object itself.
		assertFalse(ApplicationPreferences.hasKey("list-type"));
		Set<String> fallback = new LinkedHashSet<>(Arrays.asList("z"));
		assertTrue(fallback == ApplicationPreferences.getStrings("list", fallback));
		ApplicationPreferences.putStrings("set", new HashSet<>(Arrays.asList("x", "y")));
		// A plain set is stored without a type key.
		assertFalse(ApplicationPreferences.hasKey("set-type"));
		assertEquals(new HashSet<>(Arrays.asList("x", "y")), ApplicationPreferences.getStrings("set", null));
	}

	@Test
	public void searchedTextsMatchWithCaseReverseAndWildcards() {
		assertTrue(new SearchedText("Sale", false, false, false).match("big SALE today"));
		// The boolean after the text makes matching case-sensitive and the next one reverses the
		// result, so a reversed text matches a null string.
		assertFalse(new SearchedText("Sale", true, false, false).match("big SALE today"));
		assertFalse(new SearchedText("sale", false, true, false).match("big sale"));
		assertTrue(new SearchedText("sale", false, true, false).match(null));
		// Regexp flag: '*' is a wildcard, '.' a literal dot.
		assertTrue(new SearchedText("order*shipped", false, false, true).match("Your order 42 was shipped"));
		assertTrue(new SearchedText("v1.2", false, false, true).match("version v1.2 out"));
		// A literal dot does not match the 3 in v132.
		assertFalse(new SearchedText("v1.2", false, false, true).match("version v132 out"));
		// Reverse is applied after the wildcard match, turning a hit into false.
		assertFalse(new SearchedText("order*shipped", false, true, true).match("order shipped"));
	}
}
