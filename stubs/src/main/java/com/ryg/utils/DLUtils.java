/*
 * Stand-in for the plugin loader's utilities (com.ryg.utils, not served).
 */
package com.ryg.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DLUtils {

	/** The PackageInfo of an APK file with its activities and services; null for what is no APK. */
	public static PackageInfo getPackageInfo(Context context, String apkPath) {
		try {
			return context.getPackageManager().getPackageArchiveInfo(apkPath,
					PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
		} catch (Exception e) {
			return null;
		}
	}
}
