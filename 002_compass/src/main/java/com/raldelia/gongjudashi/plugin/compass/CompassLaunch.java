/*
 * Shows a compass inside a plugin activity: orientation sensor readings rotate a hand image and
 * become a heading text drawn as a row of per-character images. onCreate reads the locale country,
 * sizes the views from the screen width and shows the initial zero-degree heading. onStart fetches
 * the SensorManager that onResume registers with and onStop unregisters from. Each accepted
 * reading goes through onSensorChanged, which feeds a four-entry history to adjust for the
 * calibration hint, rebuilds the static heading string, redraws it with setPredict2Layout and
 * animates the hand from the angle kept in degressQuondam. The country code chooses between
 * Chinese and English images.
 */
package com.raldelia.gongjudashi.plugin.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ryg.dynamicload.DLBasePluginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class CompassLaunch extends DLBasePluginActivity implements SensorEventListener {
	private static final String TAG = CompassLaunch.class.getSimpleName();

	private LocationManager locationManager;
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	
	private SensorManager sensorManager = null;
	private RotateAnimation rotateAnimation = null;
	private ImageView imgCompass, mLight;
	/**
	 * Holds the negated last accepted heading, which is the angle the hand was last rotated to; a
	 * heading of 30 is stored as -30, so adding a new heading to it gives the change.
	 */
	private float degressQuondam = 0f;
	/**
	 * Recent accepted headings, oldest first, capped at four entries by onSensorChanged and read
	 * by adjust.
	 */
	private LinkedList<Float> degreeList = new LinkedList<Float>();
	/**
	 * One LayoutParams instance, built in initData and shared by every image view added to
	 * predict_ll.
	 */
	private LinearLayout.LayoutParams itemParams;
	private OvershootInterpolator interpolator = new OvershootInterpolator();
	private LinearLayout predict_ll;
	private ImageView mAdjust;
	private String country = "";
	/**
	 * Static, so it keeps its last value across instances; onSensorChanged leaves it unchanged
	 * when no branch assigns it.
	 */
	private static String preindict_str = "";
	
	// 方向文本图片资源
	private static Map<String, Integer> textImgMap = new HashMap<String, Integer>();
	static {
		// Keys are single characters taken from the heading text, plus four direction keys with an
		// "_en" suffix that setPredict2Layout builds for non-Chinese locales.
		textImgMap.put("E", R.drawable.east);
		textImgMap.put("W", R.drawable.west);
		textImgMap.put("S", R.drawable.south);
		textImgMap.put("N", R.drawable.north);
		textImgMap.put("E_en", R.drawable.east_en);
		textImgMap.put("W_en", R.drawable.west_en);
		textImgMap.put("S_en", R.drawable.south_en);
		textImgMap.put("N_en", R.drawable.north_en);
		textImgMap.put("dian", R.drawable.dian);
		textImgMap.put("D", R.drawable.du); // 度
		textImgMap.put("0", R.drawable.num_0);
		textImgMap.put("1", R.drawable.num_1);
		textImgMap.put("2", R.drawable.num_2);
		textImgMap.put("3", R.drawable.num_3);
		textImgMap.put("4", R.drawable.num_4);
		textImgMap.put("5", R.drawable.num_5);
		textImgMap.put("6", R.drawable.num_6);
		textImgMap.put("7", R.drawable.num_7);
		textImgMap.put("8", R.drawable.num_8);
		textImgMap.put("9", R.drawable.num_9);
		textImgMap.put("B", R.drawable.empty);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_compass);
	
		// Read before initUI and initData because both pick images by whether the country equals
		// "CN".
		country = getResources().getConfiguration().locale.getCountry();
		initUI();
		// Runs after initUI since its setPredict2Layout call needs predict_ll already found and
		// itemParams built.
		initData();
	}

	/**
	 * Picks the best provider for these criteria, disabled ones included because enabledOnly is
	 * false, and requests updates with a 10000 ms minimum interval and a 10 m minimum distance.
	 */
	private void initTude() {
		// 获取到LocationManager对象
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 创建一个Criteria对象
		Criteria criteria = new Criteria();
		// 设置高精确度
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 设置是否需要返回海拔信息
		criteria.setAltitudeRequired(false);
		// 设置是否需要返回方位信息
		criteria.setBearingRequired(false);
		// 设置是否允许产生费用
		criteria.setCostAllowed(true);
		// 设置低功耗
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// 根据设置好的条件来构建一个LocationProvider对象
		String provider = locationManager.getBestProvider(criteria, false);
		// 开始监听位置的变化，update相关的参数依次为，使用的提供者，间隔的毫秒数，间隔的距离，监听者
		// 注意，间隔的距离是米为单位
		locationManager.requestLocationUpdates(provider, 10000, 10,
				new MyLocationListener());

	}

	/**
	 * Latitude and longitude as text, cut to six characters by the listener.
	 */
	private String mLatitude = "";
	private String mLongitude = "";
	private TextView id_tude;

	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			double accuracy = location.getAccuracy(); // 精确度

			mLatitude = location.getLatitude() + ""; // 纬度
			mLongitude = location.getLongitude() + ""; // 经度

			// Cuts the decimal text to six characters, sign and point included: 31.230416 becomes
			// 31.230 and -122.4194 becomes -122.4.
			if (mLatitude.length() > 6)
				mLatitude = mLatitude.substring(0, 6);
			if (mLongitude.length() > 6)
				mLongitude = mLongitude.substring(0, 6);

			id_tude.setText(getString(R.string.north_latitude_str) + mLatitude
					+ ", " + getString(R.string.longitude_str) + mLongitude);

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private void initData() {
		itemParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		itemParams.gravity = Gravity.CENTER_VERTICAL;
		preindict_str = getResources().getString(R.string.str_right_north)
				+ "0" + getResources().getString(R.string.str_degree);
		setPredict2Layout(preindict_str);
	}

	private void initUI() {
		imgCompass = (ImageView) findViewById(R.id.id_iv_hand);
		predict_ll = (LinearLayout) findViewById(R.id.id_predict_ll);
		mAdjust = (ImageView) findViewById(R.id.id_iv_adjust);
		mLight = (ImageView) findViewById(R.id.id_iv_light);
		setLayout();
		// Only non-CN locales replace the hint and hand images; for CN the images already in the
		// layout stay.
		if (!"CN".equals(country)) {
			mAdjust.setImageResource(R.drawable.adjust_en);
			imgCompass.setImageResource(R.drawable.hand_en);
		}
	}

	/**
	 * Sizes the three overlaid images with integer math: at 1080 px wide the light is 864 px
	 * square and the hand and hint are 864*28/34+10 = 721 px square. The casts require each view's
	 * parent to be a FrameLayout.
	 */
	private void setLayout() {

		SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;

		FrameLayout.LayoutParams lgp = (FrameLayout.LayoutParams) mLight
				.getLayoutParams();
		lgp.height = SCREEN_WIDTH * 80 / 100;
		lgp.width = SCREEN_WIDTH * 80 / 100;
		mLight.setLayoutParams(lgp);

		FrameLayout.LayoutParams tgp = (FrameLayout.LayoutParams) imgCompass
				.getLayoutParams();
		tgp.height = SCREEN_WIDTH * 80 / 100 * 28 / 34 + 10;
		tgp.width = tgp.height;
		imgCompass.setLayoutParams(tgp);

		FrameLayout.LayoutParams adgp = (FrameLayout.LayoutParams) mAdjust
				.getLayoutParams();
		adgp.height = SCREEN_WIDTH * 80 / 100 * 28 / 34 + 10;
		adgp.width = adgp.height;
		mAdjust.setLayoutParams(adgp);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Fetched here because onResume, which always follows onStart, registers with this
		// manager.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

	}

	@Override
	public void onResume() {
		super.onResume();
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_NORMAL);

	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistering in onStop rather than onPause keeps readings arriving while the activity
		// is paused but still visible.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				// Skips readings under 5 degrees from the last one, including pairs straddling
				// north: last 1 and new 359 is skipped by the second test even though the plain
				// difference is 358.
				if ((Math.abs(event.values[0] + degressQuondam) < 5f)
						|| ((-degressQuondam < 2.5f) && (event.values[0] > 357.5f))
						|| ((event.values[0] < 2.5f) && (-degressQuondam > 357.5f))) {
					return;
				}
				// Keeps only the four newest headings for adjust.
				if (degreeList.size() >= 4) {
					degreeList.removeFirst();
				}
				degreeList.addLast(event.values[0]);
				adjust();
				// Truncates to whole degrees; exactly 0, 90, 180 or 270 gives the cardinal text
				// with a zero offset.
				int angle = (int) event.values[0];
				switch (angle) {
				case 0:
					preindict_str = getResources().getString(
							R.string.str_right_north)
							+ "0"
							+ getResources().getString(R.string.str_degree);
					break;
				case 90:
					preindict_str = getResources().getString(
							R.string.str_right_east)
							+ "0"
							+ getResources().getString(R.string.str_degree);
					break;
				case 180:
					preindict_str = getResources().getString(
							R.string.str_right_south)
							+ "0"
							+ getResources().getString(R.string.str_degree);
					break;
				case 270:
					preindict_str = getResources().getString(
							R.string.str_right_west)
							+ "0"
							+ getResources().getString(R.string.str_degree);
					break;
				default:
					// Converts the heading to an offset from north or south: 40 gives
					// north-to-east 40, 135 gives south-to-east 45, 200 gives south-to-west 20,
					// 300 gives north-to-west 60. Each reduced d lies in 0 to 90, so the later
					// range tests no longer match.
					int d = (int) event.values[0];
					// NE
					if (d > 0 && d < 90) {
						preindict_str = getResources().getString(
								R.string.str_north2east)
								+ d
								+ getResources().getString(R.string.str_degree);

					}
					// SE
					if (d > 90 && d < 180) {
						d = 180 - d;
						preindict_str = getResources().getString(
								R.string.str_south2east)
								+ d
								+ getResources().getString(R.string.str_degree);

					}

					// SW
					if (d > 180 && d < 270) {
						d = d - 180;
						preindict_str = getResources().getString(
								R.string.str_south2west)
								+ d
								+ getResources().getString(R.string.str_degree);
					}

					// NW
					if (d > 270 && d < 360) {
						d = 360 - d;
						preindict_str = getResources().getString(
								R.string.str_north2west)
								+ d
								+ getResources().getString(R.string.str_degree);

					}
					break;
				}
				setPredict2Layout(preindict_str);
				float rotateDegrees = event.values[0];
				float fromDegrees = degressQuondam;
				// Pointer crosses north going clockwise: shift the start up by 360 so the turn
				// is short. Example: from 350 to 10 animates 10 to -10, a 20 degree turn instead
				// of 340.
				if ((-degressQuondam > 270.0f) && (event.values[0] < 90.0f)) {
					fromDegrees = degressQuondam + 360.0f;
				} else if ((-degressQuondam < 90.0f)
						&& (event.values[0] > 270.0f)) {
					rotateDegrees = event.values[0] - 360.0f;
				}
				animateRotateImage(fromDegrees, -rotateDegrees);
				// Stored negated so the next animation starts where this one ends.
				degressQuondam = -event.values[0];
			}

		}
	}

	private void adjust() {
		// Until four headings exist the calibration hint stays visible.
		if (degreeList.size() < 4) {
			mAdjust.setVisibility(View.VISIBLE);
			return;
		}
		// Compares only the three oldest entries; two consecutive jumps over 40 degrees show the
		// hint, anything else hides it.
		boolean adjust = ((Math.abs(degreeList.get(2) - degreeList.get(1)) > 40.0f) && (Math
				.abs(degreeList.get(1) - degreeList.get(0)) > 40.0f));
		mAdjust.setVisibility(adjust ? View.VISIBLE : View.GONE);

	}

	private void animateRotateImage(float fromDegrees, float rotateDegrees) {
		// Cancels an unfinished turn; the new one starts from the stored previous target, not from
		// the interrupted position.
		imgCompass.clearAnimation();
		rotateAnimation = new RotateAnimation(fromDegrees, rotateDegrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// Duration scales with the turn: 20 degrees gives 20*1000/360 = 55, so 1100 ms.
		int time = (int) (Math.abs(rotateDegrees - fromDegrees) * 1000f / 360f);
		rotateAnimation.setDuration(20 * time);
		// Keeps the hand at the end angle after the animation finishes.
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(this.interpolator);
		imgCompass.startAnimation(rotateAnimation);
	}

	private void setPredict2Layout(String text) {
		// Null or blank text leaves the current images in place.
		if (text == null || "".equals(text.trim())) {
			return;
		}
		predict_ll.removeAllViews();
		// 中文
		if ("CN".equals(country)) {
			// One image per character, in text order; every character must be a key of textImgMap.
			for (int i = 0; i < text.length(); i++) {
				String s = text.substring(i, i + 1);
				int drawableid = textImgMap.get(s);
				ImageView iv = new ImageView(that);
				iv.setImageResource(drawableid);
				iv.setBackgroundColor(0);
				iv.setLayoutParams(itemParams);
				predict_ll.addView(iv, i);

			}
		} else {

			// 其它
			ArrayList<Integer> degreeImgIds = new ArrayList<Integer>();
			ArrayList<Integer> oritationImgIds = new ArrayList<Integer>();
			for (int i = 0; i < text.length(); i++) {
				String s = text.substring(i, i + 1);
				// 方向
				if ("E".equals(s)) {
					oritationImgIds.add(textImgMap.get(s + "_en"));
				} else if ("W".equals(s)) {
					oritationImgIds.add(textImgMap.get(s + "_en"));
				} else if ("S".equals(s)) {
					oritationImgIds.add(textImgMap.get(s + "_en"));
				} else if ("N".equals(s)) {
					oritationImgIds.add(textImgMap.get(s + "_en"));
				} else { // 度
					degreeImgIds.add(textImgMap.get(s));

				}
			}

			for (int j = 0; j < degreeImgIds.size(); j++) {
				ImageView iv = new ImageView(that);
				iv.setImageResource(degreeImgIds.get(j));
				iv.setBackgroundColor(0);
				iv.setLayoutParams(itemParams);
				predict_ll.addView(iv, j);
			}

			for (int k = 0; k < oritationImgIds.size(); k++) {
				ImageView iv = new ImageView(that);
				iv.setImageResource(oritationImgIds.get(k));
				iv.setBackgroundColor(0);
				iv.setLayoutParams(itemParams);
				// Offsets the index by the degree image count so the letters follow the degree
				// images.
				predict_ll.addView(iv, k + degreeImgIds.size());
			}

		}

	}
}
