/*
 * Application subclass that records itself as the process-wide instance and the screen width on
 * create. It hands file caching, low-memory listeners and low-memory events to the library's
 * AsyncUtil singleton, while keeping an ImageCache of its own made on first request.
 */
package com.raldelia.gongjudashi;

import android.app.Application;

import com.raldelia.gongjudashi.asyncimage.ImageCache;
import com.raldelia.lib.asyncimage.AsyncUtil;
import com.raldelia.lib.asyncimage.FileCache;

/**
 * The application. Its image cache, file cache and low-memory listeners are those of the
 * library's AsyncUtil.
 */
public class App extends Application {

	/**
	 * Starts as AsyncUtil's value when the class loads and is replaced in onCreate by the display
	 * width in pixels.
	 */
	public static int mScreenWidth = AsyncUtil.mScreenWidth;
	public static String IMAGE_PATH = AsyncUtil.IMAGE_PATH;

	private static App mInstance;
	private ImageCache mImageCache;

	public interface OnLowMemoryListener extends AsyncUtil.OnLowMemoryListener {
	}

	public static App getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
	}

	public void registerOnLowMemoryListener(OnLowMemoryListener l) {
		AsyncUtil.getInstance(this).registerOnLowMemoryListener(l);
	}

	public ImageCache getImageCache() {
		if (mImageCache == null) {
			mImageCache = new ImageCache(this);
		}
		return mImageCache;
	}

	public FileCache getFileCache() {
		return AsyncUtil.getInstance(this).getFileCache();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		AsyncUtil.getInstance(this).onLowMemory();
	}
}
