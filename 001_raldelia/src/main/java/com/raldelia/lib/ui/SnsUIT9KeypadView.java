/*
 * Turns an inflated keypad layout into a 3-by-4 grid of keys inside this view group and converts
 * taps and finger slides into characters. The constructor moves every child of the inflated layout
 * into this group and sizes the columns from the display width. onLayout places the keys row by
 * row and records their edges, which getIndex uses to map a touch to a key index.
 * onInterceptTouchEvent claims a gesture only when it starts on a key in mDisplayMap; onTouchEvent
 * then drives the pressed states and the listener callbacks, while unmapped keys keep their own
 * click and long-click handling.
 */
package com.raldelia.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.raldelia.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SnsUIT9KeypadView extends ViewGroup implements View.OnClickListener,
		View.OnLongClickListener {

	/**
	 * Zero margin means withinView accepts only points strictly inside the view's bounds.
	 */
	private static final int TRACKING_MARGIN = 0;
	private int columns = 3;
	private int rows = 4;
	/**
	 * Right edge of each column in window coordinates, refreshed by onLayout; getIndex compares
	 * the touch x, shifted into window coordinates, against it.
	 */
	private int[] mBoundaryX = new int[columns];
	/**
	 * Bottom edge of each row in this view's own coordinates, so it is compared with the raw touch
	 * y.
	 */
	private int[] mBoundaryY = new int[rows];
	private Context mContext;
	private RelativeLayout mRoot;
	private int mHeight;
	private int[] mLocation = new int[2];
	private View mLastKey;
	private View mCurrentKey;
	/**
	 * Holds this view's x position in the window, not its padding; getIndex caches it and re-reads
	 * it while it is zero or less.
	 */
	private int mPaddingLeft;
	private boolean mTracking;
	private boolean mFullKeypad;
	/**
	 * Keys in inflation order, so the index row * 3 + column from getIndex selects the key drawn
	 * in that cell.
	 */
	private ArrayList<View> mKeys = new ArrayList<View>();
	private boolean mEnabled = true;
	private int mCurrentIndex;
	/**
	 * Key pressed during a slide; it differs from mCurrentIndex only between a move onto a new key
	 * and the swap that follows.
	 */
	private int mLastIndex;
	/**
	 * Each instance has its own map, so setFullKeypad changes only which keys this keypad treats
	 * as input keys.
	 */
	private HashMap<Integer , Character> mDisplayMap = new HashMap<Integer, Character>();
	private OnTriggerListener mOnTriggerListener;
	private OnKeyPadClickedListener mOnKeyPadClickedListener;
	RaldeLiaTouchTrickView mTouchTrickView;
	/**
	 * Every character callback is skipped once this reaches 4, and a move while a key is pressed
	 * then goes only to the touch trick view unless the full keypad is set.
	 */
	int mInputedCount = 0;
	int mCol1Width = 110;
	int mCol2Width = 110;
	int mCol3Width = 110;
	int mChildWidth = 110;
	int mChildHeight = 90;
	/**
	 * True from ACTION_DOWN until the first ACTION_MOVE, so on release it marks a plain tap.
	 */
	boolean mNoMove = false;
	{
		mDisplayMap.put(R.id.dial_one, '1');
		mDisplayMap.put(R.id.dial_two, '2');
		mDisplayMap.put(R.id.dial_three, '3');
		mDisplayMap.put(R.id.dial_four, '4');
		mDisplayMap.put(R.id.dial_five, '5');
		mDisplayMap.put(R.id.dial_six, '6');
		mDisplayMap.put(R.id.dial_seven, '7');
		mDisplayMap.put(R.id.dial_eight, '8');
		mDisplayMap.put(R.id.dial_nine, '9');
		mDisplayMap.put(R.id.dial_zero, '0');
	}
	private LayoutInflater mInflater;

	public SnsUIT9KeypadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = (RelativeLayout) mInflater.inflate(R.layout.t9_keypad,null);
		int childSize = mRoot.getChildCount();
		// Always takes the first remaining child; after k-- the checks match the last and third-to-last keys
		for (int k = 0; childSize > 0; k++) {
			View tempView = mRoot.getChildAt(k);
			mRoot.removeViewAt(k);
			k--;
			childSize--;
			addView(tempView);
			mKeys.add(tempView);
			// In a twelve-key layout these are the keys stored at mKeys index 9 and 11, the same
			// ones getEmerButton and getDeleteButton return; only they get click and long-click
			// listeners.
			if (k == (childSize-1) || k == (childSize-3)) {
				if(!mFullKeypad){
					tempView.setOnClickListener(this);
					tempView.setOnLongClickListener(this);
				}
			}
		}
	    if(context instanceof Activity) {
	        Activity activity = (Activity) context;
	        Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
	        int s = display.getWidth();
	        // The margin is taken off both sides of the display width.
	        s = s - context.getResources().getDimensionPixelSize(R.dimen.t9_left_right_margin)*2;
	        mChildWidth = s / 3;
	        // The three columns split the usable width 174:162:172, which sums to 508. For s =
	        // 1016 that gives 348, 324 and 344 pixels, while mChildWidth = 338 and mChildHeight =
	        // (int) (338 / 1.74) = 194. Outside an Activity the 110 by 90 defaults stay.
	        mCol1Width = s * 174 / 508;
	        mCol2Width = s * 162 / 508;
	        mCol3Width = s * 172 / 508;
	        mChildHeight = (int) (mChildWidth / 1.74);
	    }
	}
	/**
	 * Adds the emergency and delete keys to mDisplayMap as '*' and '#', so a touch on them is
	 * intercepted and reported as a character instead of reaching their click listeners; dial_zero
	 * keeps '0'.
	 */
	public void setFullKeypad() {
		mFullKeypad = true;
		mDisplayMap.remove(R.id.dial_zero);
		mDisplayMap.put(R.id.dial_emer, '*');
		mDisplayMap.put(R.id.dial_zero, '0');
		mDisplayMap.put(R.id.dial_del, '#');
	}
	public SnsUIT9KeypadView(Context context) {
		this(context, null);
	}

	public SnsUIT9KeypadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setChildrenBackgroundResource(int resid) {
		// Assumes at least rows * columns children; with fewer, getChildAt returns null here.
		int childCount = rows * columns;
		for (int i = 0; i < childCount; i++) {
			getChildAt(i).setBackgroundResource(resid);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Children are taken in order, so child index = row * 3 + column, and every row restarts
		// at the left padding with the same three column widths.
		int index = 0;
		int x = 0, y = getPaddingTop();
		int childWidth = 0, childHeight = 0;
		for (int i = 0; i < rows; i++) {
			x = getPaddingLeft();
			for (int j = 0; j < columns; j++) {
				View child = getChildAt(index++);
				switch (j) {
				case 0:
					childWidth = mCol1Width;
					break;
				case 1:
					childWidth = mCol2Width;
					break;
				case 2:
					childWidth = mCol3Width;
					break;
				}
				child.measure(0, 0);
				childHeight = mChildHeight;
				child.layout(x, y, x + childWidth, y + childHeight);
				x += childWidth;
				
				// Boundaries are rewritten on each row with the same values. X is read in window
				// coordinates right after this child's layout, while Y stays in view coordinates.
				child.getLocationInWindow(mLocation);
				if (j < columns) {
					mBoundaryX[j] = mLocation[0] + childWidth;
				}
				if (i < rows) {
					mBoundaryY[i] = y + childHeight;
				}
			}
			y += childHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores both measure specs. Width is three times mChildWidth with no padding, and height
		// is four times mChildHeight plus vertical padding, e.g. 3 * 338 = 1014 by 4 * 194 = 776
		// plus padding.
		int maxHeight = 0, maxWidth = 0, childHeight = 0, childWidth = 0, index = 0;

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				childWidth = mChildWidth;
				if (i == 0) {
					maxWidth += childWidth;
				}

				childHeight = mChildHeight;
				if (j == 0) {
					maxHeight += childHeight;
				}
				index++;
			}
		}
		mHeight = maxHeight;
		setMeasuredDimension(maxWidth, getPaddingTop()+maxHeight+getPaddingBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is examined here; later events of a claimed gesture go straight to
		// onTouchEvent.
		boolean intercept = false;
		if (!mEnabled) {
			return intercept;
		}
		final int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mNoMove = true;
			mCurrentIndex = getIndex(x, y);
			if (mTouchTrickView != null) {
				// Shifts y by the top padding before forwarding; the same event object keeps the
				// shifted coordinates afterwards.
				event.setLocation(x, y-getPaddingTop());
				mTouchTrickView.onTouch(event);
			}
			// Claiming the gesture only for mapped keys leaves touches on unmapped keys, such as
			// emergency and delete before setFullKeypad, to the key's own click handling. A
			// negative index from getIndex also falls through here.
			if (mCurrentIndex > -1 && mDisplayMap.containsKey(mKeys.get(mCurrentIndex).getId())) {
				intercept = true;
			} else {
				mTracking = false;
			}
			break;
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEnabled) {
			return false;
		}
		final int action = event.getAction();

		float x = event.getX();
		float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			break;
		// On release, a slide reports the key it ended on to OnKeyPadClickedListener. A tap with
		// no move reports the touched key to OnTriggerListener, since a slide already reported
		// each key as the finger entered it.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mOnKeyPadClickedListener != null && mTracking && mInputedCount < 4) {
				if (mLastIndex > -1) {
					mOnKeyPadClickedListener.onCharAppend(mDisplayMap.get(mKeys
							.get(mLastIndex).getId()));
				}
			}
			if (mOnTriggerListener != null && mNoMove && mInputedCount < 4) {
				if (mCurrentIndex > -1) {
					mOnTriggerListener.onCharAppend(mDisplayMap.get(mKeys
							.get(mCurrentIndex).getId()));
				}
			}
			if (mOnTriggerListener != null  ) {
				mOnTriggerListener.onFingerUp();
			}
			if (mCurrentKey != null) {
				mCurrentKey.setPressed(false);
			}
			// Reset so the next gesture starts with no pressed key.
			mLastKey = null;
			mCurrentKey = null;
			mLastIndex = -1;
			mCurrentIndex = -1;
			if (mTouchTrickView != null) {
				event.setLocation(x, y-getPaddingTop());
				mTouchTrickView.onTouch(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mNoMove = false;
			// Past four characters on the default keypad, a held key stays pressed and moves only
			// feed the touch trick view.
			if (mInputedCount >= 4 && !mFullKeypad && mCurrentKey != null) {
				event.setLocation(x, y-getPaddingTop());
				mTouchTrickView.onTouch(event);
				return true;
			}
			if (withinView(x, y, this)) {
				if (mTouchTrickView != null) {
					event.setLocation(x, y-getPaddingTop());
					mTouchTrickView.onTouch(event);
				}
				mCurrentIndex = getIndex(x, y);
				if (mCurrentIndex >= 0) {
					// The first mapped key reached in a slide is pressed, reported to
					// OnTriggerListener and starts tracking. mLastIndex now equals mCurrentIndex,
					// so the block below waits for the next key.
					if (mCurrentKey == null && mDisplayMap.containsKey(mKeys.get(mCurrentIndex).getId())) {
						mCurrentKey = mKeys.get(mCurrentIndex);
						mLastIndex  = mCurrentIndex;
						
						if (mOnTriggerListener != null && mInputedCount < 4) {
							mOnTriggerListener.onCharAppend(mDisplayMap.get(mKeys
									.get(mCurrentIndex).getId()));
						}
						mCurrentKey.setPressed(true);
						mLastKey = mCurrentKey;
						mTracking = true;
					}
					if (mTracking) {
						// Sliding onto a different mapped key reports the new key to
						// OnTriggerListener and the key being left to OnKeyPadClickedListener,
						// then moves the pressed state. An unmapped key leaves the current key
						// pressed.
						if (mLastIndex != mCurrentIndex && mDisplayMap.containsKey(mKeys.get(mCurrentIndex).getId())) {
							if (mOnTriggerListener != null  && mInputedCount < 4) {
								mOnTriggerListener.onCharAppend(mDisplayMap
										.get(mKeys.get(mCurrentIndex).getId()));
							}
							if (mOnKeyPadClickedListener != null && mInputedCount < 4) {
								mOnKeyPadClickedListener.onCharAppend(mDisplayMap.get(mKeys.get(mLastIndex).getId()));
							}
							mLastKey.setPressed(false);
							mCurrentKey = mKeys.get(mCurrentIndex);
							mCurrentKey.setPressed(true);
							mLastKey = mCurrentKey;
							mLastIndex = mCurrentIndex;
						}
					}
				}
			} else {
				// Leaving the view ends the slide: the last key goes to both listeners, its press
				// is cleared and tracking stops. A later re-entry starts again at the first-key
				// block, and release reports nothing more to OnKeyPadClickedListener.
				if (mOnTriggerListener != null && mTracking && mInputedCount < 4) {
					if (mLastIndex > -1) {
						mOnTriggerListener.onCharAppend(mDisplayMap.get(mKeys
								.get(mLastIndex).getId()));
					}
				}
				if (mOnKeyPadClickedListener != null && mTracking && mInputedCount < 4) {
					if (mLastIndex > -1) {
						mOnKeyPadClickedListener.onCharAppend(mDisplayMap
								.get(mKeys.get(mLastIndex).getId()));
					}
				}
				if (mCurrentKey != null) {
					mCurrentKey.setPressed(false);
				}
				mCurrentKey = null;
				mTracking = false;
			}
			break;

		}
		return true;

	}

	/**
	 * Maps a touch to row * 3 + column. The column is the first whose right edge lies past the
	 * touch x converted to window coordinates, and the row is the first whose bottom lies below y.
	 * Example: a view at window x 20 with boundaries 368, 692 and 1036, touched at x = 400, gives
	 * 420, so column 1; a y in the second row then gives 3 * 1 + 1 = 4. Touches in the vertical
	 * padding return -1, and a y exactly on the last bottom edge leaves the row at -1, giving a
	 * value from -3 to -1.
	 */
	private int getIndex(float x, float y) {
		// A touch right of the last boundary, which the truncated column widths can leave, is in
		// the last column.
		int i = columns - 1, j = -1;
		if(y < this.getPaddingTop() || y > this.getHeight() - this.getPaddingBottom()){
			return -1;
		}
		if (mPaddingLeft <= 0) {
			getLocationInWindow(mLocation);
			mPaddingLeft = mLocation[0];
		}
		for (int k = 0; k < columns; k++) {
			if (mBoundaryX[k] > (mPaddingLeft + x)) {
				i = k;
				break;
			}
		}
		for (int k = 0; k < rows; k++) {
			if (mBoundaryY[k] > y) {
				j = k;
				break;
			}
		}
		return columns * j + i;
	}

	/**
	 * The comparisons are strict, so points on the left or top edge (x = 0 or y = 0) count as
	 * outside.
	 */
	private boolean withinView(float x, float y, View view) {
		if (y > (0 - TRACKING_MARGIN)
				&& y < (view.getHeight() + TRACKING_MARGIN)
				&& x > (0 - TRACKING_MARGIN)
				&& x < (view.getWidth() + TRACKING_MARGIN)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * EMERGENCE_CLICKED and DELETE_CLICKED go in whichButton, and TYPE_CLICK and TYPE_LONG_CLICK
	 * go in type. The two pairs share the values 0 and 1, so only the parameter position tells
	 * them apart.
	 */
	public interface OnTriggerListener {
		int EMERGENCE_CLICKED = 0;
		int DELETE_CLICKED = 1;
		int TYPE_CLICK = 0;
		int TYPE_LONG_CLICK = 1;

		void onCharAppend(char character);

		void onEmerOrDelClicked(int whichButton, int type);

		void onFingerUp();
	}

	public interface OnKeyPadClickedListener {
		void onCharAppend(char character);
	}

	public void setTriggerListener(OnTriggerListener listener) {
		mOnTriggerListener = listener;
	}

	public void setOnKeyPadClickedListener(OnKeyPadClickedListener listener) {
		mOnKeyPadClickedListener = listener;
	}

	public void setTouchTrickView(RaldeLiaTouchTrickView trickView) {
		mTouchTrickView = trickView;
	}

	/**
	 * Returning true for every view consumes the long press, so onClick is not also delivered when
	 * the finger lifts.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (mOnTriggerListener != null) {
			if (v.getId() == R.id.dial_emer) {
				mOnTriggerListener.onEmerOrDelClicked(
						OnTriggerListener.EMERGENCE_CLICKED,
						OnTriggerListener.TYPE_LONG_CLICK);
			} else if (v.getId() == R.id.dial_del) {
				mOnTriggerListener.onEmerOrDelClicked(
						OnTriggerListener.DELETE_CLICKED,
						OnTriggerListener.TYPE_LONG_CLICK);
			}
		}
		return true;
	}

	/**
	 * Relies on the key order set up in the constructor: indexes 9 and 11 are the keys that
	 * received click listeners. The cast fails if those views are not Buttons.
	 */
	public Button getEmerButton() {
		return (Button) mKeys.get(9);
	}

	public Button getDeleteButton() {
		return (Button) mKeys.get(11);
	}

	/**
	 * mEnabled gates all touch handling; with showPwd true, children 9 and 11 keep whatever
	 * enabled state they had.
	 */
	public void setEnable(boolean enable, boolean showPwd) {
		this.mEnabled = enable;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (!showPwd) {
				getChildAt(i).setEnabled(enable);
			} else {
				if (i != 9 && i != 11) {
					getChildAt(i).setEnabled(enable);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (mOnTriggerListener != null) {
			if (v.getId() == R.id.dial_emer) {
				mOnTriggerListener.onEmerOrDelClicked(
						OnTriggerListener.EMERGENCE_CLICKED,
						OnTriggerListener.TYPE_CLICK);
			} else if (v.getId() == R.id.dial_del) {
				mOnTriggerListener.onEmerOrDelClicked(
						OnTriggerListener.DELETE_CLICKED,
						OnTriggerListener.TYPE_CLICK);
			}
		}
	}

	/**
	 * Drops the inflated root, the inflater, both listeners and the touch trick view. Every
	 * listener call in this class is null-checked, so afterwards touches no longer produce
	 * callbacks.
	 */
	public void clearUp() {
		mRoot = null;
		mInflater = null;
		int childCount = getChildCount();
		for(int i = 0 ; i < childCount ; i++){
			View temp = getChildAt(i);
			if(temp != null){
				temp.getBackground();
			}
		}
		mOnTriggerListener = null;
		mOnKeyPadClickedListener = null;
		mTouchTrickView = null;
	}
}
