/*
 * Stand-in for the plugin loader's base service (com.ryg.dynamicload, not served). Started through
 * DLPluginManager.startPluginService it runs inside DLProxyService, and `that` is the proxy.
 */
package com.ryg.dynamicload;

import android.app.Service;

public abstract class DLBasePluginService extends Service {

	protected Service that = this;

	void attach(Service proxyService) {
		that = proxyService;
	}
}
