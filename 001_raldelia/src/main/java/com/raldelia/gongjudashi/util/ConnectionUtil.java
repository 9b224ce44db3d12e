/*
 * Answers connectivity questions from the ConnectivityManager's active network, giving false when
 * there is no manager or no active network.
 */
package com.raldelia.gongjudashi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtil {

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Needs the network to be both available and connected; the Wi-Fi check needs only
		// connected.
		return info != null && info.isAvailable() && info.isConnected();
	}

	public static boolean isInWifiNetwork(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
