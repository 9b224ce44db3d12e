/*
 * Base activity that puts a settings panel behind the content as a left sliding menu and wires its
 * rate, recommend and about entries to one shared click listener. It reports pause and resume to
 * the analytics agent. showFragmentView calls onBeforeShow, showContentView and onAfterShow in
 * that order. All three hooks are empty here, for subclasses to fill.
 */
package com.raldelia.gongjudashi.host;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.raldelia.gongjudashi.R;
import com.raldelia.gongjudashi.util.PackageUtil;
import com.raldelia.gongjudashi.util.SSettings;
import com.raldelia.lib.recommend.RecommendActivity;
import com.umeng.analytics.MobclickAgent;

public abstract class MenuBaseActivity extends SlidingFragmentActivity 
{ 
    /**
     * Protected so subclasses can open it; MainActivity shows it from the home button.
     */
    protected SlidingMenu slidingMenu ;
    ViewGroup mBehindView;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        // The settings layout must be inflated before initView, which looks its text views up in
        // mBehindView.
        mBehindView =  (ViewGroup)getLayoutInflater().inflate(R.layout.settings,null);
        setBehindContentView(mBehindView);
        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setSecondaryShadowDrawable(R.drawable.right_shadow);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // On a 1080-pixel-wide screen, 1080 * 0.33 = 356.4, truncated to 356 pixels of content
        // left visible when the menu is open.
        slidingMenu.setBehindOffset((int) (dm.widthPixels*0.33));
        slidingMenu.setFadeEnabled(true);
        slidingMenu.setFadeDegree(0.4f);
        // A scale of 0 keeps the menu still while the content slides over it.
        slidingMenu.setBehindScrollScale(0.0f);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        initView();
	}
	
	
	private void initView() {
	    tv_rate = (TextView) mBehindView.findViewById(R.id.tv_rate);
	    tv_rate.setOnClickListener(mSettingsListener);
	    tv_about = (TextView) mBehindView.findViewById(R.id.tv_about);
	    tv_about.setOnClickListener(mSettingsListener);
        tv_recommend = (TextView) mBehindView.findViewById(R.id.tv_recommend);
        tv_recommend.setOnClickListener(mSettingsListener);
    }

    private TextView tv_rate;
    private TextView tv_about;
    private TextView tv_recommend;

	/**
	 * The three steps run in fixed order; subclasses override the hooks, not this method.
	 */
	public void showFragmentView(int currentFrame) 
	{
		onBeforeShow(currentFrame);
		showContentView(currentFrame);
		onAfterShow(currentFrame);
	}

	public void showContentView(int currentFrame) 
	{
	}
	
	public void onBeforeShow(int currentFrame)
	{
		
	}
	
	public void onAfterShow(int currentFrame)
	{
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

    private View.OnClickListener mSettingsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_rate:
                    PackageUtil.startDetailInPlay(MenuBaseActivity.this);
                    break;
                case R.id.tv_recommend:
				{
					Intent intent = new Intent();
					intent.setClass(MenuBaseActivity.this,RecommendActivity.class);
					// The theme is read but its result is discarded; the recommend screen always
					// gets THEME_LIGHT (0).
					SSettings.getInstance(MenuBaseActivity.this).getTheme();
					intent.putExtra(RecommendActivity.EXT_THEME, RecommendActivity.THEME_LIGHT);
					startActivity(intent);	
				}
				break;
                case R.id.tv_about:

                    // The about text is formatted with the version name of this app's own package.
                    new AlertDialog.Builder(MenuBaseActivity.this)
                            .setTitle(R.string.dialog_about_title)
                            .setMessage(getString(R.string.dialog_about_msg,PackageUtil.getPackageInfo(MenuBaseActivity.this,getPackageName()).versionName))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                    break;

                default:
                    break;
            }
        }
    };
}
