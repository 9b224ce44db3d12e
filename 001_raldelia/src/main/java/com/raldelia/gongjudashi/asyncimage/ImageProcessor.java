package com.raldelia.gongjudashi.asyncimage;

import android.graphics.Bitmap;

/***********************************************************************************
 * Processes a loaded image.
 */
public interface ImageProcessor {

	/**
	 * @param image
	 *            The loaded image.
	 * 
	 * @return The processed image.
	 */
	public Bitmap processImage(Bitmap image);
}
