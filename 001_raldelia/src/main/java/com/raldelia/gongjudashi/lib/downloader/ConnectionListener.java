/*
 * Callback contract for connection-type changes and package add or remove events, with integer
 * codes for the connection state and the package action passed to each.
 */
package com.raldelia.gongjudashi.lib.downloader;

public interface ConnectionListener {

    final static int CONN_NONE = -1;
    final static int CONN_UNKNOWN = 0;
    final static int CONN_WIFI = 1;
    final static int CONN_GPRS = 2;
    final static int CONN_3G = 3;

    final static int ACTION_PACKAGE_ADD = 1;
    final static int ACTION_PACKAGE_REMOVED = 2;

    void connectionStateChanged(int connectionState);

    void onPackageChanged(String packageName, int action);

}
