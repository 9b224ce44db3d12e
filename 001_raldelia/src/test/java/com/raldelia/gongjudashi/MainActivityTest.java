/*
 * Robolectric tests that drive MainActivity through HostTests: each launches it, waits for the
 * plugin grid, then checks something. The cases cover plugin copying and listing, paging, plugin
 * launches through DLProxyActivity, the search bar, remote fragments, the sliding menu, and the
 * rate and recommendation dialogs. Shared preferences and the plugin folder are set up before
 * launch to steer each case.
 */
package com.raldelia.gongjudashi;

import static com.raldelia.gongjudashi.HostTests.addPlugin;
import static com.raldelia.gongjudashi.HostTests.app;
import static com.raldelia.gongjudashi.HostTests.idleFor;
import static com.raldelia.gongjudashi.HostTests.launch;
import static com.raldelia.gongjudashi.HostTests.pluginFolder;
import static com.raldelia.gongjudashi.HostTests.setConfigParam;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelia.gongjudashi.host.MainActivity;
import com.raldelia.gongjudashi.host.bean.AppItem;
import com.raldelia.lib.recommend.RecommendActivity;
import com.ryg.dynamicload.DLProxyActivity;
import com.ryg.dynamicload.internal.DLPluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The launcher's jobs, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String COMPASS = "com.raldelia.gongjudashi.plugin.compass";
	/**
	 * Any of these words may show in the search plugin's title.
	 */
	private static final List<String> HOT_WORDS = Arrays.asList("weather", "flashlight", "compass", "unit converter",
			"calculator");

	@Before
	public void reset() throws Exception {
		// Runs before each test so the cached settings and AsyncUtil pick up this test's
		// Application.
		HostTests.resetSingletons();
	}

	private static GridView page(MainActivity main, int index) {
		// Treats the ViewPager's index-th child view as page index and returns its grid.
		return (GridView) ((ViewPager) main.findViewById(R.id.apps_viewpager)).getChildAt(index).findViewById(R.id.apps_page);
	}

	@Test
	public void launchCopiesLoadsAndListsTheBundledPlugins() throws Exception {
		MainActivity main = launch(new Intent());
		assertEquals(View.GONE, main.findViewById(R.id.splash_layout).getVisibility());
		// After launch, the plugin folder holds exactly these two APKs.
		assertEquals(new HashSet<String>(Arrays.asList("Compass.apk", "GongJuDaShiHost.apk")),
				new HashSet<String>(Arrays.asList(pluginFolder().list())));
		assertNotNull(DLPluginManager.getInstance(main).getPackage(COMPASS));
		GridView grid = page(main, 0);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Compass", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
		// The listed app carries an icon loaded from the plugin.
		assertNotNull(((AppItem) grid.getAdapter().getItem(0)).icon);
		assertEquals("one page: no indicator", View.INVISIBLE,
				main.findViewById(R.id.apps_circle_indicator).getVisibility());
	}

	@Test
	public void withoutAPluginFolderTheSplashGoesAndTheGridIsEmpty() throws Exception {
		// A plain file where the folder should be keeps the folder from being made, yet launch
		// must still finish with an empty grid.
		pluginFolder().getParentFile().mkdirs();
		assertTrue(pluginFolder().createNewFile());
		MainActivity main = launch(new Intent());
		assertEquals(View.GONE, main.findViewById(R.id.splash_layout).getVisibility());
		assertEquals(0, ((ViewPager) main.findViewById(R.id.apps_viewpager)).getAdapter().getCount());
		// The home item opens the sliding menu, which shows as the rate row becoming visible.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(main.findViewById(R.id.tv_rate).isShown());
	}

	@Test
	public void tapRunsThePluginActivityWithItsOwnResources() throws Exception {
		MainActivity main = launch(new Intent());
		GridView grid = page(main, 0);
		// Tapping the first cell must start the proxy activity that hosts plugin activities.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(DLProxyActivity.class.getName(), started.getComponent().getClassName());
		DLProxyActivity proxy = Robolectric.buildActivity(DLProxyActivity.class, started).setup().get();
		// The id resolves in the compass package, so the view came from the plugin's own layout.
		int row = proxy.getResources().getIdentifier("id_predict_ll", "id", COMPASS);
		assertEquals("the heading row of the north-0 text", 3, ((LinearLayout) proxy.findViewById(row)).getChildCount());
		assertEquals("Compass", proxy.getString(proxy.getResources().getIdentifier("app_name", "string", COMPASS)));
	}

	@Test
	public void launchExtrasOpenThatPluginActivity() throws Exception {
		// Package and class extras name the plugin activity to open at launch.
		Intent intent = new Intent().putExtra("ext_launch_pname", COMPASS).putExtra("ext_launch_cname",
				COMPASS + ".CompassLaunch");
		MainActivity main = launch(intent);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(COMPASS + ".CompassLaunch", started.getStringExtra(DLPluginManager.EXTRA_CLASS));
		assertNull("the ActivityInit of a plugin without one starts nothing", shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void morePluginAppsThanAPageGoOnASecondPageThatOpensItsOwnApps() throws Exception {
		// Tools.apk brings the total to nine apps, one more than a page of eight holds.
		addPlugin("Tools.apk");
		MainActivity main = launch(new Intent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.apps_circle_indicator).getVisibility());
		assertEquals(8, page(main, 0).getAdapter().getCount());
		GridView second = page(main, 1);
		assertEquals(1, second.getAdapter().getCount());
		second.performItemClick(second.getChildAt(0), 0, 0);
		String opened = shadowOf(main).getNextStartedActivity().getStringExtra(DLPluginManager.EXTRA_CLASS);
		// The second page's cell opens its own app's class, not the first page's.
		assertEquals(((AppItem) second.getAdapter().getItem(0)).launcherCls, opened);
		assertNotEquals(((AppItem) page(main, 0).getAdapter().getItem(0)).launcherCls, opened);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < 9; i++) {
			// Maps i to page i/8 and slot i%8; i=8 gives page 1, slot 0.
			labels.add(((AppItem) page(main, i / 8).getAdapter().getItem(i % 8)).name);
		}
		assertTrue("an activity without a label takes its application's", labels.contains("Tools"));
	}

	@Test
	public void searchPluginTurnsTheTopBarIntoASearchBarWithRotatingHotWords() throws Exception {
		addPlugin("Search.apk");
		// a fresh last update keeps the hot-word fetch from going out
		app().getSharedPreferences("easyWidget_list", Context.MODE_PRIVATE).edit()
				.putLong("key_hot_word_last_update", System.currentTimeMillis()).commit();
		MainActivity main = launch(new Intent());
		assertEquals("the plugin's init activity starts on load", "com.raldelia.gongjudashi.plugin.search.ActivityInit",
				shadowOf(main).getNextStartedActivity().getStringExtra(DLPluginManager.EXTRA_CLASS));
		assertEquals(View.VISIBLE, main.findViewById(R.id.search_icon).getVisibility());
		TextView title = (TextView) main.findViewById(R.id.title_tv);
		assertTrue(title.getText().toString(), HOT_WORDS.contains(title.getText().toString()));
		// With the title cleared, a hot word there after 12 s of looper time must have been set
		// anew by the rotation.
		title.setText("");
		// Advances the main looper's clock by 12 s, running the posted rotation.
		idleFor(12000);
		assertTrue("another word after 12 s", HOT_WORDS.contains(title.getText().toString()));
		// The top bar now opens the search plugin's main activity through the proxy.
		main.findViewById(R.id.top_bar).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		DLProxyActivity proxy = Robolectric.buildActivity(DLProxyActivity.class, started).setup().get();
		assertEquals("com.raldelia.gongjudashi.plugin.search.SearchMain", proxy.getTitle().toString());
	}

	@Test
	public void fragmentsThatPluginsHandOverFillTheCenterPanelOnResume() throws Exception {
		// The controller is kept so the activity can be paused and resumed.
		ActivityController<MainActivity> controller = HostTests.launchController(new Intent());
		MainActivity main = controller.get();
		assertEquals(View.GONE, main.findViewById(R.id.center_panel).getVisibility());
		// Added to the live list that RemoteFragmentManager hands out.
		RemoteFragmentManager.getInstance().getFragments().add(new BaseRemoteFragment());
		// The panel fills only on resume, so a pause and resume is needed after the add.
		controller.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.center_panel).getVisibility());
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
	}

	@Test
	public void slidingMenuRatesShowsTheVersionAndOpensRecommendations() throws Exception {
		MainActivity main = launch(new Intent());
		View rate = main.findViewById(R.id.tv_rate);
		// The menu starts closed.
		assertFalse(rate.isShown());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(rate.isShown());

		rate.performClick();
		assertEquals("market://details?id=com.raldelia.gongjudashi",
				shadowOf(main).getNextStartedActivity().getDataString());
		// With activity checks on, an intent that no installed activity handles fails, so the
		// market link has no target and the click shows the no-Play toast.
		shadowOf(main.getApplication()).checkActivities(true);
		rate.performClick();
		assertEquals(main.getString(R.string.no_google_play), ShadowToast.getTextOfLatestToast());
		shadowOf(main.getApplication()).checkActivities(false);

		main.findViewById(R.id.tv_about).performClick();
		// The about message is formatted with version 1.0.
		assertEquals(main.getString(R.string.dialog_about_msg, "1.0"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		main.findViewById(R.id.tv_recommend).performClick();
		Intent recommend = shadowOf(main).getNextStartedActivity();
		assertEquals(RecommendActivity.class.getName(), recommend.getComponent().getClassName());
	}

	private static void click(AlertDialog dialog, int which) {
		// idleFor(0) runs what the click posted to the main looper.
		dialog.getButton(which).performClick();
		idleFor(0);
	}

	private static AlertDialog dialogShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void rateDialogComesThreeHoursAfterTheFirstLaunchAndTheShortcutOnlyOnIt() throws Exception {
		launch(new Intent());
		assertNull(dialogShown());
		List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
		// The first launch sends a single shortcut-install broadcast and shows no rate dialog.
		assertEquals(1, broadcasts.size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcasts.get(0).getAction());

		// Three hours and one minute back, so the delay has just passed; the time is stored as a
		// string in the pref file.
		long threeHoursAgo = System.currentTimeMillis() - 3 * 60 * 60 * 1000L - 60000;
		app().getSharedPreferences("pref", 0).edit().putString("first_launch_time", String.valueOf(threeHoursAgo)).commit();
		launch(new Intent());
		// Still one broadcast: later launches add no shortcut.
		assertEquals(1, shadowOf(app()).getBroadcastIntents().size());
		click(dialogShown(), DialogInterface.BUTTON_NEGATIVE);
		// Forgets the shown dialog so the next check sees only new ones.
		ShadowAlertDialog.reset();
		launch(new Intent());
		assertNull("Cancel puts it off", dialogShown());

		// Ages the first launch again, which brings the dialog back after Cancel.
		app().getSharedPreferences("pref", 0).edit().putString("first_launch_time", String.valueOf(threeHoursAgo)).commit();
		MainActivity main = launch(new Intent());
		AlertDialog rate = dialogShown();
		assertEquals(main.getString(R.string.rate_dialog_msg), shadowOf(rate).getMessage().toString());
		// Rating opens the market page.
		click(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.raldelia.gongjudashi",
				shadowOf(main).getNextStartedActivity().getDataString());
		ShadowAlertDialog.reset();
		launch(new Intent());
		assertNull("never again once rated", dialogShown());
	}

	@Test
	public void onlineRecommendationShowsForAnAppNotInstalledUntilNeverShow() throws Exception {
		// A recommendation config in JSON, for a package not installed in the test environment.
		setConfigParam("onLine_rec", "{\"name\":\"Notes\",\"pName\":\"com.example.notes\",\"desc\":\"Try Notes\"}");
		launch(new Intent());
		AlertDialog dialog = dialogShown();
		assertEquals("Try Notes", shadowOf(dialog).getMessage().toString());
		// The neutral button is the never-show choice, so a later launch shows no dialog.
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		ShadowAlertDialog.reset();
		launch(new Intent());
		assertNull(dialogShown());
	}
}
