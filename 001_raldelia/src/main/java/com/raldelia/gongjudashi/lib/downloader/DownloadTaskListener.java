package com.raldelia.gongjudashi.lib.downloader;

/**
 * Progress callbacks for a task; logo and logoForUpates travel with every event so a receiver can
 * target its display.
 */
public interface DownloadTaskListener {

    public void downloadStarted(DownloadContent.DownloadTask task, int logo, int logoForUpates, long totalSize);

    public void downloadProgress(DownloadContent.DownloadTask task, int logo, int logoForUpates, long doneSize, long totalSize);

    public void downloadEnded(DownloadContent.DownloadTask task, int logo, int logoForUpates);

    public void startConnecting(DownloadContent.DownloadTask task, int logo, int logoForUpates);

    public void endConnecting(DownloadContent.DownloadTask task, int logo, int logoForUpates, DownloadException exception);

    public void refreshUI();

    public void downloadTaskDone(int logo, int logoForUpates, boolean success);


}
