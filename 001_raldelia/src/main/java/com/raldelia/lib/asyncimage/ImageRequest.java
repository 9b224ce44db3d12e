/*
 * Loads one image URL for a callback. Started is reported synchronously; then, on AsyncUtil's
 * executor, the FileCache file is used if present or downloaded first, then decoded, and the
 * result or error is posted to the main thread.
 */
package com.raldelia.lib.asyncimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 加载一张网络图片：先存入FileCache的文件，再解码；回调在主线程
 */
public class ImageRequest {

	public interface ImageRequestCallback {
		void onImageRequestStarted(ImageRequest request);

		void onImageRequestFailed(ImageRequest request, Throwable throwable);

		void onImageRequestEnded(ImageRequest request, Bitmap image, boolean cached);

		void onImageRequestCancelled(ImageRequest request);
	}

	private final String mUrl;
	private final ImageRequestCallback mCallback;

	public ImageRequest(String url, ImageRequestCallback callback) {
		mUrl = url;
		mCallback = callback;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * A file already in the cache is used as it is; else the URL is fetched into it on
	 * AsyncUtil's executor.
	 */
	public void load(final Context context) {
		// Built here so the worker can post callbacks back to the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		mCallback.onImageRequestStarted(this);
		AsyncUtil.getInstance(context).getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				final File file = AsyncUtil.getInstance(context).getFileCache().getFile(mUrl);
				try {
					// cached tells the callback whether the bitmap came without a network fetch.
					final boolean cached = file.exists();
					if (!cached) {
						fetch(file);
					}
					final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					// decodeFile gives null for data it can't decode, which is treated as a
					// failure.
					if (bitmap == null) {
						throw new IOException("not an image: " + mUrl);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							mCallback.onImageRequestEnded(ImageRequest.this, bitmap, cached);
						}
					});
				} catch (final Exception e) {
					// Removing the file stops a bad cached copy from being reused on the next
					// load.
					file.delete();
					handler.post(new Runnable() {
						@Override
						public void run() {
							mCallback.onImageRequestFailed(ImageRequest.this, e);
						}
					});
				}
			}
		});
	}

	private void fetch(File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			// Only 200 is accepted; any other status fails the request.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + mUrl);
			}
			// Creates the cache folder on the first write.
			file.getParentFile().mkdirs();
			// Writing to a side file and then renaming means exists() never sees a half-written
			// image under the cache name.
			File temp = new File(file.getPath() + ".temp");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!temp.renameTo(file)) {
				throw new IOException("cannot move " + temp + " to " + file);
			}
		} finally {
			connection.disconnect();
		}
	}
}
