package com.raldelia.lib.asyncimage;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 图片的文件缓存：每个URL一个文件，放在AsyncUtil.IMAGE_PATH
 */
public class FileCache {

	/** checkSdImageSize lets the folder hold this many bytes; the oldest files go first. */
	private static final long MAX_SIZE = 10 * 1024 * 1024;

	/** The folder is made when the first image is written to it (ImageRequest). */
	public FileCache(Context context) {
	}

	/** The file for url, under its URL-encoded name, as ImageCache.lookupSDFile reads it. */
	public File getFile(String url) {
		try {
			// URL-encoding turns slashes and colons into one flat file name. Java always supports
			// UTF-8, so the catch is not reached.
			return new File(AsyncUtil.IMAGE_PATH, URLEncoder.encode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void checkSdImageSize(Context context) {
		File[] files = new File(AsyncUtil.IMAGE_PATH).listFiles();
		// Null when the folder doesn't exist yet.
		if (files == null) {
			return;
		}
		// Oldest modified first, so the loop below deletes from the old end.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		// For example, with 12 MiB in the folder, the oldest files go until at most 10 MiB is
		// left.
		for (int i = 0; i < files.length && size > MAX_SIZE; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}
}
