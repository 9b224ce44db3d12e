/*
 * Shows recommended apps in a ListView that fills the screen. In onCreate it builds a
 * RecommendGetTask that uses the bundled asset text as the default list and registers itself as
 * the listener. It then calls the task's onPreExecute directly, so the stored or asset JSON is
 * parsed on the UI thread and delivered to onGetLocalList. Both listener callbacks lead to
 * doUpdate, which appends a last "more" entry and hands the list to the adapter. A tap calls that
 * entry's downloadApp.
 */
package com.raldelia.lib.recommend;

import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.raldelia.lib.R;
import com.raldelia.lib.asyncimage.AsyncUtil;
import com.raldelia.lib.recommend.GetListBaseTask.GetListListener;
import com.raldelia.lib.recommend.bean.FreeApp;
import com.raldelia.lib.recommend.bean.SnsApp;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class RecommendActivity extends SherlockActivity implements
		GetListListener, OnItemClickListener {

	/**
	 * Package name of the added last entry; RecommendAdapter maps the same value to its bundled
	 * "more" icon.
	 */
	public static final String PNAME_MORE = "com.raldelia";

	public static final String EXT_THEME = "ext_theme";
	public static final int THEME_LIGHT = 0;
	public static final int THEME_DARK = 1;
	public static final int THEME_LIGHT_DARK_TITLE = 2;

	RecommendAdapter mRecommendAdapter;
	RecommendGetTask mRecommendGetTask;
	ListView mListView;
	/**
	 * The same list instance the adapter shows, so positions in onItemClick index the displayed
	 * rows.
	 */
	private List<FreeApp> mFreeApps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int theme = THEME_LIGHT;

		if (getIntent() != null) {
			theme = getIntent().getIntExtra(EXT_THEME, THEME_LIGHT);
		}

		switch (theme) {
		default:
			break;
		}

		Display dis = getWindow().getWindowManager().getDefaultDisplay();
		AsyncUtil.getInstance(this).mScreenHeight = dis.getHeight();
		AsyncUtil.getInstance(this).mScreenWidth = dis.getWidth();

		// Must be requested before setContentView; the spinner turned on below is switched off in
		// doUpdate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		mListView = new ListView(this);
		setContentView(mListView);
		setSupportProgressBarIndeterminateVisibility(true);

		// The URL is null; only the preference key and the asset text matter here, and the asset
		// text is used when nothing is stored under KEY.
		mRecommendGetTask = new RecommendGetTask(this, null, RecommendGetTask.KEY,
				RecommendGetTask.getTextFromAsset(this, RecommendGetTask.LOCAL_REMS));
		mRecommendGetTask.setGetListListener(this);
		mRecommendAdapter = new RecommendAdapter(this);
		mListView.setAdapter(mRecommendAdapter);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Runs only the task's local step, synchronously: the stored JSON or asset text goes
		// through parseList to onGetLocalList, and an exception there leads to
		// onGetLocalList(null). An empty stored string gives no callback at all.
		mRecommendGetTask.onPreExecute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onGetList(Object result) {
		doUpdate(result);
	}

	@Override
	public void onGetLocalList(Object result) {
		doUpdate(result);
	}
	
	/**
	 * Stops the spinner on every callback, even a null one. A non-null result must be a
	 * RecommendInfo, and the "more" entry is appended to its list in place, so 4 parsed apps
	 * become 5 rows.
	 */
	private void doUpdate (Object result) {
		setSupportProgressBarIndeterminateVisibility(false);
		if (result != null) {
			mFreeApps = ((RecommendInfo) result).items;
			if (mFreeApps != null) {
				mFreeApps.add(createMoreApp());
			}
			mRecommendAdapter.setList(mFreeApps);
			mRecommendAdapter.notifyDataSetChanged();
			mListView.setOnItemClickListener(this);
		}
	}

	private FreeApp createMoreApp() {
		Log.d("cx", "createMoreApp ");
		// Created as an SnsApp like the parsed entries, so a tap on it goes through the same
		// downloadApp call.
		FreeApp more = new SnsApp();
		more.name = getString(R.string.recommend_more);
		more.pName = PNAME_MORE;
		more.isNew = false;
		more.desc = getString(R.string.recommend_more_desc);
		return more;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("cx", "position : " + position + " mFreeApps.size() : " + mFreeApps.size());
		// Ignores clicks before a list is set or on a position past its end.
		if (mFreeApps != null && mFreeApps.size() > position) {
			mFreeApps.get(position).downloadApp(this);
		}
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

}
