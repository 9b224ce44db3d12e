/*
 * Starts the compass activity directly under Robolectric and adds a shadow orientation sensor
 * after create and before start, resume and visible. heading then sends azimuth readings to the
 * registered listeners. row reads back the images under id_predict_ll as the drawable resources
 * they came from, and prompt reads the calibration image's visibility. The tests cover the digits,
 * degree sign and direction images in English and Chinese locales, the skipping of nearby
 * readings, and when the calibration prompt shows.
 */
package com.raldelia.gongjudashi.plugin.compass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** CompassLaunch started directly, as an installed activity, with an orientation sensor. */
@RunWith(RobolectricTestRunner.class)
public class CompassLaunchTest {

	private CompassLaunch compass;
	private ShadowSensorManager sensors;
	private Sensor orientation;

	@Before
	public void start() {
		ActivityController<CompassLaunch> controller = Robolectric.buildActivity(CompassLaunch.class).create();
		compass = controller.get();
		sensors = shadowOf((SensorManager) compass.getSystemService(Context.SENSOR_SERVICE));
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sensors.addSensor(orientation);
		controller.start().resume().visible();
	}

	private void heading(float degrees) {
		// Only the first value, the azimuth in degrees, varies; pitch and roll stay 0. The event
		// goes to every listener registered with the shadow manager.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setTimestamp(System.nanoTime()).setValues(new float[] { degrees, 0, 0 }).build());
	}

	private List<Integer> row() {
		LinearLayout predict = compass.findViewById(R.id.id_predict_ll);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < predict.getChildCount(); i++) {
			// getCreatedFromResId returns the drawable resource each image was made from, so rows
			// compare by resource id rather than by pixels.
			ids.add(shadowOf(((ImageView) predict.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		return ids;
	}

	private int prompt() {
		return compass.findViewById(R.id.id_iv_adjust).getVisibility();
	}

	@Test
	public void headingsGiveDigitsDegreeThenDirectionsInEnglish() {
		// Before any reading arrives, the row already shows heading 0: digit 0, degree sign,
		// north.
		assertEquals(Arrays.asList(R.drawable.num_0, R.drawable.du, R.drawable.north_en), row());
		heading(45);
		// The digits give the angle off the north-south line, and the direction images say which
		// way: 45 is north 45 toward east, 200 is 20 past south toward west, and 300 is 60 off
		// north toward west.
		assertEquals(Arrays.asList(R.drawable.num_4, R.drawable.num_5, R.drawable.du, R.drawable.north_en,
				R.drawable.east_en), row());
		heading(200);
		assertEquals(Arrays.asList(R.drawable.num_2, R.drawable.num_0, R.drawable.du, R.drawable.south_en,
				R.drawable.west_en), row());
		heading(300);
		assertEquals(Arrays.asList(R.drawable.num_6, R.drawable.num_0, R.drawable.du, R.drawable.north_en,
				R.drawable.west_en), row());
		heading(90);
		// At 90 the angle off east is 0, so only east is named.
		assertEquals(Arrays.asList(R.drawable.num_0, R.drawable.du, R.drawable.east_en), row());
		heading(92);
		assertEquals("a reading within 5 degrees of the last is skipped",
				Arrays.asList(R.drawable.num_0, R.drawable.du, R.drawable.east_en), row());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseLocaleKeepsTheTextOrderWithChineseImages() {
		// Under zh-rCN the direction images come before the digits and degree sign.
		assertEquals(Arrays.asList(R.drawable.north, R.drawable.num_0, R.drawable.du), row());
		heading(135);
		// 135 is 45 from south toward east, giving south, east, 4, 5, degree.
		assertEquals(Arrays.asList(R.drawable.south, R.drawable.east, R.drawable.num_4, R.drawable.num_5,
				R.drawable.du), row());
	}

	@Test
	public void calibrationPromptShowsUntilFourReadingsAndAfterTwoJumps() {
		heading(10);
		heading(20);
		heading(30);
		assertEquals(View.VISIBLE, prompt());
		heading(40);
		assertEquals(View.GONE, prompt());
		// From 40, the steps to 100 and then to 160 are each 60, above 40; the step from 30 to 40
		// is only 10.
		heading(100);
		heading(160);
		assertEquals("window 30, 40, 100: one jump", View.GONE, prompt());
		heading(170);
		assertEquals("window 40, 100, 160: two jumps over 40", View.VISIBLE, prompt());
	}
}
