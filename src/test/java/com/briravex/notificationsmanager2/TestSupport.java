package com.briravex.notificationsmanager2;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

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
		Field field = Main.class.getDeclaredField("iRunnableChecked");
		field.setAccessible(true);
		field.setBoolean(Main.getInstance(), true);
	}

	public static void idle() { ShadowLooper.idleMainLooper(); }
}
