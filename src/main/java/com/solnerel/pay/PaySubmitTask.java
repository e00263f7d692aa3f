/*
 * Posts one string as the content field of a form to AppConfig.baseUrl plus api/PaySubmit, sending
 * the fixed header appid 45. It returns the raw response body, or null if connecting, writing or
 * reading throws.
 */
package com.solnerel.pay;

import android.app.Activity;
import android.os.AsyncTask;

import com.solnerel.kaoshi.fund.AppConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Reports a payment the app confirmed with the provider to the VIP server (api/PaySubmit, field content, encoded). */
public class PaySubmitTask extends AsyncTask<String, Void, String> {
	public PaySubmitTask(Activity activity) {
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(AppConfig.baseUrl + "api/PaySubmit").openConnection();
			// Both timeouts are 5 s, so a stalled server ends the call with an exception, and the
			// method then returns null.
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("appid", "45");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			// The text is first Base64-encoded by Crypto and then URL-encoded, because URL-safe
			// Base64 can still end in '=' padding, which must be escaped in a form body.
			os.write(("content=" + URLEncoder.encode(new Crypto().encrypt(params[0]), "utf-8")).getBytes("utf-8"));
			os.close();
			InputStream in = con.getInputStream();
			StringBuilder sb = new StringBuilder();
			// Reads one byte at a time and appends each byte as one char, so a body of ASCII text
			// comes back unchanged.
			for (int c; (c = in.read()) >= 0;) sb.append((char) c);
			in.close();
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
