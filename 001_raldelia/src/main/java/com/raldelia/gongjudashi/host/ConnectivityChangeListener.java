/*
 * A short-lived activity that checks the network when created and finishes at once. A check runs
 * when a network is available and either the last check is stale or the device is now on Wi-Fi
 * after a check made off Wi-Fi. It then refreshes Umeng online config and records the time and
 * Wi-Fi state in preferences. A minute later it starts a plugin service through DLPluginManager.
 */
package com.raldelia.gongjudashi.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;
import com.raldelia.gongjudashi.util.ConnectionUtil;
import com.umeng.analytics.MobclickAgent;

public class ConnectivityChangeListener extends BaseActivity {
	public static final String PREF_KEY_LAST_UPDATE = "host_last_update";
	private static final int MSG_TRY_CHECK = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tryCheckUpdate();
		finish();
	}

	private void tryCheckUpdate() {
		ConnectivityManager connManager = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isAvailable()) {
			return;
		} else {
			final SharedPreferences pref = getContext().getSharedPreferences("pref",
					Context.MODE_PRIVATE);
			long lastUpdate = pref.getLong(PREF_KEY_LAST_UPDATE, 0);
			// Elapsed milliseconds since the stored time. Over 34560000 checks again, and zero or
			// below does too, covering a clock now earlier than the stored time. A stored 0 from a
			// first run gives a large elapsed value.
			if (System.currentTimeMillis() - lastUpdate > 34560000L
					|| System.currentTimeMillis() - lastUpdate <= 0
					|| ((ConnectionUtil.isInWifiNetwork(getContext()) && !pref.getBoolean(
					"host_last_update_request_in_wifi", false)))) {
				MobclickAgent.updateOnlineConfig(getContext());
				pref.edit().putLong(PREF_KEY_LAST_UPDATE, System.currentTimeMillis())
						.putBoolean("host_last_update_request_in_wifi",
								ConnectionUtil.isInWifiNetwork(getContext())).commit();
				mHandler.sendEmptyMessageDelayed(MSG_TRY_CHECK, 60 * 1000);
			}
		}

	}

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_TRY_CHECK:
					DLIntent dlIntent = new DLIntent("com.raldelia.gongjudashi.host",
							"com.raldelia.gongjudashi.host.service.HostUpdateService");
					DLPluginManager.getInstance(getContext()).startPluginService(getContext(),
							dlIntent);
					break;

				default:
					break;
			}
		}
	};

}
