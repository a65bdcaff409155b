package com.briravex.utilities;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class StatusBarUtilities {
	/**
	 * Does nothing before API 21, where the status bar colour can't be set.
	 */
	public static void setColor(Activity pActivity, int pColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			pActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			pActivity.getWindow().setStatusBarColor(pColor);
		}
	}
}
