/*
 * Stand-in for the analytics and online-parameter service (com.umeng.analytics, can't be had).
 * Events only go to the log. The service can't be reached, so updateOnlineConfig leaves the stored
 * parameters as they are; getConfigParams returns the parameter stored on the device, kept as one
 * string a key in the SharedPreferences file PREFS_NAME, where a delivered configuration would be.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";
	public static final String PREFS_NAME = "mobclick_agent_online_setting";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "event " + eventId + " " + label);
	}

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "online configuration service not reachable; stored parameters kept");
	}

	public static String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}
}
