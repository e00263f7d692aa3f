/*
 * Reads the user's real-name state from the server with a GET through ReplySubmitTask.read and
 * toasts the reply's Result text. On IsSuccess the shiming value goes into AppConfig and the
 * mylogin prefs.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solnerel.kaoshi.fund.AppConfig;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Asks the server for the user's real-name check (api/truename) and keeps the answer in AppConfig.shiming and prefs. */
public class TrueNameTask extends AsyncTask<String, Void, String> {
	private Activity activity;

	public TrueNameTask(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// No method or cookie is set here, so read issues a plain GET, and the connection
			// opens when read asks for the input stream.
			return ReplySubmitTask.read((HttpURLConnection) new URL(params[0]).openConnection());
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			Toast.makeText(activity, "网络端无响应！", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONObject jo = new JSONObject(result);
			Toast.makeText(activity, jo.getString("Result"), Toast.LENGTH_SHORT).show();
			// A failed check or malformed JSON leaves the stored value untouched.
			if (jo.getBoolean("IsSuccess")) {
				AppConfig.shiming = jo.getInt("shiming");
				activity.getSharedPreferences("mylogin", Activity.MODE_PRIVATE).edit().putInt("shiming", AppConfig.shiming).commit();
			}
		} catch (Exception e) {
		}
	}
}
