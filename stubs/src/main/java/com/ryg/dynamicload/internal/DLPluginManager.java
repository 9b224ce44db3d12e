/*
 * Stand-in for the plugin loader (com.ryg.dynamicload, not served). On this JVM host a plugin APK
 * carries .class files where a device's carries classes.dex: loadApk reads the APK's PackageInfo,
 * loads its classes with a URLClassLoader over the file (parent: the host's loader) and its
 * resources with an AssetManager on the file, and keeps them by package name. Plugin activities and
 * services run inside DLProxyActivity and DLProxyService, which the host's manifest declares.
 */
package com.ryg.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ryg.dynamicload.DLProxyActivity;
import com.ryg.dynamicload.DLProxyService;
import com.ryg.utils.DLUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLPluginManager {

	private static final String TAG = "DLPluginManager";
	public static final String EXTRA_PACKAGE = "dl.extra.package";
	public static final String EXTRA_CLASS = "dl.extra.class";

	private static DLPluginManager sInstance;

	private final Context mContext;
	private final Map<String, DLPluginPackage> mPackages = new ConcurrentHashMap<String, DLPluginPackage>();

	public static class DLPluginPackage {
		public final PackageInfo packageInfo;
		public final ClassLoader classLoader;
		public final AssetManager assetManager;
		public final Resources resources;

		DLPluginPackage(PackageInfo packageInfo, ClassLoader classLoader, AssetManager assetManager, Resources resources) {
			this.packageInfo = packageInfo;
			this.classLoader = classLoader;
			this.assetManager = assetManager;
			this.resources = resources;
		}
	}

	private DLPluginManager(Context context) {
		mContext = context;
	}

	/** One manager for each application. */
	public static synchronized DLPluginManager getInstance(Context context) {
		// Unlike the library, which keeps its first instance for good, this stub builds a new
		// instance whenever the application context differs, as it does between Robolectric tests.
		Context application = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != application) {
			sInstance = new DLPluginManager(application);
		}
		return sInstance;
	}

	public DLPluginPackage getPackage(String packageName) {
		return mPackages.get(packageName);
	}

	public DLPluginPackage loadApk(String apkPath) {
		PackageInfo packageInfo = DLUtils.getPackageInfo(mContext, apkPath);
		if (packageInfo == null) {
			Log.w(TAG, "not a plugin APK: " + apkPath);
			return null;
		}
		try {
			ClassLoader classLoader = new URLClassLoader(new URL[] { new File(apkPath).toURI().toURL() },
					mContext.getClassLoader());
			AssetManager assetManager = new AssetManager();
			assetManager.addAssetPath(apkPath);
			Resources host = mContext.getResources();
			Resources resources = new Resources(assetManager, host.getDisplayMetrics(), host.getConfiguration());
			DLPluginPackage pluginPackage = new DLPluginPackage(packageInfo, classLoader, assetManager, resources);
			mPackages.put(packageInfo.packageName, pluginPackage);
			return pluginPackage;
		} catch (Exception e) {
			Log.e(TAG, "cannot load " + apkPath, e);
			return null;
		}
	}

	/**
	 * Here a plugin that is not loaded or a class that is missing is only logged and nothing is
	 * returned; the library's startPluginActivity returns a result code for those cases.
	 */
	public void startPluginActivity(Context context, DLIntent dlIntent) {
		start(context, dlIntent, DLProxyActivity.class, true);
	}

	public void startPluginService(Context context, DLIntent dlIntent) {
		start(context, dlIntent, DLProxyService.class, false);
	}

	private void start(final Context context, DLIntent dlIntent, Class<?> proxy, final boolean activity) {
		String packageName = dlIntent.getPluginPackage();
		String className = dlIntent.getPluginClass();
		if (className.startsWith(".")) {
			className = packageName + className;
		}
		DLPluginPackage pluginPackage = mPackages.get(packageName);
		try {
			if (pluginPackage == null) {
				Log.w(TAG, "plugin " + packageName + " is not loaded; " + className + " not started");
				return;
			}
			pluginPackage.classLoader.loadClass(className);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "plugin " + packageName + " has no " + className + "; nothing started");
			return;
		}
		final Intent intent = new Intent(dlIntent);
		intent.setClass(context, proxy);
		intent.putExtra(EXTRA_PACKAGE, packageName);
		intent.putExtra(EXTRA_CLASS, className);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Runnable starter = new Runnable() {
			@Override
			public void run() {
				if (activity) {
					context.startActivity(intent);
				} else {
					context.startService(intent);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			starter.run();
		} else {
			new Handler(Looper.getMainLooper()).post(starter);
		}
	}
}
