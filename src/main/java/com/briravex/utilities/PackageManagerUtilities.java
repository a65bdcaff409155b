/*
 * Wraps PackageManager lookups of an app's label, icon and signatures. A package that isn't
 * installed gives a fallback value instead of an exception. The label by package name resolves the
 * ApplicationInfo with no flags and passes it to the ApplicationInfo overload. The icon by name
 * calls PackageManager directly.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;

public class PackageManagerUtilities {
	/**
	 * pFallback is returned when the package isn't installed.
	 */
	public static String getApplicationLabel(Context pContext, String pPackageName, String pFallback) {
		try {
			return getApplicationLabel(pContext, pContext.getPackageManager().getApplicationInfo(pPackageName, 0), pFallback);
		} catch (PackageManager.NameNotFoundException e) {
			return pFallback;
		}
	}

	public static String getApplicationLabel(Context pContext, ApplicationInfo pApplicationInfo, String pFallback) {
		CharSequence label = pContext.getPackageManager().getApplicationLabel(pApplicationInfo);
		// The null check lets pFallback also cover an app that has no label.
		return (label == null) ? pFallback : label.toString();
	}

	/**
	 * Null when the package isn't installed.
	 */
	public static Drawable getApplicationIcon(Context pContext, String pPackageName) {
		try {
			return pContext.getPackageManager().getApplicationIcon(pPackageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * No catch here because the ApplicationInfo is already resolved.
	 */
	public static Drawable getApplicationIcon(Context pContext, ApplicationInfo pApplicationInfo) { return pContext.getPackageManager().getApplicationIcon(pApplicationInfo); }

	/**
	 * Null when the package's signatures can't be read.
	 */
	@SuppressWarnings("deprecation")
	public static Signature[] getSignature(Context pContext, String pPackageName) {
		try {
			// GET_SIGNATURES is what fills the signatures array. The catch takes any exception,
			// not only a missing package, and returns null.
			return pContext.getPackageManager().getPackageInfo(pPackageName, PackageManager.GET_SIGNATURES).signatures;
		} catch (Exception e) {
			return null;
		}
	}
}
