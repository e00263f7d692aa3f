/*
 * Sends a delete request for one item on a background thread and reports the outcome in a toast.
 * onPreExecute shows a spinner dialog on the activity. doInBackground posts to the URL in
 * params[0], putting the encrypted user name, grade and params[1] in a request header.
 * onPostExecute passes the raw body to showResult, which closes the dialog and reads the JSON
 * reply.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solnerel.kaoshi.fund.AppConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTask extends AsyncTask<String, Void, String> {

	private ProgressDialog progressDialog;
	private Activity activity;

	public DeleteTask(Activity activity) {
		super();
		this.activity = activity;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("正在删除...");
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {

		String result = null;
		HttpURLConnection con = null;
		try {
			CryptoHelper ch = new CryptoHelper();

			URL url0 = new URL(params[0]);
			con = (HttpURLConnection) url0.openConnection();
			/* 允许Input、Output */

			con.setDoInput(true);
			con.setDoOutput(true);
			/* 设置传送的method=POST */
			con.setRequestMethod("POST");
			/* setRequestProperty */
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			// The item id travels only in this header, joined as userName|grade|id before
			// encryption; no request body is written.
			con.setRequestProperty("deldata",
					ch.encrypt(AppConfig.userName + "|" + AppConfig.grade + "|" + params[1]));
			if (AppConfig.cookie != null) {
				con.setRequestProperty("Cookie", AppConfig.cookie);
			}

			StringBuffer sb = new StringBuffer();
			String str;

			InputStream is = con.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));

			while ((str = reader.readLine()) != null) {
				sb.append(str);
			}
			reader.close();
			result = sb.toString();

		} catch (Exception e) {
			e.toString();
		} finally {
			if (con != null)
				con.disconnect();
		}

		// Stays null if opening, encrypting or reading threw, and showResult treats null as
		// failure.
		return result;

	}

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}

	/**
	 * Runs on the UI thread and needs the dialog built in onPreExecute. A reply that is not JSON,
	 * or lacks Result or IsSuccess, closes the dialog and shows no toast.
	 */
	protected void showResult(String result) {
		progressDialog.cancel();
		if (result == null) {
			Toast.makeText(activity, "删除失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONObject jo = new JSONObject(result);
			String Msg = jo.getString("Result");
			Boolean isSuccess = jo.getBoolean("IsSuccess");
			if (isSuccess) {
				Toast.makeText(activity, Msg, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, Msg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {

		}
	}

}
