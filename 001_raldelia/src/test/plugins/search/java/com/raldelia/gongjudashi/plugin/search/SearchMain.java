package com.raldelia.gongjudashi.plugin.search;

import android.os.Bundle;

import com.ryg.dynamicload.DLBasePluginActivity;

/** Test plugin activity: names itself in the title of the activity that runs it. */
public class SearchMain extends DLBasePluginActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Run through the loader, `that` is the proxy, so the title goes on the activity that is
		// shown.
		that.setTitle(getClass().getName());
	}
}
