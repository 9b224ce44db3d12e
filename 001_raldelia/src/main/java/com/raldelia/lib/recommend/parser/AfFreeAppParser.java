/*
 * Turns a JSON text response into a list of AfFreeApp entries. The top-level object must carry a
 * true "success" flag, and each element of its "data" array becomes one entry with a description,
 * developer name, icon, name and three URL strings. The result is null for empty text, a false
 * flag, an empty array or any JSON error, so a non-null result always holds at least one entry.
 */
package com.raldelia.lib.recommend.parser;

import android.text.TextUtils;

import com.raldelia.lib.recommend.bean.AfFreeApp;
import com.raldelia.lib.recommend.bean.FreeApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        List<FreeApp> freeApps = null;

        // The cast assumes the content is a String; any other type throws ClassCastException,
        // which is not caught here.
        String text = (String) content;
        if (!TextUtils.isEmpty(text)) {
            try {
                JSONObject jsonObject = new JSONObject(text);
                // getBoolean throws JSONException when "success" is missing, which lands in the
                // catch and yields null.
                if (jsonObject.getBoolean(SUCCESS)) {
                    JSONArray jsonArray = jsonObject.getJSONArray(DATA);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        freeApps = new ArrayList<FreeApp>();

                        AfFreeApp freeApp;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The jsonObject variable is reused for each element, since the
                            // top-level object is no longer needed once the array is fetched.
                            jsonObject = jsonArray.getJSONObject(i);
                            freeApp = new AfFreeApp();
                            // Every field is read with getString, so one missing key in any
                            // element aborts the whole parse.
                            freeApp.desc = jsonObject.getString(DESC);
                            freeApp.devName = jsonObject.getString(DEV_NAME);
                            freeApp.iconUrl = jsonObject.getString(ICON_URL);
                            freeApp.name = jsonObject.getString(NAME);
                            freeApp.back_url = jsonObject.getString(BACK_URL);
                            freeApp.click_url = jsonObject.getString(CLICK_URL);
                            freeApp.show_cb_url = jsonObject.getString(SHOW_CB_URL);
                            freeApps.add(freeApp);

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // a partially parsed list is discarded
                freeApps = null;
            }
        }
        return freeApps;
    }

}
