package com.raldelia.lib.asyncimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 本地图片与内存图片缓存类
 */
public class ImageCache implements AsyncUtil.OnLowMemoryListener {

	private static final int SOFT_CACHE_CAPACITY = 30;

	/**
	 * 软缓存机制
	 */
	public final static HashMap<String, SoftReference<Bitmap>> mSoftCache = new LinkedHashMap<String, SoftReference<Bitmap>>(
			SOFT_CACHE_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = -57738079457331894L;

		@Override
		// 默认为LRU算法的最少使用算法
		protected boolean removeEldestEntry(
				Map.Entry<String, SoftReference<Bitmap>> eldest) {
			boolean needRemove = false;
			// Eviction begins only once the tracked byte total reaches 4 MiB (4194304 bytes);
			// below that the map grows without limit.
			if (IMAGE_SIZE >= 1024 * 1024 * 4) {
				// The tracked size falls by the bytes put added for this entry, also when its
				// bitmap was already collected.
				IMAGE_SIZE = IMAGE_SIZE - mSizes.remove(eldest.getKey());
				SoftReference<Bitmap> bit_ref = eldest.getValue();
				if (bit_ref != null) {
					Bitmap bit = bit_ref.get();
					if (bit != null && !bit.isRecycled()) {
						// The evicted bitmap is handed to the recycle thread, which recycles it
						// only while hasRecyleBit is true.
						recyleThread.recyleBit = bit;
						recyleThread.hasRecyleBit = true;
						mSoftCache.remove(eldest.getKey());
					}
				}
				// Eviction is requested once the threshold is reached even if the reference was
				// cleared, so the eldest entry is dropped either way.
				needRemove = true;
			}
			return needRemove;
		}
	};

	private static RecyleThread recyleThread;

	private Context mContext;
	private static int IMAGE_SIZE = 0;
	/** The bytes that put counted for each key of mSoftCache. */
	private static final HashMap<String, Integer> mSizes = new HashMap<String, Integer>();

	/**
	 * Registers for low-memory callbacks, which flush the soft cache, and starts the shared
	 * recycle thread once; starting an already started thread throws IllegalThreadStateException,
	 * which is ignored.
	 */
	public ImageCache(Context mContext) {
		this.mContext = mContext;
		AsyncUtil.getInstance(mContext).registerOnLowMemoryListener(this);
		if (recyleThread == null) {
			recyleThread = new RecyleThread();
		}
		if (!recyleThread.isAlive()) {
			try {
				recyleThread.start();
			} catch (IllegalThreadStateException e) {
			}
		}

	}

	private class RecyleThread extends Thread {

		public Bitmap recyleBit;
		public boolean hasRecyleBit;

		@Override
		public void run() {
			super.run();
			// The loop runs only while hasRecyleBit is true when checked, and the thread can be
			// started only once.
			while (hasRecyleBit) {
				if (recyleBit != null && !recyleBit.isRecycled()) {
					recyleBit.recycle();
					recyleBit = null;
					hasRecyleBit = false;
				}
			}
		}
	}

	/**
	 * Get an image from the cache. It will first look at the file cache,
	 * then the soft cache.
	 * 
	 * @param url
	 *            cache key
	 * @return image
	 */
	public Bitmap get(String url) {
		// A sample size of -1 means the plain screen-width scaling; the file on disk is checked
		// before the in-memory cache.
		Bitmap cachedBitmap = lookupFile(url, -1);
		if (cachedBitmap == null) {
			SoftReference<Bitmap> softReference = mSoftCache.get(url);
			if (softReference == null) {
				cachedBitmap = null;
			} else {
				cachedBitmap = softReference.get();
				if (cachedBitmap == null) {
					// Entries whose bitmap has been collected are removed so the map does not keep
					// empty references.
					mSoftCache.remove(url);
					IMAGE_SIZE = IMAGE_SIZE - mSizes.remove(url);
				}
			}
		}
		return cachedBitmap;
	}

	public Bitmap get(String url, int sampleSize) {
		Bitmap cachedBitmap = lookupFile(url, sampleSize);
		if (cachedBitmap == null) {
			SoftReference<Bitmap> softReference = mSoftCache.get(url);
			if (softReference == null) {
				cachedBitmap = null;
			} else {
				cachedBitmap = softReference.get();
				if (cachedBitmap == null) {
					mSoftCache.remove(url);
					IMAGE_SIZE = IMAGE_SIZE - mSizes.remove(url);
				}
			}
		}
		return cachedBitmap;
	}

	public InputStream getGif(String key) {
		return lookupFileStream(key);
	}

	/**
	 * Put an image into the cache.
	 * 
	 * @param url
	 * @param bitmap
	 */
	public void put(String url, Bitmap bitmap) {
		mSoftCache.put(url, new SoftReference<Bitmap>(bitmap));
		// Adds this bitmap's byte count to the total used to decide eviction, in place of the
		// bytes of an entry it replaces.
		int bytes = bitmap.getRowBytes() * bitmap.getHeight();
		Integer old = mSizes.put(url, bytes);
		IMAGE_SIZE = IMAGE_SIZE + bytes - (old == null ? 0 : old);
	}

	/**
	 * Clears all bitmaps held in the soft cache. They are not recycled, since views may still
	 * show them; the collector frees them once no view does.
	 */
	public static void flush() {
		// 清除
		mSoftCache.clear();
		mSizes.clear();
		IMAGE_SIZE = 0;
	}

	public void onLowMemoryReceived() {
		flush();
	}

	private Bitmap lookupFile(String key, int sampleSize) {
		String file_path = AsyncUtil.getInstance(mContext).getFileCache()
				.getFile(key).getAbsolutePath();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file_path);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A bounds decode fills outWidth, which computeSampleSize works from.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file_path, opts);
			opts.inJustDecodeBounds = false;
			if (sampleSize == -1)
				opts.inSampleSize = computeSampleSize(opts,
						AsyncUtil.mScreenWidth);
			else
				opts.inSampleSize = computeSampleSize(opts,
						AsyncUtil.mScreenWidth) + 2 * sampleSize;

			try {
				return BitmapFactory.decodeStream(fis, null, opts);
			} catch (OutOfMemoryError e) {
				return null;
			}

		} catch (FileNotFoundException e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Bitmap lookupSDFile(String key, int sampleSize) {
		String imageDir = AsyncUtil.IMAGE_PATH;
		FileInputStream fis = null;
		try {
			// The key is URL-encoded so it becomes a single file name within IMAGE_PATH.
			String filename = URLEncoder.encode(key, "UTF-8");
			File file = new File(imageDir, filename);
			fis = new FileInputStream(file.getAbsolutePath());

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			opts.inJustDecodeBounds = false;

			if (sampleSize == -1)
				opts.inSampleSize = computeSampleSize(opts,
						AsyncUtil.mScreenWidth);
			else
				opts.inSampleSize = computeSampleSize(opts,
						AsyncUtil.mScreenWidth) + 2 * sampleSize;

			try {
				return BitmapFactory.decodeStream(fis, null, opts);
			} catch (OutOfMemoryError e) {
				return null;
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private InputStream lookupFileStream(String key) {
		String file_path = AsyncUtil.getInstance(mContext).getFileCache()
				.getFile(key).getAbsolutePath();
		try {
			// The caller reads and closes the returned stream
			return new FileInputStream(file_path);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/** 计算图片的缩放值 */
	private int computeSampleSize(BitmapFactory.Options options, int target) {
		int w = options.outWidth;
		// Integer division of width by target, e.g. 2000 / 800 = 2 is kept as 2, while 3000 / 800
		// = 3 becomes 4.
		int candidateW = w / target;
		if (candidateW > 2) {
			return candidateW + 1;
		}
		return candidateW;
	}
}
