/*
 * Holds DownloadTask, the unit DownloadTaskManager runs: an item plus a download type.
 */
package com.raldelia.gongjudashi.lib.downloader;

import com.raldelia.gongjudashi.lib.downloader.data.DownloadItem;

public class DownloadContent {

	public static class DownloadTask {
		public DownloadItem mDownloadItem;
		public int downloadType;
	}
}
