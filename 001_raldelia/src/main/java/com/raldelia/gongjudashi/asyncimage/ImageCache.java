/*
 * Keeps decoded bitmaps for image urls in two layers. get first decodes the file the app's file
 * cache holds for the url, scaled to the screen width, and falls back to a static access-ordered
 * map of soft references that put fills. put adds each bitmap's byte count to a running total
 * shared by all instances. Once that total reaches 4 MiB, an insertion drops the least recently
 * used entry and hands its live bitmap to a background thread that recycles it. A low-memory
 * callback from App clears everything.
 */
package com.raldelia.gongjudashi.asyncimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.raldelia.gongjudashi.App;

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

public class ImageCache implements App.OnLowMemoryListener {
	private static final int SOFT_CACHE_CAPACITY = 30;
	private static RecyleThread recyleThread;
	/**
	 * Running byte total of the bitmaps counted in mSizes, compared against 4 MiB in
	 * removeEldestEntry.
	 */
	private static int IMAGE_SIZE = 0;
	/** The bytes that put counted for each key of mSoftCache. */
	private static final HashMap<String, Integer> mSizes = new HashMap<String, Integer>();
	private Context mContext;

	/**
	 * Access-ordered (third argument true), so a get moves a url to the end and the eldest entry
	 * is the least recently used. Each put runs removeEldestEntry once and so drops at most one
	 * entry, which lets the total stay above the limit across puts.
	 */
	public static final HashMap<String, SoftReference<Bitmap>> mSoftCache = new LinkedHashMap<String, SoftReference<Bitmap>>(
			SOFT_CACHE_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = -57738079457331894L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
			if (IMAGE_SIZE >= 4 * 1024 * 1024) {
				// The bytes that put counted for the entry are subtracted, also when its bitmap was
				// already collected or recycled.
				IMAGE_SIZE -= mSizes.remove(eldest.getKey());
				SoftReference<Bitmap> bit_ref = eldest.getValue();

				if (bit_ref != null) {
					Bitmap bit = bit_ref.get();

					if (bit != null && !bit.isRecycled()) {
						// The bitmap is not recycled here, only handed to recyleThread through its
						// two fields.
						recyleThread.recyleBit = bit;
						recyleThread.hasRecyleBit = true;
						mSoftCache.remove(eldest.getKey());
					}
				}

				// Returning true makes LinkedHashMap remove the eldest entry even when its
				// reference or bitmap was already gone.
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Calling start on a thread that already ran to its end throws IllegalThreadStateException,
	 * which is ignored, so the shared thread runs at most once.
	 */
	public ImageCache(Context context) {
		mContext = context;
		App.getInstance().registerOnLowMemoryListener(this);
		if (recyleThread == null)
			recyleThread = new RecyleThread();
		if (!recyleThread.isAlive()) {
			try {
				recyleThread.start();
			} catch (IllegalThreadStateException e) {
			}
		}
	}

	public static ImageCache from() {
		return App.getInstance().getImageCache();
	}

	/**
	 * A file-cache copy wins and is decoded anew on every call; the soft map is read only when
	 * that decode yields null. A cleared reference is removed and its bytes subtracted before null
	 * is returned.
	 */
	public Bitmap get(String url) {
		Bitmap bitmap = lookupFile(url, -1);
		if (null == bitmap) {
			SoftReference<Bitmap> reference = mSoftCache.get(url);

			if (reference == null) {
				return null;
			}

			bitmap = reference.get();
			if (null == bitmap) {
				mSoftCache.remove(url);
				IMAGE_SIZE -= mSizes.remove(url);
			}
		}
		return bitmap;
	}

	/**
	 * Same lookup as get(url), but the file decode adds sampleSize * 2 to the computed factor.
	 */
	public Bitmap get(String url, int sampleSize) {
		Bitmap bitmap = lookupFile(url, sampleSize);
		if (null == bitmap) {
			SoftReference<Bitmap> reference = mSoftCache.get(url);

			if (reference == null) {
				return null;
			}

			bitmap = reference.get();
			if (null == bitmap) {
				mSoftCache.remove(url);
				IMAGE_SIZE -= mSizes.remove(url);
			}
		}
		return bitmap;
	}

	public InputStream getGif(String url) {
		return lookupFileStream(url);
	}

	/**
	 * The map put runs removeEldestEntry before this bitmap's bytes are added, so that check sees
	 * only earlier puts.
	 */
	public void put(String url, Bitmap bitmap) {
		mSoftCache.put(url, new SoftReference<Bitmap>(bitmap));
		// Size is rows times bytes per row, e.g. 100 rows of 400 bytes add 40000. Re-putting the
		// same url counts its new bytes in place of the old.
		int bytes = bitmap.getRowBytes() * bitmap.getHeight();
		Integer old = mSizes.put(url, bytes);
		IMAGE_SIZE += bytes - (old == null ? 0 : old);
	}

	/**
	 * Drops every cached bitmap without recycling it, since views may still show it; the
	 * collector frees it once no view does.
	 */
	public static void flush() {
		mSoftCache.clear();
		mSizes.clear();
		IMAGE_SIZE = 0;
	}

	public void onLowMemoryReceived() {
		flush();
	}

	/**
	 * Bounds come from decoding the path and pixels from the opened stream, so the file is read
	 * twice. Returns null when the file is absent or memory runs out; the stream is always closed.
	 */
	private Bitmap lookupFile(String url, int sampleSize) {
		FileInputStream fis = null;
		try {
			String file_path = App.getInstance().getFileCache().getFile(url).getAbsolutePath();
			fis = new FileInputStream(file_path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds decode fills outWidth, which computeSampleSize works from.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file_path, options);
			options.inJustDecodeBounds = false;
			if (sampleSize == -1) {
				options.inSampleSize = computeSampleSize(options, App.mScreenWidth);
			} else {
				// Each sampleSize step adds 2 to the sample factor, e.g. 0 plus sampleSize 1 gives
				// 2 for an image no wider than the screen.
				options.inSampleSize = computeSampleSize(options, App.mScreenWidth) + sampleSize * 2;
			}
			try {
				return BitmapFactory.decodeStream(fis, null, options);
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

	/**
	 * Same decode as lookupFile, but from the UTF-8 URL-encoded url under App.IMAGE_PATH; any
	 * exception gives null.
	 */
	public Bitmap lookupSDFile(String url, int sampleSize) {
		FileInputStream fis = null;
		try {
			String filename = URLEncoder.encode(url, "UTF-8");
			File f = new File(App.IMAGE_PATH, filename);
			fis = new FileInputStream(f.getAbsolutePath());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getAbsolutePath(), options);
			options.inJustDecodeBounds = false;
			if (sampleSize == -1) {
				options.inSampleSize = computeSampleSize(options, App.mScreenWidth);
			} else {
				options.inSampleSize = computeSampleSize(options, App.mScreenWidth) + sampleSize * 2;
			}
			try {
				return BitmapFactory.decodeStream(fis, null, options);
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

	// The returned stream stays open; the caller is responsible for closing it.
	private InputStream lookupFileStream(String url) {
		try {
			String file_path = App.getInstance().getFileCache().getFile(url).getAbsolutePath();
			return new FileInputStream(file_path);
		} catch (FileNotFoundException e) {
			return null;
		}

	}

	/**
	 * Integer division of image width by target, plus 1 above 2. On a 720 screen, width 1440 gives
	 * 2 and 2400 gives 3, then 4. Images no wider than the target give 0, which BitmapFactory
	 * treats as 1.
	 */
	private int computeSampleSize(BitmapFactory.Options options, int target) {
		int w = options.outWidth;
		int size = w / target;
		if (size > 2)
			size += 1;
		return size;
	}

	/**
	 * run loops only while hasRecyleBit is true; it recycles a bitmap not yet recycled and clears
	 * both fields, ending the loop.
	 */
	private class RecyleThread extends Thread {
		public boolean hasRecyleBit;
		public Bitmap recyleBit;

		@Override
		public void run() {
			super.run();
			while (hasRecyleBit) {
				if (recyleBit != null && !recyleBit.isRecycled()) {
					recyleBit.recycle();
					recyleBit = null;
					hasRecyleBit = false;
				}
			}
		}

	};
}
