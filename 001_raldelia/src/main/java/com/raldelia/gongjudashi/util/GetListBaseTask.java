package com.raldelia.gongjudashi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GetListBaseTask extends AsyncTask{
	private static final String ERROR_ENCODE = "\u0006";

	public static final String PREF_NAME = "web_list";
	private static final String TAG = "GetListBaseTask";

	public interface GetListListener {
		public void onGetList(Object event);

		public void onGetLocalList(Object event);
	}
	private boolean mNeedLocal = true;

	private String mPrefKey;
	private String mUrl;
	private Context mContext;

	GetListListener mGetListListener;

	public GetListBaseTask(Context context, String url, String prefKey) {
		mContext = context;
		mPrefKey = prefKey;
		mUrl = url;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return getList(mUrl);
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (mGetListListener != null) {
			try {
				mGetListListener.onGetList(result);
			} catch (Exception e) {
				Log.e(TAG, "onPostExecute e " + e);
				if (mGetListListener != null) {
					mGetListListener.onGetList(null);
				}
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mNeedLocal) {
			try {

				getLocalList();
			} catch (Exception e) {
				Log.e(TAG, "onPreExecute e " + e);
				if (mGetListListener != null) {
					mGetListListener.onGetLocalList(null);
				}
			}
		}
	}

	public void setGetListListener(GetListListener listener) {
		mGetListListener = listener;
	}

	private void getLocalList() {
		String response = mContext.getSharedPreferences(
				PREF_NAME, 0).getString(mPrefKey, "");
		if (!"".equals(response) && mGetListListener != null) {
			mGetListListener.onGetLocalList(parseList(response));
		}
	}

	private Object getList(String url) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		try {
			if (isnetWorkAvilable(mContext)) {
				// get
				HttpResponse response = httpClient.execute(request);
				int code = response.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK
						|| code == HttpStatus.SC_PARTIAL_CONTENT) {
					String result = EntityUtils.toString(response.getEntity(),
							HTTP.UTF_8);
					if (result != null && !"".equals(result)
							&& result.startsWith(ERROR_ENCODE)) {
						result = result.substring(1);
					}
					if (result != null && !"".equals(result) && mNeedLocal) {
						// update local list
						mContext.getSharedPreferences(PREF_NAME, 0)
								.edit().putString(mPrefKey, result).commit();

					}
					return parseList(result);
				}

			}
		} catch (ClientProtocolException e) {
			Log.d(TAG, "e :" + e);
		} catch (IOException e) {
			Log.d(TAG, "e :" + e);
		}
		return null;
	}

	public Object parseList(String response) {
		return null;
	}

	public static boolean isNotEmpty(String str) {
		return str != null && !"".equals(str);
	}

	public static boolean isEmptyJson(String str) {
		return "[]".equals(str) || "{}".equals(str);
	}

	public static boolean isnetWorkAvilable(Context c){
		try {
			ConnectivityManager cm = (ConnectivityManager) c
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm == null) {
				Log.e(TAG, "couldn't get connectivity manager");
			} else {
				NetworkInfo[] netInfos = cm.getAllNetworkInfo();
				if (netInfos != null) {
					for (NetworkInfo net : netInfos) {
						if(net.getState() == NetworkInfo.State.CONNECTED){
							return true ;
						}
					}
				}
			}
		} catch (Exception e) { 
		}
		return false;
	}

}
