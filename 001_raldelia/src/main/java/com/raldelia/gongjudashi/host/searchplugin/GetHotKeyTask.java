/*
 * Fetches hot search words as JSON and limits network fetches to one per two hours. doInBackground
 * checks a last-update stamp in the base task's preferences file; when stale it runs the base HTTP
 * download, which caches the raw response, and the overridden getList stamps the time once parsing
 * yields at least one word. Otherwise it returns the cached text as is, or the bundled asset text
 * when nothing is cached.
 */
package com.raldelia.gongjudashi.host.searchplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetHotKeyTask extends GetHotKeyBaseTask {

    public static final String DEFAULT_JSON = "default_hotkeys.txt";
    public static final String HOT = "hot";
    public static final String WORD = "word";
    public static final String PREF_KEY_HOT_KEY = "hot_key";
    private static final String HOTKEY_URL = "http://api.m.baidu.com/?type=hot";
    private static final String PREF_KEY_LAST_UPDATE = "key_hot_word_last_update";
    private static final long UPDATE_BETWEEN = 2 * 60 * 60 * 1000L;
    private static final String TAG = "GetHotKeyTask";

    public GetHotKeyTask(Context context) {
        // The asset text is read at construction and serves as the default whenever no response is
        // stored under the hot_key preference.
        super(context, HOTKEY_URL, PREF_KEY_HOT_KEY, getTextFromAsset(context, DEFAULT_JSON), false);
    }

    @Override
    protected Object doInBackground(Object... params) {
        SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lastUpdate = sp.getLong(PREF_KEY_LAST_UPDATE, 0);
        // Fetches when more than 7,200,000 ms have passed or the stored time is not in the past,
        // e.g. after the clock was set back; a missing stamp reads as 0, so the first run fetches.
        if ((System.currentTimeMillis() - lastUpdate) > UPDATE_BETWEEN || (System.currentTimeMillis() - lastUpdate) <= 0) {
            return super.doInBackground(params);
        } else {
            return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(mPrefKey, mDefualXml);
        }
    }

    @Override
    public List<String> parseList(String xml) {
        List<String> hotkeyList = new ArrayList<String>();

        try {
            if (isNotEmpty(xml)) {
                JSONObject doc = new JSONObject(xml);
                JSONObject hotJson = doc.getJSONObject(HOT);
                int i = 0;
                // Expects "hot" to hold objects keyed "1", "2" and so on, each with a "word"
                // field; reading stops at the first missing key or after 100 entries, and a parse
                // error keeps the words gathered so far.
                while (i < 100 && hotJson.has(String.valueOf(i + 1))) {
                    JSONObject wordJson = hotJson.getJSONObject(String.valueOf(i + 1));
                    String hotKey = wordJson.getString(WORD);
                    hotkeyList.add(hotKey);
                    i++;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, " parseHotKeys  error  " + e);
        } 

        return hotkeyList;
    }
    
    @Override
    protected Object getList(String url) {
        Object obj = super.getList(url);
        if (obj != null) {
            try {
                if (obj instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<String> list = (ArrayList<String>) obj;
                    // Only a non-empty list refreshes the stamp, so an empty or failed download is
                    // tried again on the next run.
                    if (list.size() > 0) {
                        SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        sp.edit().putLong(PREF_KEY_LAST_UPDATE, System.currentTimeMillis()).commit();
                    }
                }
            } catch (Exception e) {
            }
        }
        return obj;
    }

}
