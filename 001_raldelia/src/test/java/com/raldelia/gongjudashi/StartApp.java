/*
 * Starts the app under Robolectric from whichever activity its manifest resolves as the launcher,
 * then waits until the view pager has an adapter and idles once more through HostTests. It then
 * prints the activity's name, its title text and the name shown in each cell of each grid page. It
 * asserts nothing, so it only fails on an exception, such as when no launcher activity resolves.
 */
package com.raldelia.gongjudashi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Starts the app under Robolectric as Android does, from the launcher activity of its manifest,
 * waits for the grid and prints what the screen shows. Not part of the test run: the README says
 * how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// setPackage limits the lookup to this app's own activities, so a launcher entry of
		// another installed package cannot match.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(HostTests.app().getPackageName());
		// resolveActivity returns null when nothing matches, and the next line then throws
		// NullPointerException.
		ResolveInfo info = HostTests.app().getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// Loading the class by name means the test needs no compile-time reference to the activity
		// the manifest picks; asSubclass throws ClassCastException if that class is no Activity.
		Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// views exist before they are looked up.
		final Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		final ViewPager pages = (ViewPager) activity.findViewById(R.id.apps_viewpager);
		HostTests.waitFor("the grid", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pages.getAdapter() != null;
			}
		});
		HostTests.idleFor(1000);
		StringBuilder screen = new StringBuilder("\n" + info.activityInfo.name + "\ntitle: ")
				.append(((TextView) activity.findViewById(R.id.title_tv)).getText());
		// ViewPager's child count covers only the page views it has created so far, which need not
		// be every page of its adapter.
		for (int page = 0; page < pages.getChildCount(); page++) {
			GridView grid = (GridView) pages.getChildAt(page).findViewById(R.id.apps_page);
			screen.append("\ngrid page ").append(page + 1).append(':');
			for (int i = 0; i < grid.getChildCount(); i++) {
				// Each grid cell is cast to a ViewGroup holding a TextView with id name; a cell of
				// another shape throws ClassCastException.
				screen.append(" [").append(((TextView) ((ViewGroup) grid.getChildAt(i)).findViewById(R.id.name)).getText()).append(']');
			}
		}
		System.out.println(screen);
	}
}
