/*
 * Plain mutable holder of update fields: version codes, force flag, name, path and md5, with no
 * behavior.
 */
package com.raldelia.gongjudashi.host.bean;

public class UpdateInfoInHost {

	public UpdateInfoInHost(){}

	public int sid;
	public int vCode;
	public int hostMinVCode;
	public int pknMinVCode;
	public boolean forceUpdate;
	public String name;
	public String path;
	public String md5;
}
