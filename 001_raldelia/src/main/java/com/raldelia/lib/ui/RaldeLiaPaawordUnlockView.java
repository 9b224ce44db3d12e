/*
 * Shows a four-slot entry row above a T9-style keypad and records the characters the keypad
 * reports through its trigger callbacks. mCurIndex marks the next slot to fill and is copied into
 * the keypad's mInputedCount after each change. In masked mode the characters live in mText while
 * the TextViews show asterisks; otherwise the TextViews themselves hold them. Each append or
 * delete reports the new password to the PasswordViewListener, and filling the fourth slot delays
 * that report through mHandler. clearUp removes the pending message and nulls the views, so no
 * other method should be called after it.
 */
package com.raldelia.lib.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldelia.lib.R;

public class RaldeLiaPaawordUnlockView extends RelativeLayout implements SnsUIT9KeypadView.OnTriggerListener {
	private ImageView mBottomBtn;
	private TextView mPasswordEntry1;
	private TextView mPasswordEntry2;
	private TextView mPasswordEntry3;
	private TextView mPasswordEntry4;
	private TextView mEnterPasswordLabel;
	private LayoutInflater mInflater;
	private Context mContext;
	private SnsUIT9KeypadView mEzT9KeypadView;
	private RaldeLiaTouchTrickView mEzTouchTrickView;
	private PasswordViewListener mPasswordViewListener;
	private RelativeLayout mRoot;
	private Button mDeleteButton;
	private Drawable mButton12Bg;
	private Drawable mButton12BackBg;
	/**
	 * Index of the next slot to fill, from 0 to 4, where 4 means the row is full. The delete path
	 * can take it to -1, and onCharAppend resets that to 0.
	 */
	private int mCurIndex = 0;
	/**indicate input is masked or not, default input is shown as typed*/
	private boolean mShowAsPwd;
	/**
	 * Characters typed in masked mode, one per slot; getPassword joins the non-null ones.
	 */
	String[] mText = new String[4];

	public RaldeLiaPaawordUnlockView(Context context) {
		super(context);
		initView(context);
	}

	public RaldeLiaPaawordUnlockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = (RelativeLayout) mInflater.inflate(R.layout.password_unlock, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(mRoot, params);
		mEzT9KeypadView = (SnsUIT9KeypadView) findViewById(R.id.call_keypad);
		mEzT9KeypadView.setTriggerListener(this);
		mEzTouchTrickView = (RaldeLiaTouchTrickView) findViewById(R.id.touch_trick);
		mEzT9KeypadView.setTouchTrickView(mEzTouchTrickView);
		// measure(0, 0) uses unspecified specs, so the keypad reports its natural size before
		// layout; both size rules below depend on that size.
		mEzT9KeypadView.measure(0, 0);
		mEnterPasswordLabel = (TextView) findViewById(R.id.enter_password_label);
		LinearLayout pwd_show_layout = (LinearLayout) findViewById(R.id.pwd_show_layout);
		RelativeLayout.LayoutParams pwdShowParams = (RelativeLayout.LayoutParams) pwd_show_layout.getLayoutParams();
		// Keeps the entry row's height at 133/508 of the keypad width. For example, a 1016-pixel
		// keypad gives a 266-pixel row.
		pwdShowParams.height = (mEzT9KeypadView.getMeasuredWidth() * 133) / 508;
		pwd_show_layout.setLayoutParams(pwdShowParams);
		FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) mEzTouchTrickView.getLayoutParams();
		// Makes the touch overlay exactly as tall as the keypad.
		fParams.height = mEzT9KeypadView.getMeasuredHeight();
		mEzTouchTrickView.setLayoutParams(fParams);
		mPasswordEntry1 = (TextView) findViewById(R.id.passwordEntry1);
		mPasswordEntry2 = (TextView) findViewById(R.id.passwordEntry2);
		mPasswordEntry3 = (TextView) findViewById(R.id.passwordEntry3);
		mPasswordEntry4 = (TextView) findViewById(R.id.passwordEntry4);
		mBottomBtn = (ImageView) findViewById(R.id.bottom_btn);

		mDeleteButton = mEzT9KeypadView.getDeleteButton();

		mPasswordEntry1.setTextSize(30.0F);
		mPasswordEntry2.setTextSize(30.0F);
		mPasswordEntry3.setTextSize(30.0F);
		mPasswordEntry4.setTextSize(30.0F);

		mPasswordEntry1.setTypeface(Typeface.DEFAULT_BOLD);
		mPasswordEntry2.setTypeface(Typeface.DEFAULT_BOLD);
		mPasswordEntry3.setTypeface(Typeface.DEFAULT_BOLD);
		mPasswordEntry4.setTypeface(Typeface.DEFAULT_BOLD);

		mEnterPasswordLabel.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is the number of characters just inserted. The label therefore shrinks to
				// size 25 only when a single change adds more than nine characters, such as a
				// setText with a long string.
				if (count > 9) {
					mEnterPasswordLabel.setTextSize(25);
				} else {
					mEnterPasswordLabel.setTextSize(33);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public TextView getEnterPaasswordLable() {
		return mEnterPasswordLabel;
	}

	public Button getEmerButton() {
		return mEzT9KeypadView.getEmerButton();
	}

	public ImageView getBottomButton() {
		return mBottomBtn;
	}

	/**
	 * set up password mode
	 *
	 * <pre>
	 * note:
	 * only support 4 inputs.
	 * </pre>
	 *
	 * @param password
	 *            value: <code>true</code> the password is invisible, the default
	 *            is <code>false</code>.
	 */
	public void setPasswordMode(boolean password) {
		// Only the unmasked branch clears the entry padding, so switching back to masked mode
		// leaves the padding as it is. Characters already entered are not converted between modes.
		if (password) {
			mShowAsPwd = true;
		} else {
			mShowAsPwd = false;
			mPasswordEntry1.setPadding(0, 0, 0, 0);
			mPasswordEntry2.setPadding(0, 0, 0, 0);
			mPasswordEntry3.setPadding(0, 0, 0, 0);
			mPasswordEntry4.setPadding(0, 0, 0, 0);
		}
	}

	public void resetPassword() {
		mPasswordEntry1.setText("");
		mPasswordEntry2.setText("");
		mPasswordEntry3.setText("");
		mPasswordEntry4.setText("");
		// mText is cleared as well, so that getPassword in masked mode does not keep returning the
		// old characters.
		for (int i = 0; i < 4; i++) {
			mText[i] = "";
		}
		mCurIndex = 0;
		mEzT9KeypadView.mInputedCount = mCurIndex;
		if (mPasswordViewListener != null) {
			mPasswordViewListener.afterPasswordChanged(getPassword());
		}
		mDeleteButton.setBackgroundResource(R.drawable.keypad_button12_bg);
		mDeleteButton.setText("");
	}

	/**
	 * Delivers the delayed report sent when the fourth slot fills. Only message 0 is used, and
	 * clearUp removes it.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mPasswordViewListener != null) {
				mPasswordViewListener.afterPasswordChanged(getPassword());
			}
		}

	};

	@Override
	public void onEmerOrDelClicked(int key, int keyType) {
		// A long press on delete clears all input.
		switch (key) {
		case DELETE_CLICKED:

			if (keyType == TYPE_CLICK) {
				// onDeleteClick fires only when nothing has been typed; the slot clearing below
				// still runs afterward.
				if ("".equals(getPassword().trim())) {
					if (mPasswordViewListener != null) {
						mPasswordViewListener.onDeleteClick();
					}
				}
				if (mCurIndex >= 0) {
					mEzT9KeypadView.mInputedCount = mCurIndex;
					// Steps back one slot and then clears it. With two characters typed, mCurIndex
					// is 2, so it moves to 1 and the second entry is cleared.
					getEditTextByIndex(--mCurIndex).requestFocus();
					getEditTextByIndex(mCurIndex).setText("");
					// Masked mode must also clear the matching mText slot, because getPassword
					// reads mText rather than the TextViews. The bounds check covers the -1
					// reached when deleting from an empty row.
					if (mShowAsPwd && mCurIndex >= 0 && mCurIndex < 4) {
						mText[mCurIndex] = "";
					}

					mEzT9KeypadView.mInputedCount = mCurIndex;

					if (mPasswordViewListener != null) {
						mPasswordViewListener.afterPasswordChanged(getPassword());
					}

				} else {
					mCurIndex = 0;
					break;
				}
			} else {
				resetPassword();
			}
			// Loads the delete-button background once and caches it. The background is then
			// reapplied only when the button's current drawable is not that cached instance.
			if (mButton12Bg == null) {
				mButton12Bg = getResources().getDrawable(R.drawable.keypad_button12_bg);
			}
			if (mDeleteButton.getBackground() != mButton12Bg) {
				mDeleteButton.setBackgroundDrawable(mButton12Bg);
				mDeleteButton.setText("");
			}
			break;
		case EMERGENCE_CLICKED:
			if (mPasswordViewListener != null) {
				mPasswordViewListener.onActionClicked();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCharAppend(char c) {
		if (mCurIndex < 0) {
			mCurIndex = 0;
		}
		// Appends unless the last slot is already taken. At index 3, the fourth entry's text
		// decides whether there is room.
		if (mCurIndex != 3 || "".equals(mPasswordEntry4.getText().toString())) {
			mEzT9KeypadView.mInputedCount = mCurIndex;
			if (mShowAsPwd) {
				if (mCurIndex < 4) {
					mText[mCurIndex] = String.valueOf(c);
				}
				// The post-increment fills the current slot and then advances mCurIndex.
				getEditTextByIndex(mCurIndex++).setText("*");
			} else {
				getEditTextByIndex(mCurIndex++).setText(String.valueOf(c));
			}

			// Caps mCurIndex at 4, so a later delete steps back to the fourth slot.
			if ((mCurIndex > 4)) {
				mCurIndex = 4;
			}
			mEzT9KeypadView.mInputedCount = mCurIndex;
			// When the fourth character lands, the report is delayed 100 ms through mHandler
			// instead of being sent at once.
			if (mCurIndex == 4) {
				mHandler.sendEmptyMessageDelayed(0, 100);
			} else if (mPasswordViewListener != null) {
				mPasswordViewListener.afterPasswordChanged(getPassword());
			}
			mDeleteButton.setBackgroundResource(R.drawable.keypad_button12_bg);
			mDeleteButton.setText("");
		}
	}

	/**
	 * Maps slots 0 to 3 to the four entries. Any other index, including -1 or 4, maps to the
	 * fourth entry.
	 */
	private TextView getEditTextByIndex(int index) {
		TextView tView = null;
		switch (index) {
		case 0:
			tView = mPasswordEntry1;
			break;
		case 1:
			tView = mPasswordEntry2;
			break;
		case 2:
			tView = mPasswordEntry3;
			break;
		case 3:
			tView = mPasswordEntry4;
			break;
		default:
			tView = mPasswordEntry4;
			break;
		}
		return tView;
	}

	/**
	 * Masked mode reads mText; otherwise the visible entries are read. The result is trimmed, so
	 * an empty row yields an empty string.
	 */
	public String getPassword() {
		StringBuilder sb = new StringBuilder();
		if (mShowAsPwd) {
			for (int i = 0; i < 4; i++) {
				if (mText[i] != null) {
					sb.append(mText[i]);
				}
			}
		} else {
			sb.append(mPasswordEntry1.getText().toString()).append(mPasswordEntry2.getText().toString())
					.append(mPasswordEntry3.getText().toString()).append(mPasswordEntry4.getText().toString());
		}
		return sb.toString().trim();
	}

	public void setPasswordViewListener(PasswordViewListener pvListener) {
		mPasswordViewListener = pvListener;
	}

	public void setEnable(boolean enable) {
		mEzT9KeypadView.setEnable(enable, mShowAsPwd);
	}

	public void setPaddingTop(int paddingTopLand) {
		// Moves paddingTopLand from the keypad's bottom padding to its top, which keeps the total
		// padding unchanged. The touch overlay is shifted by the same amount so it stays aligned.
		mEzT9KeypadView.setPadding(mEzT9KeypadView.getPaddingLeft(), mEzT9KeypadView.getPaddingTop() + paddingTopLand,
				mEzT9KeypadView.getPaddingRight(), mEzT9KeypadView.getPaddingBottom() - paddingTopLand);
		FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) mEzTouchTrickView.getLayoutParams();
		fParams.topMargin += paddingTopLand;
		mEzTouchTrickView.setLayoutParams(fParams);
	}

	public interface PasswordViewListener {
		public void afterPasswordChanged(String s);

		public void onActionClicked();

		public void onDeleteClick();

		public void onFingerUp(String pass);
	}

	public void clearUp() {
		// Removing message 0 first stops a pending report from reaching the listener after the
		// fields are nulled.
		if (mHandler != null && mHandler.hasMessages(0)) {
			mHandler.removeMessages(0);
		}
		mHandler = null;
		mPasswordEntry1 = null;
		mPasswordEntry2 = null;
		mPasswordEntry3 = null;
		mPasswordEntry4 = null;
		if (mEzT9KeypadView != null) {
			mEzT9KeypadView.clearUp();
		}
		mEzT9KeypadView = null;
		mEzTouchTrickView = null;
		mEnterPasswordLabel = null;
		mBottomBtn = null;
		mInflater = null;
		mContext = null;
		mRoot = null;
		mPasswordViewListener = null;
		mDeleteButton.getBackground();
		mButton12Bg = null;
		mButton12BackBg = null;
		mDeleteButton = null;
	}

	/**
	 * Forwards the keypad's finger-up event together with the current password.
	 */
	@Override
	public void onFingerUp() {
		if (mPasswordViewListener != null) {
			mPasswordViewListener.onFingerUp(getPassword());
		}
	}

	/**
	 * Adds the drawable as a new ImageView at child index 1 of the inflated root, aligned to the
	 * label's top and centered horizontally. Each call adds another view rather than replacing an
	 * earlier one.
	 */
	public void setViewBackground(Drawable bg) {
		if (mRoot != null) {
			ImageView view = new ImageView(mContext);
			view.setBackgroundDrawable(bg);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_TOP, R.id.enter_password_label);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mRoot.addView(view, 1, params);
		}
	}

}
