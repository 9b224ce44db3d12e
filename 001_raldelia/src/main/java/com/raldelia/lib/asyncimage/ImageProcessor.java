package com.raldelia.lib.asyncimage;

import android.graphics.Bitmap;

/**
 * 对Bitmap图像进行简单处理的接口
 */
public interface ImageProcessor {

	/**
	 * Apply custom image processing to the specified image. Note that the
	 * new {@link Bitmap} instance should normally be created to match the size
	 * of the source image. This does not preclude an ImageView from
	 * scaling this image further at a later time.
	 * 
	 * @param bitmap
	 *            a source Bitmap
	 * @return a new {@link Bitmap} instance with your processed image
	 */
	Bitmap processImage(Bitmap bitmap);

}
