/*
 * Holds one recommended app's fields, filled by callers, and downloadApp here only logs an
 * analytics event; SnsApp overrides it to open the store.
 */
package com.raldelia.lib.recommend.bean;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class FreeApp {
	public static final String ACTION_DOWNLOAD_FREE_APP = "download_free_app";

	public String id;
	public String desc;
	public String devName;
	public String name;
	public String url;
	public String iconUrl;
	public String pName;
	public boolean isNew;

	public void downloadApp(Context context) {
		MobclickAgent.onEvent(context,ACTION_DOWNLOAD_FREE_APP);
	}

}
