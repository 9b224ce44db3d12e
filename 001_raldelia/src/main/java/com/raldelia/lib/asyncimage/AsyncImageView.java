package com.raldelia.lib.asyncimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 显示网络图片的ImageView：图片由AsyncUtil的ImageRequestManager提供
 */
public class AsyncImageView extends ImageView implements ImageRequestManager.ImageRequestListener {

	/** The URL whose picture this view shows; a recycled row keeps only its latest URL's picture. */
	private String mUrl;
	private Bitmap mBitmap;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUrl(String url) {
		mUrl = url;
		// A non-null result is shown at once. Otherwise the view waits for onGetImage.
		Bitmap bitmap = AsyncUtil.getInstance(getContext()).getImageRequestManager(getContext()).getBitmap(url, this);
		if (bitmap != null) {
			showBitmap(bitmap);
		}
	}

	private void showBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		setImageBitmap(bitmap);
	}

	/** Lets go of the loaded bitmap, before the view shows a bundled icon. */
	public void recycleBitmap() {
		// With mUrl cleared, a late onGetImage for the old URL is ignored.
		mUrl = null;
		if (mBitmap != null) {
			mBitmap = null;
			setImageDrawable(null);
		}
	}

	@Override
	public void onGetImage(String url, Bitmap bitmap) {
		// A reply for an earlier URL is dropped, so a recycled row doesn't show another item's
		// picture.
		if (bitmap != null && url.equals(mUrl)) {
			showBitmap(bitmap);
		}
	}

	@Override
	public void onGetImageError(String url) {
	}
}
