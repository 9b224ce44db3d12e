package com.raldelia.gongjudashi.host.searchplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

public class GetHotKeyBaseTask extends AsyncTask<Object, Object, Object> {

	private static final String TAG = "GetListBaseTask";
	public static final String PREF_NAME = "easyWidget_list";
	private static final String ERROR_ENCODE = "\u0006";
	private static final String RESPONSE_ERROR = "<code>2</code>";
	private static final String ENCODING = "UTF-8";
	protected Context mContext;
	protected String mDefualXml;
	private String mUrl;
	protected String mPrefKey;
	private boolean mNeedLocal = true;
	private boolean mThreadCanStart = false;
	GetListListener mGetListListener;

	public interface GetListListener {
		public void onGetLocalList(Object object);

		public void onGetList(Object object);
	}

	public void setNeedLocal(boolean needLocal) {
		mNeedLocal = needLocal;
	}

	public void setPrefKeyAndURL(String prefKey, String url, boolean appendImei) {
		mPrefKey = prefKey;
		mUrl = url;
	}
	
	public GetHotKeyBaseTask(Context context, String url, String prefKey, String defualXml,boolean appendImei) {
		mContext = context;
		mUrl = url;
		mPrefKey = prefKey;
		mDefualXml = defualXml;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return getList(mUrl);
	}

	public Object parseList(String xml) {
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		if (mGetListListener != null) {
			try {
				mGetListListener.onGetList(result);
			} catch (Exception e) {
				Log.e(TAG, "onPostExecute e " + e);
				if (mGetListListener != null)
					mGetListListener.onGetList(null);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mNeedLocal) {
			try {
				getLocalList();//进行本地更新的操作
			} catch (Exception e) {
				Log.e(TAG, "onPreExecute e " + e);
				if (mGetListListener != null)
					mGetListListener.onGetLocalList(null);
			}
		}
	}

	public void setGetListListener(GetListListener getListListener) {
		mGetListListener = getListListener;
	}

	private void getLocalList() {

		SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String xml = sp.getString(mPrefKey, mDefualXml);
		if (!"".equals(xml) && mGetListListener != null) {

			mGetListListener.onGetLocalList(parseList(xml));
		}
	}

	protected Object getList(String url) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = null;
		Object object = null;
		try {
			if (isnetWorkAvilable(mContext)) {//有网络信号才去尝试
				httpResponse = httpClient.execute(httpGet);
				int httpCode = httpResponse.getStatusLine().getStatusCode();
				if (httpCode == HttpStatus.SC_OK || httpCode == HttpStatus.SC_PARTIAL_CONTENT) {
					String responseStr = EntityUtils.toString(httpResponse.getEntity(), ENCODING);
					if (responseStr != null && responseStr.contains(RESPONSE_ERROR)) {
						responseStr = null;
					}
					if (responseStr != null && !"".equals(responseStr) && responseStr.startsWith(ERROR_ENCODE)) {
						responseStr = responseStr.substring(1);
					}
					if (responseStr != null && !"".equals(responseStr) && mNeedLocal) {
						SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
						sp.edit().putString(mPrefKey, responseStr).commit();
					}
					object = parseList(responseStr);
				}
			}

		} catch (ClientProtocolException e) {
			Log.d(TAG, "e :" + e);
		} catch (IOException e) {
			Log.d(TAG, "e :" + e);
		}

		return object;
	}
	
	public static boolean isNotEmpty(String content) {
        if (content != null && !"".equals(content)) {
            return true;
        } else {
            return false;
        }
    }	

	public static boolean isEmptyJson(String content) {
	    if ("[]".equals(content)) {
	        return true;
	    } else if ("{}".equals(content)) {
	        return true;
	    } else {
	        return false;
	    }
	}
		public static boolean isnetWorkAvilable(Context cxt)
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
            {
                Log.e(TAG, "couldn't get connectivity manager");
                return false;
            }

            NetworkInfo[] tmpInfo = cm.getAllNetworkInfo();
            if (tmpInfo != null)
            {
                for (NetworkInfo ni : tmpInfo)
                {
                    if (ni.getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    public static String getTextFromAsset(Context context, String fileName) {
        String result = "";
        try (InputStream is = context.getResources().getAssets().open(fileName)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            result = EncodingUtils.getString(buffer, ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return result;
    }
    
    public static String getTextFromRaw(Context context, int resId) {
        String result = "";
        try (InputStream is = context.getResources().openRawResource(resId)) {
            int size = is.available();

            // Read the raw resource into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);

            // Convert the buffer into a string.
            result = EncodingUtils.getString(buffer, ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return result;
    }
}
