/*
 * Checks and requests one runtime permission at a time through the AndroidX compat helpers.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtilities {
	/**
	 * True only for PERMISSION_GRANTED; any other answer gives false.
	 */
	public static boolean permissionGranted(Context pContext, String pPermission) { return (ContextCompat.checkSelfPermission(pContext, pPermission) == PackageManager.PERMISSION_GRANTED); }

	/**
	 * The answer arrives at the activity's onRequestPermissionsResult with pRequestCode.
	 */
	public static void requestPermission(Activity pActivity, String pPermission, int pRequestCode) { ActivityCompat.requestPermissions(pActivity, new String[] { pPermission }, pRequestCode); }
}
