package com.raldelia.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lies over the T9 keypad and draws the trail of a press or drag across its keys; the keypad feeds
 * it its touches, relative to the key grid.
 */
public class RaldeLiaTouchTrickView extends View {

	private final Path mTrail = new Path();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RaldeLiaTouchTrickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		// 8 dp wide, with half alpha so the keys show through.
		mPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
		mPaint.setColor(0x800288D1);
	}

	/**
	 * Coordinates are used as given, so the keypad must already make them relative to this view.
	 */
	public void onTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new press starts a fresh trail.
			mTrail.reset();
			mTrail.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			mTrail.lineTo(event.getX(), event.getY());
			break;
		// Up, cancel and any other action clear the trail, so it shows only while a finger is
		// down.
		default:
			mTrail.reset();
			break;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(mTrail, mPaint);
	}
}
