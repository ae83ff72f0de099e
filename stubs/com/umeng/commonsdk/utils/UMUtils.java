/*
 * Stand-in for the utilities of the outside library that a host app ships beside this one.
 */
package com.umeng.commonsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class UMUtils {

	/**
	 * the app's versionCode as text
	 * @param context
	 * @return String
	 */
	public static String getAppVersionCode(Context context) {
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * the device's CPU ABI
	 * @return String
	 */
	public static String getCPU() {
		return Build.SUPPORTED_ABIS[0];
	}

}
