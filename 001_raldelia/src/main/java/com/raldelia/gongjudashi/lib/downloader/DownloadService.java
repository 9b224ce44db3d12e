/*
 * Started service that turns intents into download actions. onStartCommand reads an AppItem and a
 * command code, then routes a user click or a background request to the shared DownloadTaskManager
 * singleton. Existing tasks are looked up by the item's sid and vcode. When no task exists, a new
 * one is built from the AppItem, and each path either resumes the task or adds it afresh.
 */
package com.raldelia.gongjudashi.lib.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.raldelia.gongjudashi.lib.downloader.data.AppItem;
import com.raldelia.gongjudashi.lib.downloader.data.DownloadItem;

public class DownloadService extends Service {

    public static final int COMMAND_USER_CLICK = 1;
    public static final int COMMAND_BG_DOWNLOAD = 2;
    public static final String EXT_APPITEM = "EXT_APPITEM";
    public static final String EXT_COMMAND = "EXT_COMMAND";


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With a null intent nothing is dispatched, and the superclass return value is used either
        // way.
        if (intent != null) {
            AppItem appItem = intent.getParcelableExtra(EXT_APPITEM);
            // A missing command defaults to 0, which matches neither constant, so the intent is
            // ignored.
            int command = intent.getIntExtra(EXT_COMMAND, 0);
            if (COMMAND_USER_CLICK == command) {
                userClicked(appItem);
            } else if (COMMAND_BG_DOWNLOAD == command) {
                bgDownload(appItem);
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Acts on a click according to the current state of the task
    private void userClicked(AppItem appItem) {
        // A task is identified by its sid and vcode turned into strings, so a different version
        // code means a separate task.
        DownloadContent.DownloadTask task = DownloadTaskManager.getInstance(this).getDownloadTask(this, "" + appItem.sid, "" + appItem.vcode);
        if (task != null) {
            // Waiting and downloading pause, paused and 11 resume, failed and 3 start over,
            // downloaded and 6 open the file; other states do nothing.
            switch (task.mDownloadItem.state) {
                case DownloadTaskManager.STATE_FAILED:
                    startOrResumeDownload(task, appItem, false);
                    break;
                case DownloadTaskManager.STATE_WAITING:
                    DownloadTaskManager.getInstance(this).pauseDownloadTask(task);
                    break;
                case DownloadTaskManager.STATE_DOWNLOADING:
                    DownloadTaskManager.getInstance(this).pauseDownloadTask(task);
                    break;
                case DownloadTaskManager.STATE_PAUSED:
                    startOrResumeDownload(task, appItem, true);
                    break;
                case 3:
                    startOrResumeDownload(task, appItem, false);
                    break;
                case DownloadTaskManager.STATE_DOWNLOADED:
                    DownloadTaskManager.getInstance(this).openDownloadFile(task, false);
                    break;
                case 6:
                    DownloadTaskManager.getInstance(this).openDownloadFile(task, false);
                    break;
                case 11:
                    startOrResumeDownload(task, appItem, true);
                    break;
                default:

                    break;
            }
        } else if (appItem.state != 12) {
            startOrResumeDownload(null, appItem, false);
        }
    }

    /**
     * Background requests never resume: an existing task is added again as a new start, and
     * otherwise a task is built from the item.
     */
    private void bgDownload(AppItem appItem) {
        DownloadContent.DownloadTask task = DownloadTaskManager.getInstance(this).getDownloadTask(this, "" + appItem.sid, "" + appItem.vcode);
        if (task != null) {
            startOrResumeDownload(task, appItem, false);
        } else {
            startOrResumeDownload(null, appItem, false);
        }
    }


    private void startOrResumeDownload(DownloadContent.DownloadTask task, AppItem appItem, boolean isResume) {
        doStartOrResumeDownload(task, appItem, isResume);
    }


    /**
     * When there is no task, a DownloadItem is filled from the AppItem and its fileType becomes
     * the task's downloadType. isResume then chooses between goOnDownloadTask and addDownloadTask
     * on the manager.
     */
    private void doStartOrResumeDownload(DownloadContent.DownloadTask task, AppItem appItem, boolean isResume) {
        if (task == null) {
            task = new DownloadContent.DownloadTask();
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.fill(appItem);
            task.mDownloadItem = downloadItem;
            task.downloadType = downloadItem.fileType;
        }
        if (isResume) {
            DownloadTaskManager.getInstance(this).goOnDownloadTask(task);
        } else {
            DownloadTaskManager.getInstance(this).addDownloadTask(task);
        }

    }

    /**
     * Binder that hands callers a direct reference to this service instance.
     */
    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
