/*
 * Keeps recommendation state in one SharedPreferences file and shows remotely configured app
 * offers as a dialog, an exit dialog or a notification. Each offer is a Umeng online config value
 * for one key, parsed into a SnsApp by getFreeApp. Before showing, each path lets a daily timer
 * request a config refresh. The app is then shown only if it has a package name, is not the stored
 * never-show package and is not installed. Clicks log an analytics event and call downloadApp, and
 * a never-show choice is kept as one package name per offer kind. A separate daily timer and
 * string slot hold the af info.
 */
package com.raldelia.lib.recommend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.raldelia.lib.R;
import com.raldelia.lib.recommend.bean.FreeApp;
import com.raldelia.lib.recommend.bean.SnsApp;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.json.JSONObject;

public class RecommendUtils {

	private static final String ACTION_NOTIFY_NEW_APP_CLICK = "notify_new_app_click";
	private static final String ACTION_ONLIE_SNS_CLICK = "online_sns_click";
	private static final String ACTION_ONLIE_SNS_EXIT_CLICK = "online_sns_exit_click";

	private static final String KEY_VERSION_VISITED = "versionVisited";
	private static final String KEY_VERSION_GOT = "versionGot";

	/**
	 * Single shared instance: the first caller's Context is kept and contexts passed later are
	 * ignored.
	 */
	private static RecommendUtils mRecommendSettings;

	/**
	 * 86,400,000 ms, which fits in an int; each timer below is checked as now minus its stored
	 * timestamp.
	 */
	private static final long ONLINE_REC_UPDATE_BETWEEN = 1000 * 60 * 60 * 24;// 一天更新一次

	private static final long NOTIFY_NEW_UPDATE_BETWEEN = 1000 * 60 * 60 * 24;// 更新间隔 一天
	private static final long UPDATE_BETWEEN = 1000 * 60 * 60 * 24;// 更新间隔
																	// 一天
	private static final long AF_UPDATE_BETWEEN = 1000 * 60 * 60 * 24;// 更新间隔
																		// 一天
	private static final String KEY_LAST_UPDATE = "last_update";
	private static final String KEY_LAST_ONLINE_REC_UPDATE = "last_online_rec_update";
	private static final String KEY_LAST_NOTIFY_NEW_UPDATE = "last_notify_new_update";
	private static final String KEY_AF_LAST_UPDATE = "last_af_update";
	private static final String KEY_AF_INFO = "af_info";

	private static final String KEY_ONLINE_REC = "onLine_rec";
	private static final String KEY_ONLINE_REC_NEVER_SHOW = "online_rec_never_show";
	private static final String KEY_NOTIFY_NEW = "notify_new";
	private static final String KEY_NOTIFY_NEW_NEVER_SHOW = "notify_new_never_show";
	Context mConext;
	SharedPreferences mPrefs;
	NotificationManager mNotificationManager;

	private RecommendUtils(Context context) {
		mConext = context;
		// Mode 0 is Context.MODE_PRIVATE; every key above is stored in this one file.
		mPrefs = context.getSharedPreferences("recommendSettings", 0);
	}

	public static RecommendUtils getInstance(Context context) {
		if (mRecommendSettings == null) {
			mRecommendSettings = new RecommendUtils(context);
		}
		return mRecommendSettings;
	}

	// 判断是否需要更新，逻辑如下。
	// 如果没更新过，需要更新
	// 如果超过时间，则需要去更新
	// 否则不需要更新
	public boolean needUpdate() {
		boolean result = true;
		long lastUpdate = mPrefs.getLong(KEY_LAST_UPDATE, 0);
		Date date = new Date();
		long now = date.getTime();
		// A negative difference, from the clock moving back, also counts as due; e.g. last 1,000
		// and now 86,401,001 gives 86,400,001 ms, just over the interval.
		if (now - lastUpdate > UPDATE_BETWEEN || now - lastUpdate < 0) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public void updateRecommedInfo(RecommendInfo recommedInfo) {
		if (recommedInfo != null) {
			Date date = new Date();
			long now = date.getTime();
			// Only non-null info resets the timer; a negative version leaves the previously stored
			// version in place.
			mPrefs.edit().putLong(KEY_LAST_UPDATE, now).commit();
			if (recommedInfo.version >= 0) {
				mPrefs.edit().putInt(KEY_VERSION_GOT, recommedInfo.version)
						.commit();
			}
		}
	}

	public boolean afNeedUpdate() {
		boolean result = true;
		long lastUpdate = mPrefs.getLong(KEY_AF_LAST_UPDATE, 0);
		Date date = new Date();
		long now = date.getTime();
		if (now - lastUpdate > AF_UPDATE_BETWEEN || now - lastUpdate < 0) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public void updateAfInfo(String json) {
		// Null or empty JSON neither resets the timer nor replaces the stored info, so
		// afNeedUpdate stays due.
		if (json != null && !"".equals(json)) {
			Date date = new Date();
			long now = date.getTime();
			mPrefs.edit().putLong(KEY_AF_LAST_UPDATE, now).commit();
			mPrefs.edit().putString(KEY_AF_INFO, json).commit();
		}
	}

	/**
	 * Null until updateAfInfo has stored a non-empty string.
	 */
	public String getAfInfo() {
		return mPrefs.getString(KEY_AF_INFO, null);
	}

	/**
	 * Only reports whether the af timer is due; it fetches and stores nothing.
	 */
	public boolean updateAfIfNeed() {
		return afNeedUpdate();
	}

	public boolean tryUpdateOnLineRec(Context context) {
		boolean result = false;
		long lastUpdate = mPrefs.getLong(KEY_LAST_ONLINE_REC_UPDATE, 0);
		Date date = new Date();
		long now = date.getTime();
		// Returns true whenever the interval has passed, even offline; the timestamp is stored
		// only when a refresh was requested, so without a network the next call tries again.
		if (now - lastUpdate > ONLINE_REC_UPDATE_BETWEEN
				|| now - lastUpdate < 0) {
			if (GetListBaseTask.isnetWorkAvilable(context)) {
				MobclickAgent.updateOnlineConfig(context);
				mPrefs.edit().putLong(KEY_LAST_ONLINE_REC_UPDATE, now).commit();
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private String getOnLineRecNeverShow(Context context) {
		return mPrefs.getString(KEY_ONLINE_REC_NEVER_SHOW, "");
	}

	/**
	 * Holds at most one package name; saving another replaces the earlier one.
	 */
	private void saveOnLineRecNeverShow(Context context, String pName) {
		mPrefs.edit().putString(KEY_ONLINE_REC_NEVER_SHOW, pName).commit();
	}

	private String getNotifyNeverShow(Context context) {
		return mPrefs.getString(KEY_NOTIFY_NEW_NEVER_SHOW, "");
	}

	public void saveNotifyNeverShow(Context context, String pName) {
		mPrefs.edit().putString(KEY_NOTIFY_NEW_NEVER_SHOW, pName).commit();
	}

	public void showOnLineSnsDialog(final Context context) {
		// Requests a refresh when due, then reads whatever config value is present at that moment.
		tryUpdateOnLineRec(context);
		final FreeApp app = getOnLineApp(context);
		// A non-empty description is also needed because it becomes the dialog's message.
		if (app != null && app.pName != null && !"".equals(app.pName)
				&& !app.pName.equals(getOnLineRecNeverShow(context))
				&& !isInstalledApk(context, app.pName, null)
				&& app.desc != null && !"".equals(app.desc)) {
			doShowOnLineSnsDialog(context, app);
		}
	}

	private FreeApp getNotifyNewApp(final Context context) {
		// Parsed the same way as the online offer but from its own config key, with its own
		// never-show entry.
		String jsonStr = MobclickAgent.getConfigParams(context, KEY_NOTIFY_NEW);
		return getFreeApp(context, jsonStr);
	}

	private FreeApp getOnLineApp(final Context context) {
		String jsonStr = MobclickAgent.getConfigParams(context, KEY_ONLINE_REC);
		return getFreeApp(context, jsonStr);
	}

	public FreeApp getFreeApp(final Context context, String jsonStr) {
		Log.d("cx", "jsonStr " + jsonStr);
		FreeApp result = null;
		// Null or empty input gives null. Any object built is a SnsApp, so downloadApp opens the
		// store. Missing keys leave fields null or false, and on a parse error the fields set
		// before it are kept.
		if (jsonStr != null && !"".equals(jsonStr)) {
			result = new SnsApp();
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				if (jsonObject.has("name")) {
					result.name = jsonObject.getString("name");
				}
				if (jsonObject.has("pName")) {
					result.pName = jsonObject.getString("pName");
				}
				if (jsonObject.has("icon")) {
					result.iconUrl = jsonObject.getString("icon");
				}
				if (jsonObject.has("desc")) {
					result.desc = jsonObject.getString("desc");
				}
				if (jsonObject.has("isNew")) {
					result.isNew = jsonObject.getBoolean("isNew");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * OK logs the click and opens the app in the store, the neutral button stores the package as
	 * never-show, and cancel only closes.
	 */
	private void doShowOnLineSnsDialog(final Context context, final FreeApp app) {
		new AlertDialog.Builder(context).setTitle(R.string.dialog_title)
				.setMessage(app.desc)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MobclickAgent.onEvent(context,
								ACTION_ONLIE_SNS_CLICK,
								app.pName);
						app.downloadApp(context);
					}
				})
				.setNeutralButton(R.string.never_show, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveOnLineRecNeverShow(context, app.pName);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public boolean isInstalledApk(Context context, String pName,
			String versionName) {
		boolean ret = true;
		try {
			// An empty name counts as not installed. Without a versionName any installed version
			// counts, and with one it must match exactly. Any exception, such as an unknown
			// package, gives false.
			if (pName == null || pName.length() == 0) {
				return false;
			}
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(pName, 0);
			if (versionName != null && versionName.length() > 0) {
				ret = pinfo.versionName.equals(versionName);
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * In both branches OK finishes the activity and cancel only closes; a msgID of 0 or less uses
	 * the default exit message.
	 */
	public void showExitDialog(final Activity activity, int msgID) {
		final FreeApp app = getOnLineApp(activity);
		// The app is offered only with a package name that is neither never-show nor installed;
		// app.name may still be null for the neutral button.
		if (app != null && app.pName != null && !"".equals(app.pName)
				&& !app.pName.equals(getOnLineRecNeverShow(activity))
				&& !isInstalledApk(activity, app.pName, null)) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.dialog_title)
					.setMessage(
							msgID <= 0 ? R.string.exit_dialog_msg : msgID)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									activity.finish();
								}
							})
					.setNegativeButton(android.R.string.cancel, null)
					.setNeutralButton(app.name, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							app.downloadApp(activity);
							MobclickAgent.onEvent(activity,
									ACTION_ONLIE_SNS_EXIT_CLICK,
									app.pName);
						}
					}).show();
		} else {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.dialog_title)
					.setMessage(
							msgID <= 0 ? R.string.exit_dialog_msg : msgID)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									activity.finish();
								}
							})
					.setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	/**
	 * Same rules as tryUpdateOnLineRec but with its own timestamp, so either timer can request a
	 * config refresh.
	 */
	private boolean tryUpdateNotifyNewApp(Context context) {
		boolean result = false;
		long lastUpdate = mPrefs.getLong(KEY_LAST_NOTIFY_NEW_UPDATE, 0);
		Date date = new Date();
		long now = date.getTime();
		if (now - lastUpdate > NOTIFY_NEW_UPDATE_BETWEEN
				|| now - lastUpdate < 0) {
			if (GetListBaseTask.isnetWorkAvilable(context)) {
				MobclickAgent.updateOnlineConfig(context);
				mPrefs.edit().putLong(KEY_LAST_NOTIFY_NEW_UPDATE, now).commit();
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public void tryNotifyNewApp(Context context) {
		tryUpdateNotifyNewApp(context);
		FreeApp app = getNotifyNewApp(context);
		// Uses the same checks as the online dialog, including a non-empty description, which
		// becomes the notification text.
		if (app != null && app.pName != null && !"".equals(app.pName)
				&& !app.pName.equals(getNotifyNeverShow(context))
				&& !isInstalledApk(context, app.pName, null)
				&& app.desc != null && !"".equals(app.desc)) {
			notifyNewApp(context, R.drawable.recommend_icon, app);
		}
	}

	private NotificationManager getNotificationManager(Context context) {
		// The service is looked up on first use and cached for later calls.
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}

	public void notifyNewApp(Context context, int iconResId, FreeApp app) {
		Notification notification = new Notification(iconResId, app.desc,
				System.currentTimeMillis());
		Intent intent = new Intent();
		intent.setAction(RecommendReceiver.ACTION_NOTIFY_APP_CLICKED);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; the broadcast carries
		// no app data.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, app.name, app.desc,
				contentIntent);
		// The notification is dismissed when tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Fixed id 1988, so a new offer replaces any earlier notification instead of stacking.
		getNotificationManager(context).notify(1988, notification);
	}

	public void onNotifyNewAppClicked(Context context) {
		// Reads the offer from the current config, not the one notified; after opening it, the
		// package is stored as never-show so tryNotifyNewApp skips it.
		FreeApp app = getNotifyNewApp(context);
		if (app != null && app.pName != null && !"".equals(app.pName)) {
			app.downloadApp(context);
			MobclickAgent.onEvent(context,
					ACTION_NOTIFY_NEW_APP_CLICK, app.pName);
			saveNotifyNeverShow(context, app.pName);
		}
	}
}
