/*
 * Turns recommendation JSON into a RecommendInfo for GetListBaseTask, which runs parseList on both
 * the stored text and a downloaded response. Each object in the items array becomes an SnsApp.
 * Entries naming the host package are dropped, and apps parsed from RecommendUtils' af info string
 * are appended after the rest.
 */
package com.raldelia.lib.recommend;

import android.content.Context;
import android.util.Log;

import com.raldelia.lib.recommend.bean.FreeApp;
import com.raldelia.lib.recommend.bean.SnsApp;
import com.raldelia.lib.recommend.parser.AfFreeAppParser;
import com.raldelia.lib.recommend.parser.FreeAppParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendGetTask extends GetListBaseTask {
	/**
	 * Kept here because the base class's context field is private; used for the package check and
	 * for RecommendUtils.
	 */
	private Context mContext;

	public static final String VER = "ver";
	/**
	 * Asset file name that RecommendActivity reads as the default list.
	 */
	public static final String LOCAL_REMS = "local";
	public static final String KEY = "recommends";
	public static final String ITEMS = "items";
	public static final String NAME = "name";
	public static final String PNAME = "pName";
	public static final String ICON = "icon";
	public static final String DESC = "desc";
	public static final String ISNEW = "isNew";

	public RecommendGetTask(Context context, String url, String prefKey, String defual) {
		super(context, url, prefKey, defual);
		mContext = context;
		Log.d("cx", "mContext.getPackageName() " + mContext.getPackageName());
	}

	@Override
	public RecommendInfo parseList(String param) {
		
		// "[]" and "{}" give null, which RecommendActivity treats as no data.
		if (isEmptyJson(param)) {
			return null;
		}
		
		RecommendInfo info = null;
		try {
			JSONObject json = new JSONObject(param);
			info = new RecommendInfo();
			// getInt and getJSONArray throw if "ver" or "items" is missing, and the catch below
			// then returns null instead of a partial result.
			info.version = json.getInt(VER);
			JSONArray items = json.getJSONArray(ITEMS);
			int len = items.length();
			FreeApp item = null;
			info.items = new ArrayList<FreeApp>();

			for (int i = 0; i < len; i++) {
				item = new SnsApp();
				JSONObject itemObj = items.getJSONObject(i);

				if (itemObj.has(NAME)) {
					item.name = itemObj.getString(NAME);
				}

				if (itemObj.has(PNAME)) {
					item.pName = itemObj.getString(PNAME);
				}

				if (itemObj.has(ICON)) {
					item.iconUrl = itemObj.getString(ICON);
				}

				if (itemObj.has(DESC)) {
					item.desc = itemObj.getString(DESC);
				}

				if (itemObj.has(ISNEW)) {
					item.isNew = itemObj.getBoolean(ISNEW);
				}

				// Example: inside com.raldelia.notes, an entry with that pName is skipped; an
				// entry with no pName is kept.
				if (mContext == null || item.pName == null
						|| !item.pName.equals(mContext.getPackageName())) {
					info.items.add(item);
				}
			}

			info.items = addAfApps(info.items);

		} catch (JSONException e) {
			Log.d("cx", "e : " + e);
			e.printStackTrace();
			info = null;
		}

		return info;
	}

	/**
	 * Appends to the same list and returns it; a missing or empty af string, or an empty parse
	 * result, leaves it unchanged.
	 */
	private List<FreeApp> addAfApps(List<FreeApp> apps) {
		String info = RecommendUtils.getInstance(mContext).getAfInfo();
		
		if (info == null || "".equals(info)) {
			return apps;
		}
		
		FreeAppParser parser = new AfFreeAppParser();
		List<FreeApp> afApps = parser.parseFreeApps(info);

		if (afApps != null && afApps.size() > 0) {
			apps.addAll(afApps);
		}

		return apps;

	}
}
