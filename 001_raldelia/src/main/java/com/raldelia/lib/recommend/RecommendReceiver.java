/*
 * Passes two broadcasts to RecommendUtils. A connectivity change with an available active network
 * triggers tryNotifyNewApp, and ACTION_NOTIFY_APP_CLICKED triggers onNotifyNewAppClicked.
 */
package com.raldelia.lib.recommend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class RecommendReceiver extends BroadcastReceiver {

	public static final String ACTION_NOTIFY_APP_CLICKED = "com.raldelia.lib.recommend.ACTION_NOTIFY_APP_CLICKED";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			String actionName = intent.getAction();

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(actionName)) {
				ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

				// A disconnect gives no available active network, so the check runs only once a
				// connection is up.
				if (networkInfo != null && networkInfo.isAvailable()) {
					RecommendUtils.getInstance(context).tryNotifyNewApp(context);
				}

			} else if (ACTION_NOTIFY_APP_CLICKED.equals(actionName)) {
				RecommendUtils.getInstance(context).onNotifyNewAppClicked(context);
			}

		}
	}

}
