/*
 * Posts a note on a question and reports the server's answer. onPreExecute shows a spinner on the
 * UI thread, doInBackground builds the form and sends it through the static post, and
 * onPostExecute closes the spinner, toasts the JSON Result and calls the callback when IsSuccess
 * is true. The static post and read are also used by Page_TruePhone and TrueNameTask, so a change
 * to them affects every server call that goes through them.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solnerel.kaoshi.fund.AppConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Posts a note on a question (params: url, quesid, content) with the session cookie; calls back when it is stored. */
public class ReplySubmitTask extends AsyncTask<String, Void, String> {

	public interface SubmitCallback {
		void onSubmitted();
	}

	/**
	 * Created in onPreExecute and cancelled in onPostExecute, so the task must be started with
	 * execute on the UI thread.
	 */
	private ProgressDialog progressDialog;
	private Activity activity;
	private SubmitCallback callback;

	public ReplySubmitTask(Activity activity, SubmitCallback callback) {
		super();
		this.activity = activity;
		this.callback = callback;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("正在提交...");
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// params must be url, quesid and content in that order; only content is URL-encoded,
			// and quesid and AppConfig.userId are added as they are.
			return post(params[0], "quesid=" + params[1] + "&content=" + URLEncoder.encode(params[2], "UTF-8")
					+ "&appid=45&userid=" + AppConfig.userId);
		} catch (Exception e) {
			return null;
		}
	}

	/** POSTs a form (with the cookie when there is one) and gives the reply's text, or null on failure. */
	public static String post(String url, String form) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// setDoOutput lets the form be written as the request body.
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Without a cookie the request goes out with no Cookie header.
			if (AppConfig.cookie != null) {
				con.setRequestProperty("Cookie", AppConfig.cookie);
			}
			// Writing the body sends the request; read then opens the response stream.
			con.getOutputStream().write(form.getBytes("UTF-8"));
			return read(con);
		} catch (Exception e) {
			// Any failure, including an HTTP error status that makes getInputStream throw, ends up
			// as null.
			return null;
		}
	}

	/** The reply's text, in one line. */
	static String read(HttpURLConnection con) throws java.io.IOException {
		// readLine drops line breaks, so the lines are joined with nothing between them; for
		// example, a reply of a, newline, b gives ab.
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
		String str;
		while ((str = reader.readLine()) != null) {
			sb.append(str);
		}
		return sb.toString();
	}

	@Override
	protected void onPostExecute(String result) {
		// Closed before any check, so the spinner goes away on every path, failure included.
		progressDialog.cancel();
		if (result == null) {
			Toast.makeText(activity, "提交失败！请检查网络", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONObject jo = new JSONObject(result);
			Toast.makeText(activity, jo.getString("Result"), Toast.LENGTH_SHORT).show();
			// A null callback is allowed, and the task then only toasts.
			if (jo.getBoolean("IsSuccess") && callback != null) {
				callback.onSubmitted();
			}
		} catch (Exception e) {
		}
	}
}
