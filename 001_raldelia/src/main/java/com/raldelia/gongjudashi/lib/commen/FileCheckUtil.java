package com.raldelia.gongjudashi.lib.commen;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

public class FileCheckUtil {

	/**
	 * The versionCode of an APK file; -1 for a missing or unreadable file.
	 */
	public static int getApkFileVcode(Context context, String path) {
		// Checked first so that a missing path gives -1 without asking the package manager.
		if (path == null || !new File(path).isFile()) {
			return -1;
		}
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
		return info == null ? -1 : info.versionCode;
	}
}
