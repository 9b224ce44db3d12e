package com.raldelia.gongjudashi.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import com.raldelia.gongjudashi.R;

import java.io.File;
import java.util.List;

public class PackageUtil {
    /**
     * Flags 0 requests no extra data such as signatures, and NameNotFoundException is swallowed so
     * the result is null.
     */
    public static PackageInfo getPackageInfo(Context context, String pName) {
        PackageManager pmgr = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pmgr.getPackageInfo(pName, 0);
        } catch (NameNotFoundException e) {
        }
        return info;
    }

    public static boolean isPackageEnabled(Context context, String pName) {
        PackageInfo pInfo = getPackageInfo(context, pName);
        // Returns the enabled flag from ApplicationInfo, and a package that is not installed
        // counts as disabled.
        return pInfo == null ? false : pInfo.applicationInfo.enabled;
    }

    public static boolean isPackageInstalled(Context context, String pName) {
        return getPackageInfo(context, pName) != null;
    }

    public static String getSourceDir(Context context, String pName) {
        PackageInfo pInfo = getPackageInfo(context, pName);
        // Returns an empty string, not null, for an unknown package, so callers can use the result
        // without a null check.
        return pInfo == null ? "" : pInfo.applicationInfo.sourceDir;
    }

    public static long getAppInstalledTime(Context context, String pName) {
        PackageInfo pInfo = getPackageInfo(context, pName);
        // Uses the modification time of the APK file at sourceDir as the install time, and 0 for
        // an unknown package.
        return pInfo == null ? 0 : new File(pInfo.applicationInfo.sourceDir)
                .lastModified();
    }

    public static String getApplicationName(Context context, String pName) {
        String applicationName = null;
        PackageManager pmgr = context.getPackageManager();
        try {
            // Needs getApplicationInfo before getApplicationLabel; an unknown package prints the
            // stack trace and leaves the result null.
            applicationName = pmgr.getApplicationLabel(
                    pmgr.getApplicationInfo(pName, 0))
                    .toString();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationName;
    }

    public static Drawable getIcon(Context context, String pName) {
        PackageManager pmgr = context.getPackageManager();
        Drawable drawable = null;
        try {
            // Any exception, not only NameNotFoundException, produces null.
            drawable = pmgr.getApplicationIcon(pName);
        } catch (Exception e) {
        }
        return drawable;
    }

    private static String getTopPackage(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Asks for only the most recent task, whose top activity names the package in the
        // foreground.
        List<RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(1);
        String topPackageName = null;
        if (runningTaskInfos != null) {
            topPackageName = runningTaskInfos.get(0).topActivity
                    .getPackageName();
        }
        return topPackageName;
    }

    public static boolean isSystemApp(Context context, String packageName) {
        boolean isSystem = false;
        PackageInfo info = getPackageInfo(context, packageName);
        if (info != null) {
            // FLAG_SYSTEM is bit 0x1, so flags 0x81 & 0x1 gives 1 and the app counts as a system
            // app; an unknown package stays false.
            isSystem = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }
        return isSystem;
    }

    // an app is treated as factory-made when it is signed with the platform key
    public static boolean isFactoryApp(Context context, String packageName) {
        boolean isFactory = false;
        try {
            // GET_SIGNATURES is required so that the signatures arrays of both packages are
            // filled.
            PackageInfo sys = context.getPackageManager().getPackageInfo(
                    "android", PackageManager.GET_SIGNATURES);
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo != null && sys != null
                    && packageInfo.signatures != null
                    && sys.signatures[0].equals(packageInfo.signatures[0])) {
                isFactory = true;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return isFactory;
    }

    public static void startDetailInPlay(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Points at this app's own store listing.
        intent.setData(Uri
                .parse("market://details?id=com.raldelia.gongjudashi"));
        boolean success = false;
        try {
            context.startActivity(intent);
            success = true;
        } catch (Exception e) {
        }
        if (!success) {
            Toast.makeText(context, R.string.no_google_play,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void startPkgInPlay(Context context, String pname) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The package name is appended to the URI as given, with no encoding.
        intent.setData(Uri.parse("market://details?id=" + pname));
        boolean success = false;
        try {
            context.startActivity(intent);
            success = true;
        } catch (Exception e) {
        }
        if (!success) {
            Toast.makeText(context, R.string.no_google_play, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
