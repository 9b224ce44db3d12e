package com.raldelia.gongjudashi.lib.downloader.data;

/**
 * An AppItem being downloaded; fileType chooses the folder (see DownloadUtils).
 */
public class DownloadItem extends AppItem {

	public int fileType;

	/**
	 * Copies every AppItem field and leaves fileType as it was.
	 */
	public void fill(AppItem item) {
		sid = item.sid;
		apk = item.apk;
		name = item.name;
		hash = item.hash;
		vcode = item.vcode;
		state = item.state;
	}
}
