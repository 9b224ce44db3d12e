/*
 * Opens a recommended app in the store after the base download event: one special package name
 * leads to the publisher's search page, any other to the app's details page. Both paths log their
 * own event, start a market: view intent and show a toast if it cannot start.
 */
package com.raldelia.lib.recommend.bean;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.raldelia.lib.R;
import com.raldelia.lib.recommend.RecommendActivity;
import com.umeng.analytics.MobclickAgent;

public class SnsApp extends FreeApp {

	private static final String ACTION_VIEW_PLAY_DETAIL = "action_view_play_detail";
	private static final String ACTION_VIEW_PLAY_MORE = "action_view_play_more";

	@Override
	public void downloadApp(Context context) {
		super.downloadApp(context);
		// The constant is compared first, so a null pName goes to the details page.
		if (RecommendActivity.PNAME_MORE.equals(pName)) {
			startMoreInPlay(context);
		} else {
			startDetailInPlay(context, pName);
		}
	}

	public void startDetailInPlay(Context context, String pName) {
		MobclickAgent.onEvent(context, ACTION_VIEW_PLAY_DETAIL, pName);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK lets a context that is not an Activity start the store.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String marketUrl = "market://details?id=" + pName;
		intent.setData(Uri.parse(marketUrl));

		boolean hasStart = false;
		// Any failure, such as no app handling market: links, leaves hasStart false and shows the
		// toast.
		try {
			context.startActivity(intent);
			hasStart = true;
		} catch (Exception e) {
		}
		if (!hasStart) {
			Toast.makeText(context, R.string.no_google_play, Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void startMoreInPlay(Context context) {
		MobclickAgent.onEvent(context, ACTION_VIEW_PLAY_MORE);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String marketUrl = "market://search?q=pub:Sample Publisher";
		intent.setData(Uri.parse(marketUrl));

		boolean hasStart = false;
		try {
			context.startActivity(intent);
			hasStart = true;
		} catch (Exception e) {
		}
		if (!hasStart) {
			Toast.makeText(context, R.string.no_google_play, Toast.LENGTH_SHORT)
					.show();
		}
	}

}
