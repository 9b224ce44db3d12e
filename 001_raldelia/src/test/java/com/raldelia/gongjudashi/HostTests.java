package com.raldelia.gongjudashi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.raldelia.gongjudashi.host.MainActivity;
import com.raldelia.gongjudashi.util.Constants;
import com.raldelia.gongjudashi.util.FileUtil;
import com.raldelia.gongjudashi.util.SSettings;
import com.raldelia.lib.asyncimage.AsyncUtil;
import com.raldelia.lib.recommend.RecommendUtils;
import com.umeng.analytics.MobclickAgent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.res.android.ApkAssetsCache;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/** Helpers for the host's Robolectric tests. */
public class HostTests {

	/** Plugin APKs that the build makes for tests. */
	public static final File TEST_PLUGINS = new File("target/test-plugins");

	/**
	 * The app's singletons keep the first Context they are given, and each test has an
	 * Application of its own.
	 */
	public static void resetSingletons() throws Exception {
		// Each pair is a class and the static field holding its instance. Nulling it makes the
		// next use build one for this test's Application.
		for (Object[] field : new Object[][] { { SSettings.class, "mSettings" },
				{ RecommendUtils.class, "mRecommendSettings" }, { AsyncUtil.class, "mApp" } }) {
			Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Measured in wall time, because background threads run in real time while the main looper
		// is pumped.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// The sleep gives background threads time to post; idle then runs what they posted to
			// the main looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static void idleFor(long millis) {
		// Advances Robolectric's clock, so delayed posts due within millis run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static File pluginFolder() {
		return new File(app().getApplicationInfo().dataDir, Constants.PLUGIN_FOLDER);
	}

	/** Puts a test plugin APK into the plugin folder, as an update would. */
	public static void addPlugin(String apk) throws Exception {
		pluginFolder().mkdirs();
		// Keeps the file name it has in target/test-plugins.
		FileUtil.copyFile(new FileInputStream(new File(TEST_PLUGINS, apk)), new File(pluginFolder(), apk));
	}

	/**
	 * Robolectric keeps the assets of each APK path for the whole JVM and never sees the file
	 * change; a process on a device reads a replaced file anew.
	 */
	public static void forgetApkAssets() throws Exception {
		// A private static field of Robolectric's.
		Field cache = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Stands for a parameter that the online-parameter service delivered. */
	public static void setConfigParam(String key, String value) {
		// commit writes at once, so the value is stored before the activity reads it.
		app().getSharedPreferences(MobclickAgent.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** Starts MainActivity as the launcher does and waits until the grid is built and the splash gone. */
	public static MainActivity launch(Intent intent) throws Exception {
		return launchController(intent).get();
	}

	public static ActivityController<MainActivity> launchController(Intent intent) throws Exception {
		// setup takes the activity through create, start, postCreate and resume, and makes it
		// visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		final MainActivity main = controller.get();
		waitFor("the grid", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The pager has an adapter only once the grid is built.
				return ((ViewPager) main.findViewById(R.id.apps_viewpager)).getAdapter() != null;
			}
		});
		// One more second of looper time, for the splash to go.
		idleFor(1000);
		return controller;
	}
}
