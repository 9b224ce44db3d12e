/*
 * Stand-in for the plugin loader's intent (com.ryg.dynamicload, not served): names a plugin package
 * and a class in it; extras put on it travel to the plugin.
 */
package com.ryg.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {

	private final String mPluginPackage;
	private final String mPluginClass;

	public DLIntent(String pluginPackage, String pluginClass) {
		mPluginPackage = pluginPackage;
		mPluginClass = pluginClass;
	}

	public String getPluginPackage() {
		return mPluginPackage;
	}

	public String getPluginClass() {
		return mPluginClass;
	}
}
