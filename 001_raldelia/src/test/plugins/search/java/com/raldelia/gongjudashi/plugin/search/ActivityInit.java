package com.raldelia.gongjudashi.plugin.search;

import com.ryg.dynamicload.DLBasePluginActivity;

/** Test plugin activity that the host starts when it loads the plugin. */
public class ActivityInit extends DLBasePluginActivity {
}
