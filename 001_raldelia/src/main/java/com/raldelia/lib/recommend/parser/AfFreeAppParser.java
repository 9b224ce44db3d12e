package com.raldelia.lib.recommend.parser;

import android.text.TextUtils;

import com.raldelia.lib.recommend.bean.AfFreeApp;
import com.raldelia.lib.recommend.bean.FreeApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON string into a list of AfFreeApp entries; returns null for empty input, a false
 * "success" flag, an empty "data" array or any JSON error, never an empty list.
 */
public class AfFreeAppParser implements FreeAppParser {

    private static final String SUCCESS = "success";
    private static final String DATA = "data";
    private static final String DESC = "desc";
    private static final String DEV_NAME = "dev_name";
    private static final String ICON_URL = "icon_url";
    private static final String NAME = "name";
    private static final String SHOW_CB_URL = "show_cb_url";
    private static final String CLICK_URL = "click_url";
    private static final String BACK_URL = "back_url";

    @Override
    public List<FreeApp> parseFreeApps(Object content) {
        List<FreeApp> mFreeApps = null;

        // The cast assumes a String; any other non-null type throws ClassCastException, which is
        // not caught here.
        String mContent = (String) content;
        if (!TextUtils.isEmpty(mContent)) {
            try {
                JSONObject mJsonObject = new JSONObject(mContent);
                // A missing "success" key throws JSONException, so the whole result becomes null
                // rather than an empty list.
                if (mJsonObject.getBoolean(SUCCESS)) {
                    JSONArray mJsonArray = mJsonObject.getJSONArray(DATA);
                    if (mJsonArray != null && mJsonArray.length() > 0) {
                        mFreeApps = new ArrayList<FreeApp>();

                        AfFreeApp mFreeApp;
                        // Every field is read with getString, so one entry missing any key
                        // discards the whole list through the catch below.
                        for (int i = 0; i < mJsonArray.length(); i++) {
                            mJsonObject = mJsonArray.getJSONObject(i);
                            mFreeApp = new AfFreeApp();
                            mFreeApp.desc = mJsonObject.getString(DESC);
                            mFreeApp.devName = mJsonObject.getString(DEV_NAME);
                            mFreeApp.iconUrl = mJsonObject.getString(ICON_URL);
                            mFreeApp.name = mJsonObject.getString(NAME);
                            mFreeApp.back_url = mJsonObject.getString(BACK_URL);
                            mFreeApp.click_url = mJsonObject.getString(CLICK_URL);
                            mFreeApp.show_cb_url = mJsonObject.getString(SHOW_CB_URL);
                            mFreeApps.add(mFreeApp);

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // a partially parsed list is discarded
                mFreeApps = null;
            }
        }
        return mFreeApps;
    }

}
