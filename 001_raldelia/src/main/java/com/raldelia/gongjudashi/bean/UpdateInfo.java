/*
 * Plain holder for one update entry's fields, with no behaviour.
 */
package com.raldelia.gongjudashi.bean;

public class UpdateInfo {
	public int sid;
	public String name;
	public int vCode;
	public String path;
	public boolean forceUpdate;
	public String md5;
}
