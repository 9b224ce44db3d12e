/*
 * Stand-in for the plugin loader's proxy service (com.ryg.dynamicload, not served): declared in the
 * host's manifest, it creates the plugin service named in its first start intent and passes
 * onCreate, onStartCommand and onDestroy on. The plugin's that.stopSelf() stops this service.
 */
package com.ryg.dynamicload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ryg.dynamicload.internal.DLPluginManager;

public class DLProxyService extends Service {

	private static final String TAG = "DLProxyService";

	private DLBasePluginService mPlugin;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mPlugin == null && intent != null) {
			String packageName = intent.getStringExtra(DLPluginManager.EXTRA_PACKAGE);
			String className = intent.getStringExtra(DLPluginManager.EXTRA_CLASS);
			try {
				mPlugin = (DLBasePluginService) DLPluginManager.getInstance(this).getPackage(packageName)
						.classLoader.loadClass(className).newInstance();
			} catch (Exception e) {
				Log.e(TAG, "cannot create " + className + " of " + packageName, e);
				stopSelf();
				return START_NOT_STICKY;
			}
			mPlugin.attach(this);
			mPlugin.onCreate();
		}
		return mPlugin == null ? START_NOT_STICKY : mPlugin.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (mPlugin != null) {
			mPlugin.onDestroy();
		}
		super.onDestroy();
	}
}
