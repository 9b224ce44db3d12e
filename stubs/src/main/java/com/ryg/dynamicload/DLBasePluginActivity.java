/*
 * Stand-in for the plugin loader's base activity (com.ryg.dynamicload, not served). Started through
 * DLPluginManager it runs inside DLProxyActivity: `that` is the proxy, and what the plugin calls on
 * itself goes to the proxy. Started directly as an installed activity it is an ordinary Activity
 * with that == this.
 */
package com.ryg.dynamicload;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

public class DLBasePluginActivity extends Activity {

	protected Activity that = this;

	void attach(Activity proxyActivity) {
		that = proxyActivity;
	}

	private boolean isProxied() {
		return that != null && that != this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!isProxied()) {
			super.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onStart() {
		if (!isProxied()) {
			super.onStart();
		}
	}

	@Override
	protected void onResume() {
		if (!isProxied()) {
			super.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (!isProxied()) {
			super.onPause();
		}
	}

	@Override
	protected void onStop() {
		if (!isProxied()) {
			super.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		if (!isProxied()) {
			super.onDestroy();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		if (isProxied()) {
			that.setContentView(layoutResID);
		} else {
			super.setContentView(layoutResID);
		}
	}

	@Override
	public <T extends View> T findViewById(int id) {
		return isProxied() ? that.<T>findViewById(id) : super.<T>findViewById(id);
	}

	@Override
	public Resources getResources() {
		return isProxied() ? that.getResources() : super.getResources();
	}

	@Override
	public Object getSystemService(String name) {
		return isProxied() ? that.getSystemService(name) : super.getSystemService(name);
	}
}
