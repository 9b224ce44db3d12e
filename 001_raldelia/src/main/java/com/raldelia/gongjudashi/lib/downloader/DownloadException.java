/*
 * Checked download failure, built from a message or by wrapping another throwable.
 */
package com.raldelia.gongjudashi.lib.downloader;

public class DownloadException extends Exception {

	public DownloadException(String message) {
		super(message);
	}

	public DownloadException(Throwable cause) {
		super(cause);
	}
}
