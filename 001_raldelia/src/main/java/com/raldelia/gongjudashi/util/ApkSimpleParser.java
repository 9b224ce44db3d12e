/*
 * Lists the activities of an uninstalled APK that declare a given intent category. It loads the
 * file into a new AssetManager, builds Resources over it with the host's display metrics and
 * configuration, and walks its compiled manifest with a pull parser. Labels and icons resolve
 * against the APK's resources, falling back from activity values to application values.
 */
package com.raldelia.gongjudashi.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an APK's own binary manifest and resources, without installing it.
 */
public class ApkSimpleParser {

	private static final String TAG = "ApkSimpleParser";
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public static class ApkDetail {
		public CharSequence label;
		public Drawable icon;
		/** The fully qualified class of the activity. */
		public String name;
	}

	/**
	 * One entry for each activity of the APK whose intent-filter has the category. Label and icon
	 * come from the activity, else from its application; icons are read only when loadIcon is true.
	 * Null when the APK can't be read.
	 */
	public List<ApkDetail> parsetApkDetailInfo(Context context, File apk, String category, boolean loadIcon) {
		List<ApkDetail> details = new ArrayList<ApkDetail>();
		XmlResourceParser parser = null;
		try {
			AssetManager assets = new AssetManager();
			int cookie = assets.addAssetPath(apk.getAbsolutePath());
			Resources host = context.getResources();
			Resources res = new Resources(assets, host.getDisplayMetrics(), host.getConfiguration());
			// The cookie selects the APK's own manifest, not the host's.
			parser = assets.openXmlResourceParser(cookie, "AndroidManifest.xml");
			String packageName = null;
			String appLabel = null;
			int appIcon = 0;
			ApkDetail activity = null;
			int activityIcon = 0;
			boolean inCategory = false;
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				// getName is null for text events; the constant-first equals calls handle that.
				String tag = parser.getName();
				if (type == XmlPullParser.START_TAG) {
					if ("manifest".equals(tag)) {
						// The package attribute is needed before any activity, to complete
						// relative class names.
						packageName = parser.getAttributeValue(null, "package");
					} else if ("application".equals(tag)) {
						appLabel = getLabel(parser, res);
						appIcon = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
					} else if ("activity".equals(tag)) {
						activity = new ApkDetail();
						activity.name = getClassName(packageName, parser.getAttributeValue(ANDROID_NS, "name"));
						activity.label = getLabel(parser, res);
						activityIcon = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
						// Each activity start clears the match, so a category counts only inside
						// the activity it belongs to.
						inCategory = false;
					} else if ("category".equals(tag) && activity != null) {
						// Accumulates, so one matching category among several is enough.
						inCategory |= category.equals(parser.getAttributeValue(ANDROID_NS, "name"));
					}
				} else if (type == XmlPullParser.END_TAG && "activity".equals(tag)) {
					if (inCategory) {
						if (activity.label == null) {
							activity.label = appLabel;
						}
						// Zero means no icon resource, the default passed to
						// getAttributeResourceValue.
						int icon = activityIcon != 0 ? activityIcon : appIcon;
						if (loadIcon && icon != 0) {
							activity.icon = res.getDrawable(icon);
						}
						details.add(activity);
					}
					// Clearing it means category tags outside any activity are ignored.
					activity = null;
				}
			}
			return details;
		} catch (Exception e) {
			Log.e(TAG, "cannot parse " + apk, e);
			return null;
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
	}

	/**
	 * A label that references a string resource is looked up in the APK's resources; a literal
	 * label is returned as written, and a missing one gives null.
	 */
	private static String getLabel(XmlResourceParser parser, Resources res) {
		int id = parser.getAttributeResourceValue(ANDROID_NS, "label", 0);
		return id != 0 ? res.getString(id) : parser.getAttributeValue(ANDROID_NS, "label");
	}

	/**
	 * With package p.q: .Main gives p.q.Main, Main gives p.q.Main, and a.b.Main stays as it is.
	 */
	private static String getClassName(String packageName, String name) {
		if (name.startsWith(".")) {
			return packageName + name;
		}
		return name.indexOf('.') < 0 ? packageName + "." + name : name;
	}
}
