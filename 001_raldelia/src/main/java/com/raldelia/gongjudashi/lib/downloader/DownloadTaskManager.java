/*
 * Runs each download task on its own thread. The item's apk URL is streamed into a temp file,
 * resuming from that file's length with an HTTP Range request, and the file is then renamed to the
 * final path. State changes and progress are posted to the main thread for every registered
 * listener, with the counters copied when the event is posted. Tasks started while others run form
 * a batch: when the last running task ends, listeners get one downloadTaskDone with the batch's
 * totals, and the counters reset. The task map, running list and counters are guarded by the
 * manager's lock.
 */
package com.raldelia.gongjudashi.lib.downloader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.raldelia.gongjudashi.lib.downloader.data.DownloadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads each task's apk URL on a thread of its own into its ".temp" file, renamed to the final
 * path when complete. Listeners hear of it on the main thread.
 */
public class DownloadTaskManager {

	public static final int STATE_WAITING = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_DOWNLOADED = 4;
	public static final int STATE_FAILED = -1;

	private static DownloadTaskManager mInstance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write so the main thread can iterate while other threads add listeners.
	 */
	private final List<DownloadTaskListener> mListeners = new CopyOnWriteArrayList<DownloadTaskListener>();
	/** Tasks by sid and vcode. */
	private final Map<String, DownloadContent.DownloadTask> mTasks = new HashMap<String, DownloadContent.DownloadTask>();
	/**
	 * Tasks with a live thread, from start until transfer returns; compared by identity, since
	 * DownloadTask has no equals.
	 */
	private final List<DownloadContent.DownloadTask> mRunning = new ArrayList<DownloadContent.DownloadTask>();
	/**
	 * mTotalTask counts tasks started in the current batch and mEndedTask those that finished or
	 * failed; a paused task is taken back out of the total.
	 */
	private int mTotalTask;
	private int mEndedTask;
	private boolean mSuccessful = true;

	private DownloadTaskManager(Context context) {
		mContext = context;
	}

	/** One manager for each application. */
	public static synchronized DownloadTaskManager getInstance(Context context) {
		Context application = context.getApplicationContext();
		// A call with a different application context gets a fresh manager, which drops earlier
		// tasks and counters.
		if (mInstance == null || mInstance.mContext != application) {
			mInstance = new DownloadTaskManager(application);
		}
		return mInstance;
	}

	public void addListener(DownloadTaskListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized DownloadContent.DownloadTask getDownloadTask(Context context, String sid, String vcode) {
		return mTasks.get(sid + "_" + vcode);
	}

	/** Downloads from the start. */
	public void addDownloadTask(DownloadContent.DownloadTask task) {
		// Deleting the temp file makes transfer see length 0, so no Range header is sent.
		new File(DownloadUtils.getTempFileDownloadPath(task.mDownloadItem)).delete();
		start(task);
	}

	/** Goes on from the length of the ".temp" file. */
	public void goOnDownloadTask(DownloadContent.DownloadTask task) {
		start(task);
	}

	/** The transfer stops at its next read; the ".temp" file stays. */
	public void pauseDownloadTask(DownloadContent.DownloadTask task) {
		setState(task, STATE_PAUSED);
	}

	/** Asks the system to install the downloaded APK. */
	public void openDownloadFile(DownloadContent.DownloadTask task, boolean unused) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(DownloadUtils.getFileDownloadPath(task.mDownloadItem))),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public void updateInstallState(DownloadContent.DownloadTask task, int state) {
		setState(task, state);
	}

	private void setState(DownloadContent.DownloadTask task, int state) {
		// Written at once on the caller's thread; only the refreshUI calls wait for the main
		// thread.
		task.mDownloadItem.state = state;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadTaskListener listener : mListeners) {
					listener.refreshUI();
				}
			}
		});
	}

	private void start(final DownloadContent.DownloadTask task) {
		DownloadItem item = task.mDownloadItem;
		synchronized (this) {
			// The map entry is updated even when the task is already running, but no second thread
			// starts.
			mTasks.put(item.sid + "_" + item.vcode, task);
			if (mRunning.contains(task)) {
				return;
			}
			mRunning.add(task);
			mTotalTask++;
		}
		setState(task, STATE_WAITING);
		new Thread("download " + item.name) {
			@Override
			public void run() {
				transfer(task);
			}
		}.start();
	}

	private void transfer(final DownloadContent.DownloadTask task) {
		DownloadItem item = task.mDownloadItem;
		File temp = new File(DownloadUtils.getTempFileDownloadPath(item));
		File target = new File(DownloadUtils.getFileDownloadPath(item));
		notifyListeners(task, Event.START_CONNECTING, 0, 0, null);
		DownloadException failure = null;
		boolean paused = false;
		HttpURLConnection connection = null;
		try {
			temp.getParentFile().mkdirs();
			long done = temp.length();
			connection = (HttpURLConnection) new URL(item.apk).openConnection();
			if (done > 0) {
				connection.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new DownloadException("HTTP " + code + " for " + item.apk);
			}
			// A 200 means the server sent the whole file and ignored the range, so the count
			// restarts and the stream below overwrites rather than appends.
			if (code == HttpURLConnection.HTTP_OK) {
				done = 0;
			}
			// Full size is the bytes already on disk plus what this response carries; for example,
			// 4000 kept and 6000 sent gives 10000.
			long total = done + connection.getContentLengthLong();
			setState(task, STATE_DOWNLOADING);
			notifyListeners(task, Event.STARTED, 0, total, null);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp, done > 0);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// The pause check follows each read, so the chunk read after a pause is dropped
				// and the temp file holds only written bytes, which is where a resume continues.
				while (!paused && (n = in.read(buffer)) != -1) {
					paused = item.state == STATE_PAUSED;
					if (!paused) {
						out.write(buffer, 0, n);
						done += n;
						notifyListeners(task, Event.PROGRESS, done, total, null);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A paused transfer keeps its temp file; only a complete one is renamed.
			if (!paused && !temp.renameTo(target)) {
				throw new DownloadException("cannot move " + temp + " to " + target);
			}
		} catch (DownloadException e) {
			failure = e;
		} catch (IOException e) {
			failure = new DownloadException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// A pause ends without ENDED or END_CONNECTING and leaves the batch total as if the task
		// had never started.
		if (paused) {
			synchronized (this) {
				mRunning.remove(task);
				mTotalTask--;
			}
			return;
		}
		if (failure == null) {
			setState(task, STATE_DOWNLOADED);
			notifyListeners(task, Event.ENDED, 0, 0, null);
		} else {
			DownloadLog.error(DownloadTaskManager.class, "download failed", failure);
			setState(task, STATE_FAILED);
		}
		notifyListeners(task, Event.END_CONNECTING, 0, 0, failure);
		final int total;
		final int ended;
		final boolean successful;
		synchronized (this) {
			mRunning.remove(task);
			mEndedTask++;
			mSuccessful &= failure == null;
			// Only the last running task reports the batch. For example, with two tasks started,
			// the first to end gives ended 1 and returns, and the second posts downloadTaskDone(2,
			// 2, successful).
			if (!mRunning.isEmpty()) {
				return;
			}
			total = mTotalTask;
			ended = mEndedTask;
			successful = mSuccessful;
			mTotalTask = 0;
			mEndedTask = 0;
			mSuccessful = true;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadTaskListener listener : mListeners) {
					listener.downloadTaskDone(total, ended, successful);
				}
			}
		});
	}

	private enum Event {
		START_CONNECTING, STARTED, PROGRESS, ENDED, END_CONNECTING
	}

	private void notifyListeners(final DownloadContent.DownloadTask task, final Event event, final long doneSize,
			final long totalSize, final DownloadException exception) {
		// The counters are read now, on the calling thread, so listeners see the batch as it stood
		// at this event.
		final int total;
		final int ended;
		synchronized (this) {
			total = mTotalTask;
			ended = mEndedTask;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadTaskListener listener : mListeners) {
					switch (event) {
					case START_CONNECTING:
						listener.startConnecting(task, total, ended);
						break;
					case STARTED:
						listener.downloadStarted(task, total, ended, totalSize);
						break;
					case PROGRESS:
						listener.downloadProgress(task, total, ended, doneSize, totalSize);
						break;
					case ENDED:
						listener.downloadEnded(task, total, ended);
						break;
					// default carries END_CONNECTING, the only event that passes an exception.
					default:
						listener.endConnecting(task, total, ended, exception);
						break;
					}
				}
			}
		});
	}
}
