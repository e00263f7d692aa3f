/*
 * Posts a form to a login endpoint under AppConfig.baseUrl and returns the response body as one
 * string. It also stores the first cookie the client received into the shared AppConfig.cookie,
 * which later requests such as DeleteTask send back.
 */
package com.solnerel.bbs;

import android.content.Context;
import android.util.Log;

import com.solnerel.kaoshi.fund.AppConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public abstract class HttpHelper {
	private static final String TAG = "HttpHelper";
	private static final String BASE_URL = AppConfig.baseUrl + "UserLogin2/";

	public static String postLogin(String api, List<NameValuePair> params,
			Context context) {

		String result = null;
		try {
			// Example: api "Check" gives baseUrl + "UserLogin2/Check/", so a trailing slash is
			// always added.
			String url = AppConfig.baseUrl + "UserLogin2/" + api + "/";
			Log.d(TAG, "url is" + url);

			HttpPost postMethod = new HttpPost(url);
			// With null or empty params the POST is sent with no body.
			if (params != null && params.size() > 0) {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						HTTP.UTF_8);
				postMethod.setEntity(entity);
			}
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(postMethod);

			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String str;
			while ((str = reader.readLine()) != null) {
				sb.append(str);
			}
			result = sb.toString();
			Log.d(TAG, "result is ( " + result + " )");

			// save Cookies
			DefaultHttpClient dch = (DefaultHttpClient) httpClient;
			CookieStore cookieStore = dch.getCookieStore();
			List<Cookie> cookies = cookieStore.getCookies();
			// Only the first cookie is kept, as name=value. If the store is empty the exception is
			// logged, but result was already assigned, so the body is still returned.
			AppConfig.cookie = cookies.get(0).getName() + "="
					+ cookies.get(0).getValue();

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Log.d(TAG, "over");
		return result;

	}

}
