package com.raldelia.gongjudashi.util;

/**
 * Shared by the plugin loader and the tests (HostTests.pluginFolder).
 */
public class Constants {
	/** Folder under the app's data dir that holds the plugin APKs. */
	public static final String PLUGIN_FOLDER = "plugins";
	/** Asset folder of the plugins shipped with the app. */
	public static final String PLUGIN_ASSETS_PATH = "plugins";
}
