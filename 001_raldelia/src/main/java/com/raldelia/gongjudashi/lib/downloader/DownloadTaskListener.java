package com.raldelia.gongjudashi.lib.downloader;

/**
 * Progress callbacks for a task; the count of tasks started and the count of tasks ended travel
 * with every event.
 */
public interface DownloadTaskListener {

    public void downloadStarted(DownloadContent.DownloadTask task, int totalTask, int progressTask, long totalSize);

    public void downloadProgress(DownloadContent.DownloadTask task, int totalTask, int progressTask, long doneSize, long totalSize);

    public void downloadEnded(DownloadContent.DownloadTask task, int totalTask, int progressTask);

    public void startConnecting(DownloadContent.DownloadTask task, int totalTask, int progressTask);

    public void endConnecting(DownloadContent.DownloadTask task, int totalTask, int progressTask, DownloadException exception);

    public void refreshUI();

    public void downloadTaskDone(int totalTask, int progressTask, boolean success);


}
