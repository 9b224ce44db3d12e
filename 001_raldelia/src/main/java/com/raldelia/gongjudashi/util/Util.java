/*
 * Activity-level helpers driven by SSettings: a delayed rating prompt, theme selection and a
 * one-time home-screen shortcut request. showRateDialog reads the first-launch marker, which
 * getFirstLaunchTime sets on its first call, and shows the dialog once more than three hours have
 * passed. Accepting stores the rated marker, and declining restarts the timer.
 */
package com.raldelia.gongjudashi.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;

import com.raldelia.gongjudashi.R;
import com.raldelia.gongjudashi.host.MainActivity;

import java.util.Date;

public class Util {
    
    public static void showRateDialog(Activity activity) {
        long rateFlag = SSettings.getInstance(activity).getFirstLaunchTime();
        // A value of 0 means the marker was only recorded on this call, and -1 means the user
        // already rated, so neither case prompts.
        if (rateFlag == 0 || rateFlag == -1) {
            return;
        }
        long now = new Date().getTime();
        // 3 * 60 * 60 * 1000 = 10,800,000 ms; a negative gap caused by a clock set back also shows
        // the dialog.
        if (now - rateFlag > 3 * 60 * 60 * 1000 || now - rateFlag < 0) {
            new AlertDialog.Builder(activity).setTitle(R.string.dialog_title)
                    .setMessage(R.string.rate_dialog_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PackageUtil.startDetailInPlay(activity);
                            SSettings.getInstance(activity).saveRated();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the current time, so the three-hour wait starts again from
                            // now.
                            SSettings.getInstance(activity).saveFirstLaunchTime();
                        }
                    }).show();
        }
    }
    
	 public static void setTheme(Activity menuBaseActivity) {
		 String theme = SSettings.getInstance(menuBaseActivity).getTheme();
	        if(SSettings.THEME_DARK.equals(theme)){
	            menuBaseActivity.setTheme(R.style.Theme_Sherlock);
	        } else if(SSettings.THEME_LIGHT_ACTIONBAR_DARK.equals(theme)){
	            menuBaseActivity.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
	        } else {
	            // Any other value, including THEME_LIGHT or an unknown string, uses the light
	            // style.
	            menuBaseActivity.setTheme(R.style.Theme_Sherlock_Light);
	        }
	 }

	public static void createAppShotcut(Context context)
			throws InterruptedException {
		// createShortcut stores false when it is read, so only the first call ever sends the
		// broadcast.
		if (SSettings.getInstance(context).createShortcut()) {
			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources()
					.getString(R.string.app_name));
			Parcelable iconResource = Intent.ShortcutIconResource
					.fromContext(context, R.drawable.ic_launcher);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					iconResource);
			// A "duplicate" extra of false asks the launcher not to add a second icon with the
			// same name.
			shortcut.putExtra("duplicate", false);
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClass(context, MainActivity.class);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			// The request goes out as a broadcast to the INSTALL_SHORTCUT action, and nothing here
			// confirms that a launcher handled it.
			context.sendBroadcast(shortcut);
		}
	}
}
