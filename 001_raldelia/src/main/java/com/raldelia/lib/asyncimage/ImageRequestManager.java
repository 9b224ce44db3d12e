/*
 * Serves bitmaps from ImageCache and, on a miss, starts at most one ImageRequest per URL while
 * collecting every caller's listener under that URL. Each request is posted to a Handler, which
 * calls load(mContext) on the looper of the thread that built this manager. ImageRequest reports
 * back through the callback methods. On success the bitmap is cached and each listener gets
 * onGetImage. On failure or cancellation each listener gets onGetImageError. Both paths then drop
 * the URL's entries so a later miss starts afresh.
 */
package com.raldelia.lib.asyncimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对ImageRequest进行初步处理，包括网络加载以及图片缓存
 */
public class ImageRequestManager implements ImageRequest.ImageRequestCallback {

	private static final int MSG_LOAD_IMAGE = 0;
	private Map<String, ImageRequest> mImageRequests;
	private Map<String, List<ImageRequestListener>> mListeners;
	private Context mContext;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so loads start on
	 * that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_IMAGE:
				((ImageRequest) msg.obj).load(mContext);
				break;
			}
		}
	};

	public ImageRequestManager(Context mContext) {
		this.mContext = mContext;
		mImageRequests = new HashMap<String, ImageRequest>();
		mListeners = new HashMap<String, List<ImageRequestManager.ImageRequestListener>>();
	}

	public interface ImageRequestListener {
		public void onGetImage(String url, Bitmap bitmap);

		public void onGetImageError(String url);
	}

	/**
	 * Returns the cached bitmap, or null while loading. When external storage is not mounted it
	 * also returns null, but the listener is not kept and gets no callback.
	 */
	public Bitmap getBitmap(String url, ImageRequestListener listener) {
		Bitmap bitmap = AsyncUtil.getInstance(mContext).getImageCache(mContext)
				.get(url);
		if (bitmap == null || bitmap.isRecycled()) {
			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				return null;
			}

			boolean isDownloading = false;
			try {
				isDownloading = mImageRequests.containsKey(url);
			} catch (ArrayIndexOutOfBoundsException ie) {

			}
			// Only the first request for a URL is queued; the listeners of later calls for the
			// same URL wait on that request.
			if (!isDownloading) {
				ImageRequest imageRequest = new ImageRequest(url, this);
				mImageRequests.put(url, imageRequest);
				mListeners.put(url, new ArrayList<ImageRequestListener>());
				Message msg = mHandler.obtainMessage(MSG_LOAD_IMAGE);
				msg.obj = imageRequest;
				mHandler.sendMessage(msg);
			}
			// A listener passed twice for one URL is called twice.
			mListeners.get(url).add(listener);

			return null;

		}
		return bitmap;
	}

	public void onImageRequestStarted(ImageRequest imageRequest) {
	}

	public void onImageRequestFailed(ImageRequest imageRequest, Throwable cause) {
		callBackFaild(imageRequest.getUrl());
		removeRequestAndListener(imageRequest.getUrl());
	}

	public void onImageRequestEnded(ImageRequest imageRequest, Bitmap image,
			boolean isBmp) {
		// Only a non-null image is cached, yet listeners still receive onGetImage with whatever
		// image arrived.
		if (imageRequest.getUrl() != null && image != null) {
			AsyncUtil.getInstance(mContext).getImageCache(mContext)
					.put(imageRequest.getUrl(), image);
		}

		if (mListeners.containsKey(imageRequest.getUrl())) {
			for (ImageRequestListener listener : mListeners.get(imageRequest.getUrl()))
				listener.onGetImage(imageRequest.getUrl(), image);
		}

		// Cleanup runs after notification, so the listener list stays intact while it is iterated.
		removeRequestAndListener(imageRequest.getUrl());
	}

	public void onImageRequestCancelled(ImageRequest imageRequest) {
		callBackFaild(imageRequest.getUrl());
		removeRequestAndListener(imageRequest.getUrl());
	}

	private void removeRequestAndListener(String imagePath) {
		if (mImageRequests.containsKey(imagePath))
			mImageRequests.remove(imagePath);
		if (mListeners.containsKey(imagePath))
			mListeners.remove(imagePath);

	}

	/**
	 * The failure cause is not passed on, and listeners receive only the URL.
	 */
	private void callBackFaild(String imagePath) {
		if (mListeners.containsKey(imagePath))
			for (ImageRequestListener listener : mListeners.get(imagePath))
				listener.onGetImageError(imagePath);
	}
}
