/*
 * Adds three URL fields to FreeApp; downloadApp only runs the inherited analytics event.
 */
package com.raldelia.lib.recommend.bean;

import android.content.Context;

public class AfFreeApp extends FreeApp {

	public String back_url;
	public String show_cb_url;
	public String click_url;

	@Override
	public void downloadApp(Context context) {
		super.downloadApp(context);
	}

}
