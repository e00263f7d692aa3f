/*
 * Builds a form from four string params on a worker thread and posts it through
 * ReplySubmitTask.post. Back on the UI thread it toasts the server's Result field, or a
 * network-failure message when there is nothing usable.
 */
package com.solnerel.pay;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solnerel.bbs.ReplySubmitTask;

import java.net.URLEncoder;

import org.json.JSONObject;

/** Sends an error report or feedback (params: url, quesid, content, contact) and toasts the server's answer. */
public class FeedbackTask extends AsyncTask<String, Void, String> {
	private Activity activity;

	public FeedbackTask(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// Only content and contact are URL-encoded, and appid is fixed at 45; any exception,
			// such as fewer than four params, makes the result null.
			return ReplySubmitTask.post(params[0], "quesid=" + params[1] + "&content=" + URLEncoder.encode(params[2], "UTF-8")
					+ "&contact=" + URLEncoder.encode(params[3], "UTF-8") + "&appid=45");
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		String msg = "提交失败！请检查网络";
		try {
			// A null or non-JSON result, or one without Result, throws here and leaves the failure
			// message in msg.
			msg = new JSONObject(result).getString("Result");
		} catch (Exception e) {
		}
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}
}
