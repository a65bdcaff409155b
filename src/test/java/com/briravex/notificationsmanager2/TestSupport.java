package com.briravex.notificationsmanager2;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the system's part (notification access) and the state behind the
 * genuine-build check, which tests begin behind.
 */
public final class TestSupport {
	private TestSupport() {}

	public static Context context() { return RuntimeEnvironment.getApplication(); }

	/** Grants notification access through the setting that MainService.hasPermissions reads. */
	public static void grantNotificationAccess() {
		Context context = context();
		Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
			context.getPackageName() + "/" + MainService.class.getName());
	}

	/** Starts the test behind the genuine-build check, as a build that passed it. */
	public static void behindGenuineCheck() throws Exception {
		field(Main.class, "iRunnableChecked").setBoolean(Main.getInstance(), true);
	}

	/** The paid state, as a fresh inventory query with the pro purchase sets it (test code only). */
	public static void setPaid() throws Exception {
		Object observer = field(Main.class, "iInAppPurchaseObserver").get(Main.getInstance());
		field(InAppPurchaseObserver.class, "iHasPayedFor").setBoolean(observer, true);
		field(InAppPurchaseObserver.class, "iHasPayedForCheckTime").setLong(observer, System.currentTimeMillis());
	}

	public static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	public static void idle() { ShadowLooper.idleMainLooper(); }

	/** Idles the main looper until done holds, for work that ends on a background thread (10 s at most). */
	public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			idle();
			if (done.getAsBoolean()) return;
		}
		throw new AssertionError(what);
	}
}
