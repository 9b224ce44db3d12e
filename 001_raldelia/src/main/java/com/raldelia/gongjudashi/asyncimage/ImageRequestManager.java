/*
 * Deduplicates image downloads per url. getBitmap returns a cached bitmap at once. Otherwise it
 * stores the listener under the url and, if no request for that url is pending, creates one and
 * posts it to mHandler, which calls load later. The request reports back through the
 * ImageRequestCallback methods. These cache a loaded image, notify every listener stored for the
 * url, then drop both the request and the list, so a later call for that url starts a new request.
 */
package com.raldelia.gongjudashi.asyncimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.raldelia.gongjudashi.App;
import com.raldelia.lib.asyncimage.ImageRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageRequestManager implements ImageRequest.ImageRequestCallback {

	private static final int MSG_LOAD_IMAGE = 0;
	private Context mContext;
	private Map<String, ImageRequest> mImageRequests;
	private Map<String, List<ImageRequestListener>> mListeners;

	public ImageRequestManager(Context context) {
		mContext = context;
		mImageRequests = new HashMap<String, ImageRequest>();
		mListeners = new HashMap<String, List<ImageRequestListener>>();
	}

	/**
	 * Returns null both on a miss and when external storage is not mounted; in that case the
	 * listener is not stored and never hears back.
	 */
	public Bitmap getBitmap(String url, ImageRequestListener listener) {
		Bitmap bitmap = App.getInstance().getImageCache().get(url);

		// A recycled bitmap is treated as a miss.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = null;
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return null;
			} else {
				boolean isDownloading = false;
				try {
					isDownloading = mImageRequests.containsKey(url);
				} catch (ArrayIndexOutOfBoundsException e) {

				}
				// A url already in flight is not requested again; the new listener waits on it.
				if (!isDownloading) {
					ImageRequest imageRequest = new ImageRequest(url, this);
					mImageRequests.put(url, imageRequest);
					mListeners.put(url, new ArrayList<ImageRequestListener>());
					Message msg = mHandler.obtainMessage(MSG_LOAD_IMAGE);
					msg.obj = imageRequest;
					mHandler.sendMessage(msg);
				}
				mListeners.get(url).add(listener);
			}
		}

		return bitmap;
	}

	/**
	 * Built with no looper argument, so it handles messages on the looper of the thread that
	 * created this manager; load runs after getBitmap has returned.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_LOAD_IMAGE:
					ImageRequest request = (ImageRequest) msg.obj;
					request.load(mContext);
					break;

				default:
					break;
			}
		};

	};

	@Override
	public void onImageRequestStarted(ImageRequest request) {

	}

	@Override
	public void onImageRequestEnded(ImageRequest request, Bitmap image, boolean cached) {
		if (null != request.getUrl() && null != image) {
			App.getInstance().getImageCache().put(request.getUrl(), image);
		}
		// Every listener of the url gets the image, even when image is null.
		if (mListeners.containsKey(request.getUrl())) {
			for (ImageRequestListener listener : mListeners.get(request.getUrl())) {
				listener.onGetImage(request.getUrl(), image);
			}
		}
		removeRequestAndListener(request.getUrl());
	}

	@Override
	public void onImageRequestCancelled(ImageRequest request) {
		callBackFaild(request.getUrl());
		removeRequestAndListener(request.getUrl());
	}

	@Override
	public void onImageRequestFailed(ImageRequest request, Throwable throwable) {
		callBackFaild(request.getUrl());
		removeRequestAndListener(request.getUrl());
	}

	private void removeRequestAndListener(String url) {
		if (mImageRequests.containsKey(url)) {
			mImageRequests.remove(url);
		}
		if (mListeners.containsKey(url)) {
			mListeners.remove(url);
		}
	}

	/**
	 * Cancelled and failed requests both take this path, so listeners cannot tell them apart.
	 */
	private void callBackFaild(String url) {
		if (mListeners.containsKey(url)) {
			for (ImageRequestListener listener : mListeners.get(url)) {
				listener.onGetImageError(url);
			}
		}
	}

	public interface ImageRequestListener {

		public void onGetImage(String url, Bitmap bitmap);

		public void onGetImageError(String url);

	}

}
