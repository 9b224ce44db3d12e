/*
 * Mutable data holder for one app entry; AppsAdapter reads its name and icon fields.
 */
package com.raldelia.gongjudashi.host.bean;

import android.graphics.drawable.Drawable;

public class AppItem {
	
	public AppItem(){
		
	}
	
    public String name;
    public Drawable icon;
    public String pName;
    public String launcherCls;
}
