/*
 * Binds a phone number in two server calls. The get-code button makes a six-digit code, joins it
 * with the typed number, the current time and the user name, encrypts the result and posts it to
 * api/SendSMS. The bind button posts the typed number and code to api/BindPhone. Both go through
 * send, which posts on a background thread with ReplySubmitTask.post and toasts the server's
 * Result text. Only a successful bind updates AppConfig and the prefs and then closes the page.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solnerel.kaoshi.fund.AppConfig;
import com.solnerel.kaoshi.fund.R;
import com.solnerel.pay.Crypto;

import analytics.AnalyticsHelper;

import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONObject;

/** Binds a phone number to the account: get an SMS code for it, enter the code, the server stores the number. */
public class Page_TruePhone extends Activity {
	private EditText phone, codeEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_truephone);
		phone = (EditText) findViewById(R.id.phonenumber);
		codeEdit = (EditText) findViewById(R.id.yanzhengcode);

		findViewById(R.id.btn_getcode).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 100000 + nextInt(900000) falls in 100000 to 999999, so the code always has six
				// digits; for example, nextInt returning 23456 gives 123456.
				String code = "" + (100000 + new SecureRandom().nextInt(900000));
				// The fields are joined with a pipe in this order: number, code, time in
				// milliseconds, user name.
				String content = phone.getText().toString() + "|" + code + "|" + System.currentTimeMillis() + "|" + AppConfig.userName;
				send("api/SendSMS", "content=" + encode(new Crypto().encrypt(content)), false);
			}
		});
		findViewById(R.id.btn_bind).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send("api/BindPhone", "phone=" + encode(phone.getText().toString()) + "&code=" + encode(codeEdit.getText().toString()), true);
			}
		});
		findViewById(R.id.ImageButton_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * URL-encodes a form value as UTF-8 and returns the raw text if encoding throws.
	 */
	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Posts to the server; when binding succeeds the number is kept as the user's phone. */
	private void send(final String api, final String form, final boolean bind) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return ReplySubmitTask.post(AppConfig.baseUrl + api, form);
			}

			@Override
			protected void onPostExecute(String result) {
				// post returns null on any exception, including a connection or read failure, so
				// null here means no usable reply.
				if (result == null) {
					Toast.makeText(Page_TruePhone.this, "网络端无响应！", Toast.LENGTH_SHORT).show();
					return;
				}
				// A reply that is not JSON, or lacks Result or IsSuccess, throws here and is
				// ignored, so nothing changes and the page stays open.
				try {
					JSONObject jo = new JSONObject(result);
					Toast.makeText(Page_TruePhone.this, jo.getString("Result"), Toast.LENGTH_SHORT).show();
					// The bind flag keeps a successful SendSMS reply from touching the stored
					// phone.
					if (bind && jo.getBoolean("IsSuccess")) {
						// The saved number is the server's phone field, not the text typed on the
						// page.
						AppConfig.phone = jo.getString("phone");
						AppConfig.phoneBound = 1;
						// commit writes synchronously, so the number is on disk before the page
						// finishes.
						getSharedPreferences("mylogin", Activity.MODE_PRIVATE).edit().putString("phone", AppConfig.phone).commit();
						finish();
					}
				} catch (Exception e) {
				}
			}
		}.execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each page end and pause here pairs with the page start and resume in onResume.
		AnalyticsHelper.onPageEnd("Page_TruePhone");
		AnalyticsHelper.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.onPageStart("Page_TruePhone");
		AnalyticsHelper.onResume(this);
	}
}
