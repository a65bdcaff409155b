package com.briravex.utilities;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtilities {
	/**
	 * From API 26 the system lists only the caller's own services, which is enough here.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isRunning(Context pContext, Class<?> pServiceClass) {
		for (ActivityManager.RunningServiceInfo service : ((ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
			if (pServiceClass.getName().equals(service.service.getClassName())) return true;
		return false;
	}
}
