/*
 * Adds getContext, which returns the activity itself.
 */
package com.raldelia.gongjudashi.host;

import android.app.Activity;

public class BaseActivity extends MenuBaseActivity {
	public Activity getContext(){
		return this;
	}
}
