package com.raldelia.lib.recommend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

public class GetListBaseTask extends AsyncTask<Object, Void, Object> {

	GetListListener mGetListListener;
	private String mDefualXml;
	private boolean mNeedLocal = true;
	private boolean mThreadCanStart = false;

	private Context mContext;
	private String mUrl;
	private String mPrefKey;

	private static final String ENCODING = "UTF-8";
	private static final String ERROR_ENCODE = "\u0006";

	private static final String TAG = "GetListBaseTask";
	public static final String PREF_NAME = "got_list";

	public GetListBaseTask(Context context, String url, String prefKey, String defual) {
		mContext = context;
		mPrefKey = prefKey;
		mDefualXml = defual;
		mUrl = url;
	}

	public void setNeedLocal(boolean need) {
		mNeedLocal = need;
	}

	public void setPrefKeyAndURL(String key, String url, boolean addimei4download) {
		mPrefKey = key;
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

	public void setGetListListener(GetListListener l) {
		mGetListListener = l;
	}

	private void getLocalList() {
		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, 0);
		String local = sp.getString(mPrefKey, mDefualXml);
		if (!"".equals(local) && mGetListListener != null) {
			mGetListListener.onGetLocalList(parseList(local));
		}
	}

	private Object getList(String url) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		Object ret = null;

		try {
			if (!isnetWorkAvilable(mContext)) {
				return null;
			}

			HttpResponse response = httpclient.execute(httpget);
			int code = response.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK || code == HttpStatus.SC_PARTIAL_CONTENT) {
				String xml = EntityUtils.toString(response.getEntity(), ENCODING);

				if (xml != null && !"".equals(xml) && xml.startsWith(ERROR_ENCODE)) {
					xml = xml.substring(1);
				}

				if (xml != null && !"".equals(xml) && mNeedLocal) {
					mContext.getSharedPreferences(PREF_NAME, 0).edit().putString(mPrefKey, xml)
							.commit();
				}

				ret = parseList(xml);
			}
		} catch (ClientProtocolException e) {
			Log.d(TAG, "e :" + e);
		} catch (IOException e) {
			Log.d(TAG, "e :" + e);
		}

		return ret;
	}

	public Object parseList(String param) {
		return null;
	}

	public static boolean isNotEmpty(String str) {
		return str != null && !"".equals(str);
	}

	public static boolean isEmptyJson(String str) {
		return "[]".equals(str) || "{}".equals(str);
	}

	public interface GetListListener {

		public void onGetList(Object result);

		public void onGetLocalList(Object result);
	}

	public static boolean isnetWorkAvilable(Context context) {
		try {
			boolean ret = false;
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (manager == null) {
				Log.e(TAG, "couldn't get connectivity manager");

			} else {

				NetworkInfo[] netinfo = manager.getAllNetworkInfo();
				if (netinfo != null) {
					for (NetworkInfo n : netinfo) {
						if (n.getState() == State.CONNECTED) {
							ret = true;
							break;
						}
					}
				}
			}
			return ret;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 从assets 文件夹中读取文本数据
	 */
	public static String getTextFromAsset(Context context, String fileName) {
		String result = "";
		try (InputStream in = context.getResources().getAssets().open(fileName)) {
			// 获取文件的字节数
			int lenght = in.available();
			// 创建byte数组
			byte[] buffer = new byte[lenght];
			// 将文件中的数据读到byte数组中
			in.read(buffer);
			result = EncodingUtils.getString(buffer, ENCODING);

		} catch (IOException e) {
			Log.d("cx", "e : " + e);
			e.printStackTrace();
		} catch (Exception e) {
			Log.d("cx", "e : " + e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 读取指定res/raw 文件的文本内容
	 */
	public static String getTextFromRaw(Context context, int fileID) {
		String result = "";
		try (InputStream in = context.getResources().openRawResource(fileID)) {
			int lenght = in.available();
			byte[] buffer = new byte[lenght];
			in.read(buffer);
			result = EncodingUtils.getString(buffer, ENCODING);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
