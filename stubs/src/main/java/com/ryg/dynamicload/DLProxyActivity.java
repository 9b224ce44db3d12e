/*
 * Stand-in for the plugin loader's proxy activity (com.ryg.dynamicload, not served): declared in the
 * host's manifest, it creates the plugin activity named in its intent, serves the plugin's
 * resources, assets, class loader and a framework theme over them, and passes its lifecycle on.
 */
package com.ryg.dynamicload;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.ryg.dynamicload.internal.DLPluginManager;

public class DLProxyActivity extends Activity {

	private static final String TAG = "DLProxyActivity";

	private DLPluginManager.DLPluginPackage mPluginPackage;
	private Resources.Theme mTheme;
	private DLBasePluginActivity mPlugin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String packageName = getIntent().getStringExtra(DLPluginManager.EXTRA_PACKAGE);
		String className = getIntent().getStringExtra(DLPluginManager.EXTRA_CLASS);
		DLPluginManager.DLPluginPackage pluginPackage = DLPluginManager.getInstance(this).getPackage(packageName);
		try {
			mPlugin = (DLBasePluginActivity) pluginPackage.classLoader.loadClass(className).newInstance();
		} catch (Exception e) {
			Log.e(TAG, "cannot create " + className + " of " + packageName, e);
			finish();
			return;
		}
		mPluginPackage = pluginPackage;
		mTheme = pluginPackage.resources.newTheme();
		mTheme.applyStyle(android.R.style.Theme_DeviceDefault_Light_NoActionBar, true);
		mPlugin.attach(this);
		mPlugin.onCreate(savedInstanceState);
	}

	@Override
	public Resources getResources() {
		return mPluginPackage == null ? super.getResources() : mPluginPackage.resources;
	}

	@Override
	public AssetManager getAssets() {
		return mPluginPackage == null ? super.getAssets() : mPluginPackage.assetManager;
	}

	@Override
	public ClassLoader getClassLoader() {
		return mPluginPackage == null ? super.getClassLoader() : mPluginPackage.classLoader;
	}

	@Override
	public Resources.Theme getTheme() {
		return mTheme == null ? super.getTheme() : mTheme;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mPlugin != null) {
			mPlugin.onStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPlugin != null) {
			mPlugin.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (mPlugin != null) {
			mPlugin.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (mPlugin != null) {
			mPlugin.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mPlugin != null) {
			mPlugin.onDestroy();
		}
		super.onDestroy();
	}
}
