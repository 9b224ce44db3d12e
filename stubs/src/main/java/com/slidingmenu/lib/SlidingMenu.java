/*
 * Stand-in for the sliding menu library (com.slidingmenu.lib, not served): the menu view lies behind
 * the content view; showMenu() shows it and slides the content aside, leaving the behind offset of
 * the content in sight. The drawn effects of a real sliding menu (shadows, fading, scroll scale,
 * touch modes) are not reproduced: their setters take the values and change nothing.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mMenu;
	private View mContent;
	private int mBehindOffset;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMenu(View menu) {
		removeView(mMenu);
		mMenu = menu;
		mMenu.setVisibility(View.INVISIBLE);
		addView(mMenu, 0);
	}

	public void setContent(View content) {
		removeView(mContent);
		mContent = content;
		addView(mContent);
	}

	public void showMenu() {
		mMenu.setVisibility(View.VISIBLE);
		mContent.setTranslationX(getWidth() - mBehindOffset);
	}

	public void setBehindOffset(int behindOffset) {
		mBehindOffset = behindOffset;
	}

	public void setMode(int mode) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSecondaryShadowDrawable(int resId) {
	}

	public void setFadeEnabled(boolean enabled) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setBehindScrollScale(float scale) {
	}

	public void setTouchModeAbove(int mode) {
	}
}
