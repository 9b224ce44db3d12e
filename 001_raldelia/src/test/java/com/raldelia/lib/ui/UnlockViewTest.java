/*
 * Drives the unlock view inside a small activity by dispatching MotionEvents at the centres of its
 * keypad keys, running the main looper between steps. A single test walks through several
 * behaviours in turn. These are digits entered by taps and by one drag across keys, the four-digit
 * limit, delete and a long press that clears, the emergency key, masking in password mode, and
 * disabled input. Each step checks the password the view reports and the listener calls in their
 * order, so every step depends on the state the previous one left.
 */
package com.raldelia.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.raldelia.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The unlock view in an Activity, fed real MotionEvents on its keypad. */
@RunWith(RobolectricTestRunner.class)
public class UnlockViewTest {

	/** The README's example, as written there. */
	public static class PinActivity extends Activity implements RaldeLiaPaawordUnlockView.PasswordViewListener {
		/**
		 * Left package-visible so the test can read the view and swap its listener.
		 */
		RaldeLiaPaawordUnlockView mUnlock;
		String mPin;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mUnlock = new RaldeLiaPaawordUnlockView(this);
			mUnlock.setPasswordViewListener(this);
			setContentView(mUnlock);
		}

		@Override
		public void afterPasswordChanged(String pin) {
			// Shorter intermediate changes are ignored, so mPin stays null until a full four-digit
			// PIN arrives.
			if (pin.length() == 4) {
				mPin = pin;
			}
		}

		@Override
		public void onActionClicked() {
		}

		@Override
		public void onDeleteClick() {
		}

		@Override
		public void onFingerUp(String pin) {
		}
	}

	/**
	 * Each listener call is kept in order as a short string; heardSince reads the part after a
	 * mark.
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Must be set before touch or tap, which read key positions from its children and dispatch to
	 * it.
	 */
	private View keypad;

	private static void idleFor(long millis) {
		// Runs main-looper tasks due within the given time while advancing the clock; idleFor(0)
		// runs only what is already due.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void touch(int action, int key) {
		View view = keypad.findViewById(key);
		// The event points at the key's middle, computed from its left and top within its parent,
		// with downTime 0 and no meta state.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getLeft() + view.getWidth() / 2f,
				view.getTop() + view.getHeight() / 2f, 0);
		keypad.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(int... keys) {
		for (int key : keys) {
			touch(MotionEvent.ACTION_DOWN, key);
			touch(MotionEvent.ACTION_UP, key);
			// Running due tasks after each tap lets work posted by one key finish before the next
			// key is pressed.
			idleFor(0);
		}
	}

	private List<String> heardSince(int from) {
		return new ArrayList<String>(heard.subList(from, heard.size()));
	}

	@Test
	public void tapsAndDragsEnterFourDigitsThatDeleteMaskAndDisableAct() {
		PinActivity activity = Robolectric.buildActivity(PinActivity.class).setup().get();
		RaldeLiaPaawordUnlockView unlock = activity.mUnlock;
		keypad = unlock.findViewById(R.id.call_keypad);
		// another keypad's full key set leaves this one's emergency and delete keys to their clicks
		new SnsUIT9KeypadView(activity).setFullKeypad();
		tap(R.id.dial_one, R.id.dial_two, R.id.dial_three, R.id.dial_four);
		assertNull("the fourth digit's change comes 100 ms later", activity.mPin);
		idleFor(100);
		assertEquals("the README's listener reads the PIN", "1234", activity.mPin);

		unlock.setPasswordViewListener(new RaldeLiaPaawordUnlockView.PasswordViewListener() {
			public void afterPasswordChanged(String s) {
				heard.add("changed " + s);
			}

			public void onActionClicked() {
				heard.add("action");
			}

			public void onDeleteClick() {
				heard.add("delete");
			}

			public void onFingerUp(String pass) {
				heard.add("up " + pass);
			}
		});
		tap(R.id.dial_five);
		// With four digits held, the fifth tap brings only the finger-up report carrying the
		// unchanged "1234", with no change call.
		assertEquals("a fifth digit is ignored", Arrays.asList("up 1234"), heardSince(0));
		tap(R.id.dial_del);
		assertEquals("123", unlock.getPassword());
		touch(MotionEvent.ACTION_DOWN, R.id.dial_del);
		// Holding for the long-press timeout plus 100 ms lets the long-press callback run before
		// the finger lifts.
		idleFor(ViewConfiguration.getLongPressTimeout() + 100);
		touch(MotionEvent.ACTION_UP, R.id.dial_del);
		assertEquals("a long press clears all", "", unlock.getPassword());
		int mark = heard.size();
		// Delete on an empty password still calls onDeleteClick and then reports an empty change.
		tap(R.id.dial_del);
		assertEquals(Arrays.asList("delete", "changed "), heardSince(mark));

		mark = heard.size();
		// One down-move-up gesture over six, five and eight enters each key once, in the order
		// crossed, and reports "up 658" on release; the second event over six adds nothing.
		touch(MotionEvent.ACTION_DOWN, R.id.dial_six);
		touch(MotionEvent.ACTION_MOVE, R.id.dial_six);
		touch(MotionEvent.ACTION_MOVE, R.id.dial_five);
		touch(MotionEvent.ACTION_MOVE, R.id.dial_eight);
		touch(MotionEvent.ACTION_UP, R.id.dial_eight);
		assertEquals(Arrays.asList("changed 6", "changed 65", "changed 658", "up 658"), heardSince(mark));
		tap(R.id.dial_seven);
		// As with the first PIN, the fourth digit's change arrives only after the 100 ms delay.
		idleFor(100);
		assertEquals("6587", unlock.getPassword());
		assertEquals("changed 6587", heard.get(heard.size() - 1));

		mark = heard.size();
		tap(R.id.dial_emer);
		assertEquals(Arrays.asList("action"), heardSince(mark));

		// A long press clears "6587" so the password-mode step starts from empty.
		touch(MotionEvent.ACTION_DOWN, R.id.dial_del);
		idleFor(ViewConfiguration.getLongPressTimeout() + 100);
		touch(MotionEvent.ACTION_UP, R.id.dial_del);
		unlock.setPasswordMode(true);
		tap(R.id.dial_two, R.id.dial_nine);
		// In password mode passwordEntry2 shows a mask rather than the second digit, while
		// getPassword still returns the real digits.
		assertEquals("*", ((TextView) unlock.findViewById(R.id.passwordEntry2)).getText().toString());
		assertEquals("29", unlock.getPassword());

		unlock.setEnable(false);
		// Once the view is disabled, a tap leaves the password unchanged.
		tap(R.id.dial_three);
		assertEquals("29", unlock.getPassword());
	}
}
