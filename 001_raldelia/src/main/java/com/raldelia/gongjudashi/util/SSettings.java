/*
 * Stores app preferences as strings in one SharedPreferences file named "pref" and is reached
 * through a process-wide singleton. Each flag is saved as the text "true" or "false", and
 * getSetting returns "true" for any key that was never written. As a result every boolean option
 * starts on, and for numeric or text values "true" is a sentinel meaning unset. Several getters
 * map that sentinel to a default (0, null or THEME_LIGHT), and read-once flags write "false" as
 * soon as they are read.
 */
package com.raldelia.gongjudashi.util;

import android.content.Context;

import java.util.Date;

public class SSettings{

	private static final String PREF = "pref";
	
	private static final String GOOGLE_CHANNEL = "Google";
	
	private static final String KEY_FLOATVIEW_ON = "float_view_on";
	private static final String KEY_FLOATANIMATION_ON = "float_animation_on";
	private static final String KEY_PAGER_ANIMATION_ON = "pager_animation_on";
	private static final String KEY_LIST_ANIMATION_ON = "list_animation_on";
	private static final String KEY_HIDE_TOP_BOTTOM = "hide_top_bottom";
	private static final String KEY_FIRST_IGNORED = "first_ignored";
	private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_SHOW_ENABLE_INFO = "show_enable_info";
	private static final String KEY_SHOW_DISABLE_INFO = "show_disable_info";
	private static final String KEY_LAST_LAUNCH_TIME = "last_launch_time";
	private static final String KEY_CREATE_SHORTCUT = "create_short_cut";
	private static final String KEY_THEME = "theme";
	private static final String KEY_LAST_VIEW_MORE_FREE = "last_view_more_free";

	
	public static final String THEME_DARK = "themeDark";
	public static final String THEME_LIGHT = "themeLight";
	public static final String THEME_LIGHT_ACTIONBAR_DARK = "themeLightDarkActionBar";
	
	private static final String TRUE = "true";
	private static final String FALSE = "false";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits easily in int arithmetic before widening to
	 * long.
	 */
	public static final long MORE_FREE_MAX_BETWEEN = 24 * 60 * 60 *1000; // one day
	
	private static SSettings mSettings;

	private Context mContext;

	private SSettings() {

	}

	private SSettings(Context context) {
		this.mContext = context;
	}

	/**
	 * The first Context passed in is kept, and later calls reuse it whatever context they pass.
	 */
	public static SSettings getInstance(Context context) {
		if (mSettings == null) {
			mSettings = new SSettings(context);
		}
		return mSettings;
	}

    public boolean isListAnimationOn(){
        return TRUE.equals(getSetting(KEY_LIST_ANIMATION_ON));
    }
    
    public void toggleListAnimationState(){
        saveListAnimationState(!isListAnimationOn());
    }
    
    public void saveListAnimationState(boolean on){
        saveSettings(KEY_LIST_ANIMATION_ON, on?TRUE:FALSE);
    }
    
    public boolean isPagerAnimationOn(){
        return TRUE.equals(getSetting(KEY_PAGER_ANIMATION_ON));
    }
    
    public void togglePagerAnimationState(){
        savePagerAnimationState(!isPagerAnimationOn());
    }
    
    public void savePagerAnimationState(boolean on){
        saveSettings(KEY_PAGER_ANIMATION_ON, on?TRUE:FALSE);
    }
    

    public boolean isTopBottomCanHide(){
        return TRUE.equals(getSetting(KEY_HIDE_TOP_BOTTOM));
    }
    
    public void toggleTopBottomCanHideState(){
        saveTopBottomCanHideState(!isTopBottomCanHide());
    }
    
    public void saveTopBottomCanHideState(boolean on){
        saveSettings(KEY_HIDE_TOP_BOTTOM, on?TRUE:FALSE);
    }
    
    public boolean canFirstIngoreDialogShow(){
        // Read-once flag: the first call sees the unset sentinel, returns true and stores false,
        // so every later call returns false.
        boolean show = TRUE.equals(getSetting(KEY_FIRST_IGNORED));
        saveSettings(KEY_FIRST_IGNORED, FALSE);
        return show;
    }
    
    public boolean isShowDisableInfo(){
        return TRUE.equals(getSetting(KEY_SHOW_DISABLE_INFO));
    }
    
    public void setShowDisableInfo(boolean show){
         saveSettings(KEY_SHOW_DISABLE_INFO, show?TRUE:FALSE);
    }
    
    public boolean isShowEnableInfo(){
        return TRUE.equals(getSetting(KEY_SHOW_ENABLE_INFO));
    }
    
    public void setShowEnableInfo(boolean show){
         saveSettings(KEY_SHOW_ENABLE_INFO, show?TRUE:FALSE);
    }
    
    public long getLastLaunchTime() {
        String timeStr = getSetting(KEY_LAST_LAUNCH_TIME);
        // The unset sentinel reads as 0; otherwise the stored millisecond value is parsed.
        return TRUE.equals(timeStr) ? 0 : Long.parseLong(timeStr);
    }

    public boolean createShortcut(){
        // Uses the same read-once pattern as canFirstIngoreDialogShow, so only the first call ever
        // returns true.
        boolean show = TRUE.equals(getSetting(KEY_CREATE_SHORTCUT));
        saveSettings(KEY_CREATE_SHORTCUT, FALSE);
        return show;
    }

    public void setLastLaunchTime(long time) {
        saveSettings(KEY_LAST_LAUNCH_TIME, String.valueOf(time));
    }
    
    public boolean isFloatViewTurnOn(){
        return TRUE.equals(getSetting(KEY_FLOATVIEW_ON));
    }
    
    public void toggleFloatViewState(){
        saveFloatViewState(!isFloatViewTurnOn());
    }
    
    public void saveFloatViewState(boolean on){
        saveSettings(KEY_FLOATVIEW_ON, on?TRUE:FALSE);
    }

    public boolean isFloatAnimationOn(){
        return TRUE.equals(getSetting(KEY_FLOATANIMATION_ON));
    }
    
    public void toggleFloatAnimationState(){
        saveFloatAnimationState(!isFloatAnimationOn());
    }
    
    public void saveFloatAnimationState(boolean on){
        saveSettings(KEY_FLOATANIMATION_ON, on?TRUE:FALSE);
    }
    

    // 0 on the very first call, -1 once the user has rated, otherwise the stored time
    public long getFirstLaunchTime() {
        String tmp = getSetting(KEY_FIRST_LAUNCH_TIME);
        long result = 0;
        // On the first call this records the current time and returns 0, so callers see 0 once and
        // the stored time on later calls.
        if (TRUE.equals(tmp)) {
            result = 0;
            saveSettings(KEY_FIRST_LAUNCH_TIME, String.valueOf(new Date().getTime()));
        } else if(FALSE.equals(tmp)) {
            // saveRated stores "false", which turns this key into a permanent -1 marker until
            // saveFirstLaunchTime overwrites it.
            result = -1;
        } else {
            result = Long.parseLong(tmp);
        }
        return result;
    }

    public void saveFirstLaunchTime(){
        saveSettings(KEY_FIRST_LAUNCH_TIME, String.valueOf(new Date().getTime()));
    }
    
    public void saveRated() {
        saveSettings(KEY_FIRST_LAUNCH_TIME, FALSE);
    }
    
    public String getPassword(){
        // An unset key returns null, meaning no password has been set.
        return TRUE.equals(getSetting(KEY_PASSWORD)) ? null
                : getSetting(KEY_PASSWORD);
    }

    public void setPassword(String pwd) {
        saveSettings(KEY_PASSWORD, pwd);
    }

    public String getTheme(){
        // An unset theme falls back to THEME_LIGHT.
        return TRUE.equals(getSetting(KEY_THEME)) ? THEME_LIGHT
                : getSetting(KEY_THEME);
    }

    public void setTheme(String theme) {
        saveSettings(KEY_THEME, theme);
    }

    public boolean isBeyondMaxViewFree(){
    	// Unset means 0, so the first check measures from the epoch and reports that the limit is
    	// exceeded.
    	long last = TRUE.equals(getSetting(KEY_LAST_VIEW_MORE_FREE)) ? 0
                : Long.parseLong(getSetting(KEY_LAST_VIEW_MORE_FREE));
    	long now = new Date().getTime();
    	// For example, last = 1,000,000 and now = 87,400,001 give a gap of 86,400,001 ms, just
    	// over one day, so the result is true; a negative gap from a clock set back is also true.
    	return now - last > MORE_FREE_MAX_BETWEEN || now - last < 0;

    }
    
    public void saveLastViewFree(long time) {
        saveSettings(KEY_LAST_VIEW_MORE_FREE, String.valueOf(time));
    }

	private void saveSettings(String key, String value) {
        // commit() writes synchronously, so the calling thread waits until the preference file is
        // saved.
        mContext.getSharedPreferences(PREF, 0).edit().putString(key, value).commit();
    }

    // an unset key reads as TRUE
    private String getSetting(String key) {
        return mContext.getSharedPreferences(PREF, 0).getString(key, TRUE);
    }
}
