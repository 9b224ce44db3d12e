/*
 * Holds one shared instance that owns the image file cache, the lazily built memory cache and
 * request manager, a three-thread executor and a list of low-memory listeners. Construction
 * creates the FileCache first and then calls FileCache.checkSdImageSize with the same context.
 * ImageCache registers itself as a listener, so onLowMemory empties its soft cache. The static
 * screen size and storage paths are shared with ImageCache and are read on every decode.
 */
package com.raldelia.lib.asyncimage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 提供统一处理网络图片加载的类
 */
public class AsyncUtil {

	public static final int IMAGE_PADDING = 0;
	public static int mScreenHeight = 480;
	/**
	 * ImageCache.computeSampleSize divides a decoded image's width by this value, so changing it
	 * changes the downsampling of later decodes.
	 */
	public static int mScreenWidth = 800;

	/**
	 * Evaluated once when the class loads, from the external storage directory at that moment.
	 */
	public static String DATA_DIR = Environment.getExternalStorageDirectory()
			.getAbsoluteFile() + File.separator + "X Helper";
	public static String IMAGE_PATH = DATA_DIR + File.separator + "image/";
	Context mContext;

	/**
	 * The context is used only when no instance exists yet, and later calls return the existing
	 * instance whatever context they pass.
	 */
	public static AsyncUtil getInstance(Context context) {
		if (mApp == null) {
			mApp = new AsyncUtil(context);
		}
		return mApp;
	}

	public interface OnLowMemoryListener {

		public void onLowMemoryReceived();

	}

	public AsyncUtil(Context context) {
		// Every construction replaces the shared instance, so getInstance returns the most
		// recently built AsyncUtil.
		mApp = this;
		mContext = context;
		fileCache = new FileCache(mContext);
		FileCache.checkSdImageSize(mContext);
		mLowMemoryListeners = new ArrayList<WeakReference<OnLowMemoryListener>>();
	}

	private ArrayList<WeakReference<OnLowMemoryListener>> mLowMemoryListeners;

	/**
	 * Listeners are held weakly, so registering does not keep them alive. Duplicates are not
	 * checked, and a listener added twice is notified twice.
	 */
	public void registerOnLowMemoryListener(OnLowMemoryListener l) {
		if (l != null) {
			mLowMemoryListeners.add(new WeakReference<OnLowMemoryListener>(l));
		}
	}

	public void unregisterOnLowMemoryListener(OnLowMemoryListener l) {
		if (l != null) {
			// The index advances only when nothing was removed, because remove shifts later
			// entries down. Entries whose referent was collected are dropped here too.
			for (int i = 0; i < mLowMemoryListeners.size();) {
				OnLowMemoryListener listener = mLowMemoryListeners.get(i)
						.get();
				if (listener == null || listener == l) {
					mLowMemoryListeners.remove(i);
					continue;
				}
				i++;
			}
		}
	}

	public void onLowMemory() {
		// Listeners are notified in registration order, and cleared references are pruned along
		// the way.
		for (int i = 0; i < mLowMemoryListeners.size();) {
			OnLowMemoryListener listener = mLowMemoryListeners.get(i).get();
			if (listener == null) {
				mLowMemoryListeners.remove(i);
				continue;
			}
			listener.onLowMemoryReceived();
			i++;
		}
	}

	/**
	 * The context argument matters only on the first call, which builds the cache.
	 */
	public ImageCache getImageCache(Context mContext) {
		if (mImageCache == null) {
			mImageCache = new ImageCache(mContext);
		}
		return mImageCache;
	}

	public ImageRequestManager getImageRequestManager(Context mContext) {
		if (mImageRequestManager == null) {
			mImageRequestManager = new ImageRequestManager(mContext);
		}
		return mImageRequestManager;
	}

	public FileCache getFileCache() {
		return fileCache;
	}

	private ImageCache mImageCache;
	private ImageRequestManager mImageRequestManager;
	private FileCache fileCache;
	private static AsyncUtil mApp;

	public ExecutorService getExecutor() {
		// The pool is built on first use with three threads, each named through sThreadFactory.
		if (mExecutorService == null) {
			mExecutorService = Executors.newFixedThreadPool(CORE_POOL_SIZE,
					sThreadFactory);
		}
		return mExecutorService;
	}

	private ExecutorService mExecutorService;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		// The atomic counter gives each thread a distinct number, starting at 1, even when threads
		// are created concurrently.
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "GreenDroid thread #"
					+ mCount.getAndIncrement());
		}
	};

	private static final int CORE_POOL_SIZE = 3;

}
