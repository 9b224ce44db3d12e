/*
 * Builds the host's main screen. A background thread copies the plugins, loads each file in the
 * plugin folder and turns each plugin's parsed activities into AppItem entries. It then posts
 * splashGone to the UI thread, which hides the splash, sets up the search bar when the search
 * plugin was found, pages the items into grids of eight, and may open a plugin named in the launch
 * intent. mHandler runs a delayed update-service start and, while the screen is resumed, a timer
 * that rotates hot search words in the title.
 */
package com.raldelia.gongjudashi.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;
import com.ryg.utils.DLUtils;
import com.raldelia.gongjudashi.R;
import com.raldelia.gongjudashi.RemoteFragmentManager;
import com.raldelia.gongjudashi.host.adapter.AppsAdapter;
import com.raldelia.gongjudashi.host.adapter.CenterPanelPagerAdapter;
import com.raldelia.gongjudashi.host.bean.AppItem;
import com.raldelia.gongjudashi.host.searchplugin.GetHotKeyBaseTask;
import com.raldelia.gongjudashi.host.searchplugin.GetHotKeyTask;
import com.raldelia.gongjudashi.host.view.indicator.CirclePageIndicator;
import com.raldelia.gongjudashi.util.ApkSimpleParser;
import com.raldelia.gongjudashi.util.ConnectionUtil;
import com.raldelia.gongjudashi.util.Constants;
import com.raldelia.gongjudashi.util.FileUtil;
import com.raldelia.gongjudashi.util.Util;
import com.raldelia.lib.recommend.RecommendUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener
{

	/**
	 * Grid cells per apps page; loadPageApps divides the item count by this, rounding up, to get
	 * the page count.
	 */
	public static final int APPS_COUNT_IN_PAGE = 8;
	private static final String TAG = "MainActivity";
	private RelativeLayout mCenterPanel;
	private ViewPager mViewPager;// 装载"搜索"和"应用"页面的ViewPager
	private LinearLayout mIndicator;
	private ViewPager mAppsViewPager;// 插件应用的ViewPager
	private CenterPanelPagerAdapter mPagerAdaper;
	/**
	 * Filled on the loader thread and read by splashGone on the UI thread; showEmpty sets it to an
	 * empty list, so loadPageApps gets a list on the no-folder and no-files paths too.
	 */
	List<AppItem> mItems;// 插件应用集合
	private MyViewPagerAdapter myViewPagerAdapter;
	
	/**
	 * Message code that starts the host update service; tryCheckUpdate sends it with a one-minute
	 * delay.
	 */
	private static final int MSG_TRY_CHECK = 1;
	/**
	 * Message code that shows a random hot word and reschedules itself; each sender removes
	 * pending copies first, so at most one is queued.
	 */
	private static final int MSG_UPDATE_HOTKEY = 2;
	/**
	 * 热点词的刷新频率，每12秒钟随机刷一个
	 */
	private static final int UPDATE_HOTKEY_FREQUEEN = 12 * 1000;
	/**
	 * Set on the loader thread when the search plugin's package is found; gates initSearch, the
	 * restart in onResume and the MSG_UPDATE_HOTKEY handling.
	 */
	private boolean mSearchExist;
	private TextView mTitleTv;
	AdView mBanner;

	private List<AppsAdapter> mGridViewAdapters = new ArrayList<AppsAdapter>();// 分别装载着AppsAdapter的集合，里面分别存储着所有插件应用的信息

	/**
	 * Set by the GetHotKeyTask listener; while null or empty, MSG_UPDATE_HOTKEY changes nothing
	 * and does not reschedule itself.
	 */
	List<String> mHotKeys;
	int mScreenHeight;
	int mScreenWidth;
	private View mSplash;
	boolean mFirstInit = false;

	/**
	 * 应用的页面 1 2 3 4 5 6 7 8 9 .... ..... ....
	 */
	private List<View> mAllViews = new ArrayList<View>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getContext().setContentView(R.layout.activity_main);
		// Empties the shared fragment registry before this screen is built, only when its list is
		// non-null.
		if (RemoteFragmentManager.getInstance().getFragments() != null) {
			RemoteFragmentManager.getInstance().clear();
		}

		// The metrics must be read before initViews, which derives the apps pager height from
		// mScreenWidth.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		initViews();

		// initData returns at once; its thread posts splashGone when loading is done, so the
		// plugin pages are filled in later.
		initData();
		tryCheckUpdate();
		Util.showRateDialog(getContext());
		RecommendUtils.getInstance(this).showOnLineSnsDialog(this);
		// Shortcut creation can throw InterruptedException, which is only logged.
		try {
			Util.createAppShotcut(MainActivity.this);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { // 处理按钮的点击事件
		switch (item.getItemId()) {

		case android.R.id.home:
			// The home button opens the sliding menu from MenuBaseActivity instead of navigating
			// up.
			slidingMenu.showMenu();
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the center pager on each resume while the shared registry holds fragments, so
		// the panel shows its current contents.
		if (RemoteFragmentManager.getInstance().getFragments().size() != 0) {
			initCenterPanel();
		}
		// Restarts the hot-word rotation 6 seconds after resume; removing the pending message
		// first keeps repeated resumes from stacking timers.
		if (mSearchExist) {
			mHandler.removeMessages(MSG_UPDATE_HOTKEY);
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_HOTKEY, 6 * 1000);
		}
		mBanner.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the rotation while paused; onResume restarts it.
		mHandler.removeMessages(MSG_UPDATE_HOTKEY);
		mBanner.pause();
	}

	private void initViews() {
		mCenterPanel = (RelativeLayout) getContext().findViewById(R.id.center_panel);
		mViewPager = (ViewPager) getContext().findViewById(R.id.viewpager);
		mIndicator = (LinearLayout) getContext().findViewById(R.id.indicator);
		mTitleTv = (TextView) getContext().findViewById(R.id.title_tv);
		mSplash = getContext().findViewById(R.id.splash_layout);

		// 初始化应用集合的ViewPager
		mAppsViewPager = (ViewPager) getContext().findViewById(R.id.apps_viewpager);
		// The apps pager height follows the screen width: on a 1080-pixel-wide screen it becomes
		// 1080 / 2 + 30 = 570 pixels.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAppsViewPager.getLayoutParams();// 主动修改ViewPager的高度
		params.height = mScreenWidth / 2 + 30;
		mAppsViewPager.setLayoutParams(params);
		mBanner = (AdView)findViewById(R.id.ad);
		mBanner.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Copying, loading and parsing run off the UI thread; both the empty and the non-empty
		// branch end by posting splashGone through mHandler.
		new Thread() {
			@Override
			public void run() {
				super.run();

				try {
					// A copy failure is only logged; the scan goes on with whatever the folder
					// already holds.
					FileUtil.copyPlugIn(getContext());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// 查找出存放插件的文件夹
				File folder = new File(getContext().getApplicationInfo().dataDir + File.separator + Constants.PLUGIN_FOLDER);
				if (!folder.exists()) {// 如果文件夹不存在，显示空页面
					showEmpty();
				} else {
					String[] files = folder.list();
					if (files == null || files.length == 0) {
						showEmpty();
					} else {
						mItems = new ArrayList<AppItem>();
						for (int i = 0; i < files.length; i++) {
							// 遍历文件夹，分别加载插件
							String path = folder.getAbsolutePath() + File.separator + files[i];
							// Every file name in the folder is loaded by full path, with no filter
							// on extension, before its package info is read.
							DLPluginManager.getInstance(getContext()).loadApk(path);
							// 获得PackageInfo，然后从其中找出加载的Apk插件的信息
							PackageInfo info = DLUtils.getPackageInfo(getContext(), path);
							DLPluginManager pluginManager = DLPluginManager.getInstance(getContext());
							// Each loaded plugin except one carrying the host's own package runs
							// an init activity named package + ".ActivityInit", e.g. package a.b
							// starts a.b.ActivityInit.
							if (info != null && !"com.raldelia.gongjudashi.host".equals(info.packageName)) {
								// 启动插件的初始化Activity
								pluginManager.startPluginActivity(getContext(),
										new DLIntent(info.packageName, info.packageName + ".ActivityInit"));
							}
							//查找是否存在search插件,mSearchExist = true 则代表有search插件
							if (info != null && "com.raldelia.gongjudashi.plugin.search".equals(info.packageName)) {
								mSearchExist = true;

							}
							// Every activity the parser returns for this APK becomes one AppItem,
							// so one plugin can fill several grid cells; pName comes from the
							// package info and launcherCls from the parsed activity.
							if (info != null) {
								ApkSimpleParser parser = new ApkSimpleParser();

								List<ApkSimpleParser.ApkDetail> details = parser.parsetApkDetailInfo(getContext(), new File(path), "App", true);
								if (details != null && details.size() > 0) {
									for (ApkSimpleParser.ApkDetail detail : details) {
										AppItem item = new AppItem();
										item.name = (String) detail.label;
										item.icon = detail.icon;
										item.pName = info.applicationInfo.packageName;
										item.launcherCls = detail.name;
										mItems.add(item);
									}
								}
							}
						}
						// Posted only after every file is processed, so splashGone pages the
						// complete list.
						mHandler.post(splashGone);
					}

				}
			}
		}.start();

	}

	/**
	 * Created with the activity, so posted runnables and messages run on the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_TRY_CHECK:
				// The update service is started through the plugin manager under the host's own
				// package name.
				DLIntent dlIntent = new DLIntent("com.raldelia.gongjudashi.host", "com.raldelia.gongjudashi.host.service.HostUpdateService");
				DLPluginManager.getInstance(getContext()).startPluginService(getContext(), dlIntent);
				break;
			case MSG_UPDATE_HOTKEY:
				if (mSearchExist)
					if ((mHotKeys != null && mHotKeys.size() > 0)) {
						// Math.random() lies in [0, 1), so index is within 0..size-1; with 5 words
						// and 0.73 it is (int) 3.65 = 3.
						int index = (int) (Math.random() * mHotKeys.size());
						mTitleTv.setText(mHotKeys.get(index));
						// Rescheduled only while words exist, so the 12-second chain stops when
						// the list is empty.
						mHandler.removeMessages(MSG_UPDATE_HOTKEY);
						mHandler.sendEmptyMessageDelayed(MSG_UPDATE_HOTKEY, UPDATE_HOTKEY_FREQUEEN);
					}
				break;

			default:
				break;
			}
		}
	};
	Runnable splashGone = new Runnable() {

		@Override
		public void run() {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_out);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mSplash.setVisibility(View.GONE);
				}
			});
			// Animates only a splash that is still visible; the listener hides it when the
			// animation ends.
			if (mSplash.getVisibility() == View.VISIBLE) {
				mSplash.startAnimation(anim);
			}
			// Search setup comes first, then the pages are built from mItems, which the loader
			// thread set before posting.
			initSearch();
			loadPageApps(mItems);
			// 根据启动参数跳转到指定插件
			if (getContext().getIntent() != null) {
				String pName = null;
				String cName = null;
				// A plugin is opened only when both the package and the class extras are
				// non-empty.
				if (!TextUtils.isEmpty(getContext().getIntent().getStringExtra("ext_launch_pname"))) {
					pName = getContext().getIntent().getStringExtra("ext_launch_pname");
				}
				if (!TextUtils.isEmpty(getContext().getIntent().getStringExtra("ext_launch_cname"))) {
					cName = getContext().getIntent().getStringExtra("ext_launch_cname");
				}
				if (pName != null && cName != null) {
					//开始跳转
					DLPluginManager pluginManager = DLPluginManager.getInstance(getContext());
					pluginManager.startPluginActivity(getContext(), new DLIntent(pName, cName));
				}
			}
		}

	};

	/**
	 * 初始化搜索插件
	 */
	private void initSearch() {
		// Without the search plugin the title bar keeps its default look and gets no click
		// handler.
		if (mSearchExist) {
			findViewById(R.id.top_bar).setBackgroundResource(R.drawable.search_title);
			findViewById(R.id.search_icon).setVisibility(View.VISIBLE);
			mTitleTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			mTitleTv.setTextColor(0x40FFFFFF);// 半透明的白色
			mTitleTv.setText(R.string.go_search);
			findViewById(R.id.top_bar).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DLPluginManager pluginManager = DLPluginManager.getInstance(getContext());
					pluginManager.startPluginActivity(getContext(), new DLIntent("com.raldelia.gongjudashi.plugin.search", ".SearchMain"));

				}
			});
			GetHotKeyTask hotKeyTask = new GetHotKeyTask(getContext());
			// Local and fetched lists both go through updateHotKey; whichever arrives replaces
			// mHotKeys and shows a word at once, restarting the rotation.
			hotKeyTask.setGetListListener(new GetHotKeyBaseTask.GetListListener() {

				@Override
				public void onGetLocalList(Object result) {
					updateHotKey(result);
				}

				@Override
				public void onGetList(Object result) {
					updateHotKey(result);
				}

				private void updateHotKey(Object result) {
					// Non-list results are ignored; the cast assumes the elements are strings.
					if (result != null && result instanceof List<?>) {
						mHotKeys = (List<String>) result;
						mHandler.removeMessages(MSG_UPDATE_HOTKEY);
						mHandler.sendEmptyMessage(MSG_UPDATE_HOTKEY);
					}
				}
			});
			hotKeyTask.execute("");

		}
	}

	/**
	 * An empty list makes loadPageApps build zero pages, and the splash is still dismissed.
	 */
	private void showEmpty() {
		mItems = new ArrayList<AppItem>();
		mHandler.post(splashGone);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 清除所有已用过的插件
		RemoteFragmentManager.getInstance().clear();
		mBanner.destroy();
	}

	/**
	 * A new adapter is made on each call and filled with the registry's current fragments, then
	 * the indicator is bound to the pager.
	 */
	private void initCenterPanel() {
		mPagerAdaper = new CenterPanelPagerAdapter(getSupportFragmentManager());
		mPagerAdaper.setFragments(RemoteFragmentManager.getInstance().getFragments());
		mViewPager.setAdapter(mPagerAdaper);
		mCenterPanel.setVisibility(View.VISIBLE);
		initIndicator();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked grid cell's AppItem gives the package and activity class that are started.
		AppItem item = (AppItem) parent.getAdapter().getItem(position);
		DLPluginManager pluginManager = DLPluginManager.getInstance(getContext());
		pluginManager.startPluginActivity(getContext(), new DLIntent(item.pName, item.launcherCls));
	}

	private void initIndicator() {
		CirclePageIndicator cicleIndicator = (CirclePageIndicator) getContext().findViewById(R.id.circle_indicator);
		cicleIndicator.setViewPager(mViewPager);
	}

	/**
	 * 有网络时尝试检测更新
	 */
	private void tryCheckUpdate() {
		ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// Without an available network nothing is stored, so the next onCreate checks again.
		if (null != networkInfo && networkInfo.isAvailable()) {
			SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
			long lastUpdate = pref.getLong(ConnectivityChangeListener.PREF_KEY_LAST_UPDATE, 0);
			// Rechecks when more than 34,560,000 ms (9.6 hours) have passed, when the stored time
			// is now or in the future (clock moved back, or the first run with the default 0 only
			// if the clock is near zero), or when on Wi-Fi and the last recorded check was not on
			// Wi-Fi.
			if (System.currentTimeMillis() - lastUpdate > 34560000L || System.currentTimeMillis() - lastUpdate <= 0
					|| (ConnectionUtil.isInWifiNetwork(getContext()) && !pref.getBoolean("host_last_update_request_in_wifi", false))) {
				MobclickAgent.updateOnlineConfig(getContext());
				// The time and the Wi-Fi flag are saved before the delayed start, so the 9.6-hour
				// window runs from now and a later Wi-Fi launch can recheck once.
				pref.edit().putLong(ConnectivityChangeListener.PREF_KEY_LAST_UPDATE, System.currentTimeMillis())
						.putBoolean("host_last_update_request_in_wifi", ConnectionUtil.isInWifiNetwork(getContext())).commit();

				mHandler.sendEmptyMessageDelayed(MSG_TRY_CHECK, 60 * 1000);//延缓一分钟
			}

		}
	}

	/**
	 * 加载所有的应用插件页面
	 * 
	 * @param list
	 */
	private void loadPageApps(List<AppItem> list) {
		// With 8 items the formula below gives (8 + 7) / 8 = 1 page, with 9 items 2 pages and with
		// none 0 pages.
		int appSize = list.size();
		// 计算需要的page的数量 appSize/8向上取整
		int pageCount = (appSize + APPS_COUNT_IN_PAGE - 1) / APPS_COUNT_IN_PAGE;
		Log.d(TAG, "pageCount: " + pageCount);

		// Old adapters and pages are dropped first, so repeated calls do not pile up pages.
		mGridViewAdapters.clear();
		mAllViews.clear();

		// 生成pageCount数量的页面
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < pageCount; ++i) {
			View pageView = inflater.inflate(R.layout.apps_page, null);
			GridView gridView = (GridView) pageView.findViewById(R.id.apps_page);
			gridView.setOnItemClickListener(this);

			AppsAdapter adapter = new AppsAdapter(getContext());
			// Each adapter gets the full list plus its page index; choosing that page's slice is
			// up to AppsAdapter.
			adapter.setAppItems(list, i);
			gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			mGridViewAdapters.add(adapter);
			mAllViews.add(pageView);
		}

		myViewPagerAdapter = new MyViewPagerAdapter();
		mAppsViewPager.setAdapter(myViewPagerAdapter);
		myViewPagerAdapter.notifyDataSetChanged();
		CirclePageIndicator cicleIndicator = (CirclePageIndicator) getContext().findViewById(R.id.apps_circle_indicator);
		cicleIndicator.setViewPager(mAppsViewPager);
		// The dots are hidden when there is at most one page.
		if (mAllViews.size() <= 1) {
			cicleIndicator.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Serves the prebuilt pages in mAllViews; each page object is its own view, which
	 * isViewFromObject relies on.
	 */
	private class MyViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mAllViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view from mAppsViewPager, the pager this adapter is set on.
			mAppsViewPager.removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mAllViews.get(position), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			return mAllViews.get(position);
		}
	}

	/**
	 * 测试友盟在线参数
	 */
	private void testUmeng() {

		// 从网络获取参数
		MobclickAgent.updateOnlineConfig(getContext());

		// 获取友盟在线参数
		String value = MobclickAgent.getConfigParams(getContext(), "abc");

		// Shows the online parameter "abc" in a short toast, or a fixed message when its value is
		// empty.
		if (value.equals("")) {
			Toast.makeText(getContext(), "Get No Online Params", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getContext(), "Online Params:" + value, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 测试跳转webview
	 */
	private void testWebView() {
		// Builds an intent for the host's web page activity with URL and TITLE extras.
		DLIntent dlIntent = new DLIntent("com.raldelia.gongjudashi.host", "com.raldelia.gongjudashi.host.WebSiteActivity");
		dlIntent.putExtra("URL", "http://www.baidu.com");
		dlIntent.putExtra("TITLE", "百度");
		DLPluginManager pluginManager = DLPluginManager.getInstance(getContext());
	}
}
