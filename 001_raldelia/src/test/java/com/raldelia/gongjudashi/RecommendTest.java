package com.raldelia.gongjudashi;

import static com.raldelia.gongjudashi.HostTests.app;
import static com.raldelia.gongjudashi.HostTests.idleFor;
import static com.raldelia.gongjudashi.HostTests.setConfigParam;
import static com.raldelia.gongjudashi.HostTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.raldelia.gongjudashi.asyncimage.ImageRequestManager;
import com.raldelia.gongjudashi.host.searchplugin.GetHotKeyBaseTask;
import com.raldelia.gongjudashi.host.searchplugin.GetHotKeyTask;
import com.raldelia.gongjudashi.util.ConnectionUtil;
import com.raldelia.lib.R;
import com.raldelia.lib.asyncimage.AsyncUtil;
import com.raldelia.lib.asyncimage.ImageCache;
import com.raldelia.lib.recommend.GetListBaseTask;
import com.raldelia.lib.recommend.RecommendActivity;
import com.raldelia.lib.recommend.RecommendGetTask;
import com.raldelia.lib.recommend.RecommendInfo;
import com.raldelia.lib.recommend.RecommendReceiver;
import com.raldelia.lib.recommend.RecommendUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Recommended apps, their icons, the new-app notification and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

	@Before
	public void reset() throws Exception {
		HostTests.resetSingletons();
	}

	private static RecommendActivity open() {
		return Robolectric.buildActivity(RecommendActivity.class, new Intent().putExtra(RecommendActivity.EXT_THEME, 0))
				.setup().get();
	}

	private static ListView list(Activity activity) {
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static View row(ListView list, int position) {
		return list.getChildAt(position);
	}

	private static Drawable icon(View row) {
		return ((ImageView) row.findViewById(R.id.recommend_icon)).getDrawable();
	}

	@Test
	public void bundledListLeavesOutThisAppShowsBundledIconsAndOpensTheStore() throws Exception {
		RecommendUtils.getInstance(app()).updateAfInfo("{\"success\":true,\"data\":[{\"desc\":\"Extra desc\",\"dev_name\":"
				+ "\"Dev\",\"icon_url\":\"\",\"name\":\"Extra\",\"back_url\":\"\",\"click_url\":\"\",\"show_cb_url\":\"\"}]}");
		RecommendActivity activity = open();
		ListView list = list(activity);
		assertEquals("three bundled apps, the app itself left out, the extra app, then more", 5,
				list.getAdapter().getCount());
		assertEquals("Extra desc", ((TextView) row(list, 3).findViewById(R.id.recommend_desc)).getText().toString());
		View first = row(list, 0);
		assertEquals(R.drawable.icon_app_hider, shadowOf(icon(first)).getCreatedFromResId());
		assertEquals(View.VISIBLE, first.findViewById(R.id.recommend_prompt_icon).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.recommend_prompt_icon).getVisibility());
		View more = row(list, 4);
		assertEquals(activity.getString(R.string.recommend_more),
				((TextView) more.findViewById(R.id.recommend_name)).getText().toString());
		assertEquals(R.drawable.recommend_icon_more, shadowOf(icon(more)).getCreatedFromResId());

		list.performItemClick(null, 1, 1);
		assertEquals("market://details?id=com.raldelia.taskmanager",
				shadowOf(activity).getNextStartedActivity().getDataString());
		list.performItemClick(null, 4, 4);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
	}

	@Test
	public void iconUrlsShowTheDownloadedBitmapAndAFailedOneLeavesThePicture() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final TestServer server = new TestServer();
		try {
			server.files.put("icon.png", Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath()));
			final String iconUrl = server.url("icon.png");
			// an icon file already in the cache, wider than the screen, is read scaled down
			String wideUrl = server.url("wide.png");
			File wide = AsyncUtil.getInstance(app()).getFileCache().getFile(wideUrl);
			wide.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(wide);
			Bitmap.createBitmap(1000, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			app().getSharedPreferences("got_list", 0).edit().putString("recommends", "{\"ver\":2,\"items\":["
					+ "{\"name\":\"Remote\",\"pName\":\"com.example.remote\",\"icon\":\"" + iconUrl + "\",\"desc\":\"r\"},"
					+ "{\"name\":\"Twin\",\"pName\":\"com.example.twin\",\"icon\":\"" + iconUrl + "\",\"desc\":\"t\"},"
					+ "{\"name\":\"Wide\",\"pName\":\"com.example.wide\",\"icon\":\"" + wideUrl + "\",\"desc\":\"w\"},"
					+ "{\"name\":\"Gone\",\"pName\":\"com.example.gone\",\"icon\":\"" + server.url("gone.png") + "\",\"desc\":\"g\"}]}")
					.commit();
			RecommendActivity activity = open();
			ListView list = list(activity);
			final View remote = row(list, 0);
			final View twin = row(list, 1);
			final View gone = row(list, 3);
			assertEquals("1000 / 320 px gives a sample size of 4", 250,
					((BitmapDrawable) icon(row(list, 2))).getBitmap().getWidth());
			assertEquals(250, ((App) app()).getImageCache().get(wideUrl).getWidth());
			waitFor("the downloaded icon in both rows that ask for it", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return icon(remote) instanceof BitmapDrawable && icon(twin) instanceof BitmapDrawable;
				}
			});
			assertEquals(24, ((BitmapDrawable) icon(remote)).getBitmap().getWidth());
			// the older loader also answers every view that asks while the load is on
			final List<String> heard = new ArrayList<String>();
			ImageRequestManager.ImageRequestListener listener = new ImageRequestManager.ImageRequestListener() {
				public void onGetImage(String url, Bitmap bitmap) {
					heard.add(url);
				}

				public void onGetImageError(String url) {
				}
			};
			ImageRequestManager older = new ImageRequestManager(app());
			assertNull(older.getBitmap(iconUrl + "?older", listener));
			older.getBitmap(iconUrl + "?older", listener);
			waitFor("both listeners", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return heard.size() == 2;
				}
			});
			assertTrue(new File(AsyncUtil.IMAGE_PATH, URLEncoder.encode(iconUrl, "UTF-8")).isFile());
			waitFor("the failed request", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return server.requests.contains("gone.png");
				}
			});
			Thread.sleep(200);
			idleFor(0);
			assertNull(icon(gone));
		} finally {
			server.close();
		}
	}

	@Test
	public void lowMemoryEmptiesBothImageCachesWithoutRecyclingWhatViewsShow() throws Exception {
		ImageCache cache = AsyncUtil.getInstance(app()).getImageCache(app());
		com.raldelia.gongjudashi.asyncimage.ImageCache older = ((App) app()).getImageCache();
		Bitmap shown = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
		cache.put("shown", shown);
		older.put("shown", shown);
		app().onLowMemory();
		assertFalse(shown.isRecycled());
		assertNull(cache.get("shown"));
		Bitmap small = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		cache.put("small", small);
		assertSame("the 4 MiB that were dropped count no more", small, cache.get("small"));
	}

	@Test
	public void listTasksFetchTheUrlSetForThemAndCacheTheTextTheyParse() throws Exception {
		TestServer server = new TestServer();
		try {
			server.files.put("recommends", "\u0006{\"ver\":3,\"items\":[{\"name\":\"Fetched\",\"pName\":\"com.example.f\"}]}"
					.getBytes("UTF-8"));
			server.files.put("hot", "\u0006{\"hot\":{\"1\":{\"word\":\"weather\"}}}".getBytes("UTF-8"));
			final Object[] got = new Object[3];
			RecommendGetTask recommends = new RecommendGetTask(app(), server.url("old"), "old", "");
			recommends.setPrefKeyAndURL(RecommendGetTask.KEY, server.url("recommends"), false);
			recommends.setGetListListener(new GetListBaseTask.GetListListener() {
				public void onGetList(Object result) {
					got[0] = result;
				}

				public void onGetLocalList(Object result) {
				}
			});
			GetHotKeyBaseTask.GetListListener hotListener = new GetHotKeyBaseTask.GetListListener() {
				public void onGetLocalList(Object result) {
					got[2] = result;
				}

				public void onGetList(Object result) {
					got[1] = result;
				}
			};
			GetHotKeyTask hot = new GetHotKeyTask(app());
			hot.setPrefKeyAndURL(GetHotKeyTask.PREF_KEY_HOT_KEY, server.url("hot"), false);
			hot.setGetListListener(hotListener);
			recommends.execute();
			hot.execute("");
			waitFor("both lists", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return got[0] != null && got[1] != null;
				}
			});
			assertEquals("Fetched", ((RecommendInfo) got[0]).items.get(0).name);
			assertEquals(Arrays.asList("weather"), got[1]);

			// the next start reads the cached copy
			GetHotKeyTask again = new GetHotKeyTask(app());
			again.setGetListListener(hotListener);
			again.execute("");
			assertEquals(Arrays.asList("weather"), got[2]);
		} finally {
			server.close();
		}
	}

	@Test
	public void connectivityPostsTheNewAppNotificationWhoseTapOpensTheStoreOnce() throws Exception {
		setConfigParam("notify_new", "{\"name\":\"Notes\",\"pName\":\"com.example.notes\",\"desc\":\"New: Notes\"}");
		assertTrue(ConnectionUtil.isNetworkAvailable(app()));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// the manifest declares the receiver; Robolectric delivers broadcasts to registered receivers only
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { ConnectivityManager.CONNECTIVITY_ACTION, RecommendReceiver.ACTION_NOTIFY_APP_CLICKED }) {
			assertEquals(RecommendReceiver.class.getName(),
					app().getPackageManager().queryBroadcastReceivers(new Intent(action), 0).get(0).activityInfo.name);
			filter.addAction(action);
		}
		app().registerReceiver(new RecommendReceiver(), filter);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(0);
		Notification notification = shadowOf(notifications).getNotification(1988);
		assertEquals("New: Notes", notification.tickerText.toString());

		notification.contentIntent.send();
		idleFor(0);
		assertEquals("market://details?id=com.example.notes", shadowOf(app()).getNextStartedActivity().getDataString());
		notifications.cancelAll();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(0);
		assertNull("never shown again", shadowOf(notifications).getNotification(1988));
	}

	@Test
	public void exitDialogFinishesOnOkAndOffersTheOnlineAppNotInstalled() throws Exception {
		setConfigParam("onLine_rec", "{\"name\":\"Notes\",\"pName\":\"com.example.notes\",\"desc\":\"Try Notes\"}");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecommendUtils.getInstance(activity).showExitDialog(activity, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit_dialog_msg), shadowOf(dialog).getMessage().toString());
		assertEquals("Notes", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertTrue(activity.isFinishing());
	}
}
