/*
 * Queries the status of an Alipay trade off the main thread and, when the trade is reported as
 * paid, records a paid flag and an expiry date in shared preferences. The first argument given to
 * execute is passed as the trade reference to AlipaySigner.buildRequestMap. doInBackground builds
 * and signs a gateway URL, POSTs it and returns the raw response text, or null on any failure.
 * onPostExecute then runs on the UI thread, parses that text and reports 0 or 1 to the listener,
 * calling savePaidState first on success. The Activity supplies both the toasts' context and the
 * preferences.
 */
package com.solnerel.pay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

import payhelper.AlipaySigner;

public class PayQueryTask extends AsyncTask<String, Void, String>{
	/**
	 * handleQueryResult calls this once on every path it takes, on the UI thread.
	 */
	public interface PayResultListener{
		void onResult(int type);//0-failed,1-success
	}
	private PayResultListener listener;
	private Activity activity;
	@Override
	protected String doInBackground(String... params) {
		// At least one argument is required, because requestTradeQuery reads params[0] before its
		// try block and an empty call would throw there.
		return requestTradeQuery(params);
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread, so the toasts and listener calls in handleQueryResult happen
		// there; result is null whenever the request failed.
		handleQueryResult(result);
	}

	public PayQueryTask(Activity activity, PayResultListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected String requestTradeQuery(String... params) {
		// The decrypted string is passed to AlipaySigner.sign as its second argument, and it is
		// rebuilt on every query.
		String s = new Crypto().decrypt("/RI75Pma2kmE4t58LpayNTOhnku+W9xU4zDku40E7hwKVG+tSNEq6CdcVTfXfYv2UlkfiVufUYMn\nwO7q9UGW++qTXiGH/JBrjAB3k7LdAG0w1wTApE0+fNfPM14dtfpVBf4G7P1GALxPdh9p2BruYHWN\nR4exSPDcX0sd+wFlkRooaf3wlSHnaa/l04ehZKStw8B8gU0+GCkHSYX1GBFFe2g1a/VwCjhPLqal\nkAvpyMqAEih9xMs8ZGTJz89umjDaGTzlj6Xb9aRDHzfkikcBBYQxVDWgkpsgdxF2lStB4M716q42\n7ezD9Zm+Xkms6VZN7FV9j6MEbNnqs836ZYdT8nK6EWx7j/FCfmYnK1HKDijjh4OP1VpxgBIoTyp5\nsEDTOPfOYEVHDb5Xu6kb7oG/SEyDobMuy+KEOF0kT3Kt/nZzYwWcICv8JK5fcXs+fBwiLJcl/3yN\nIIoDAK75+D9ccyV0E++KsimPUsQbt+I24Vsgzo4t8LyacLzVDI72NctNGFhR4Ds0Q5xhbhno7U+M\n0GvRZLRLVKyVEB0wslXF0ItxU8eny1Lh9kc+COROYakXaS5h95IOLWrP9w+B1ZzjXm8R2x0lhSmc\nIrBLY7JufdVRNmqJIykA/pN4TthkFXwst7hySYT2aPsDJfYfKCsyGoFaGbc+RkmuL0ml+3EPCEbY\nGybgt1P1Fynn568xYzTeauoEYoOgQgImKSDYEvCObDUn6qysOz34CkrwUe4nxqEGrnU9G+3o2Jpc\nU8wPH9Z73hupi8W9WflSQ79fiMI9hQy/DBPFQ0ltXpr/Uauujjm0l+8FkdOS903yILmIGPgNPY/p\nKcLIDiDLIcTOlX+YHzdXGo5+0OZP1k1jMMGXbxI9AbmmZuf0l/grdXZQnoeBbg0Zy22emrvkQLDA\nMo/zwK1lXag26dAcEuQYFOv99lQA/EXmRJdA2lXp8DbmBL/r2Gbnsw18pEogamoxKX4cFrP7ChgR\nCkSVZsXshev4wV9xma2f7wnj5Ptp8sgIWtIKA0HqdpfpAgK0wXz6FWbF53fYbsl2V2393gqDH/5T\nKskSwK+uKiexdIWJ/a89OJh0U8Xh+97AHgu59o/ZxT6Q2IzafUZ0mRyiEtMi1aT8xXr1ztHJH45E\neL4YD9/VhOCQCAerw49sqaS/CbXPG8MgELemgfShWZuwsMBNkQrZh9EoPnVZCQu8OdcLkZJZDYLt\ni/dPNplZwz/X79qw/8hkCsT/Fhqt859OT+TaATsZnRCNV06+YIh/JGCLz71oGcdhf3oSrEyZCYKI\nFigMo5FhjAZZlpGUorwZ0fnXlfqHVOuxAkz6eJkW2cJW4D8wFRBnRYQB5/w+nXKpWcptyWLfETGt\nhHeV9Et3ZnTjwHpCABWHyZjTIbgPmQwqVX6LXMnoHKKsg49tzhx6TtqSoNXYTQZMjiZXiV9+Sf+I\nxAAKlMJulG3Zc5UNwCcF0AhCDV9BvKymnDa15joWvCdFvtA0y6yoHO2zps7OZF7F+CF6N2+BQ+Sr\nprWfjohUMyDKyQUU4ehT2JsBaPNVMo4+qIav6y5chhNSKco/7lI5wp0KctaaLJDd5WJMkwmbTca8\nUe2l5CYXyc3TyEeDv5I9Se31hVr6Wi1CELjMDJs1YKLLacyDxDic33lQuhknDjhapYEYXOqw3nAQ\nn5Nrh8nnIfYoHo8yLCw8eBeggtqz9KPm0gMcJ6wMWa3vS9dpZPsOwJIiWZUZQHEv/uNR0w0tCVCl\ncvQ5DI7okA23WBIpHOjbMr2/4+0SDHTK77HLZnqVxYaT6l+wgHXmzUSnWZu2/GTNBS1ONKSUSgCT\nFegoxnpy27jOX+WHdQviDHV+m+Xv0k0kVWM49FayZAlmv3d80sYKvb5ftIQzjMAfgUmEb7jp74IQ\n4E2HWlGuZ64K3O+IolZv3S+83kiMbN78yc6W9ltvjt+1kMOrt2WbsSrzgzU8sTLCHhZLwNMk0ei5\nuM2sTPLc6H1AGdepJIxf+dZVguA2M4tK//VHYC2QUIcNfzRPMhLMyxALg6U1o2z1cnb8VbGQkSxP\n0ajmqg9RGveoJonY5D0RXE6aLvLsTDz8sTEspY/OU7dKQjstJKqAG6ohVXVLWjx5l4iiLaAYw0M2\n3oPyLBmtGFGODp46z3kI8xbyWfknLjrMiJr1/7zEjvSSM6YB\n");
		Map<String,String> parmas2 = AlipaySigner.buildRequestMap("YOUR_ALIPAY_APP_ID", params[0]);
		// The query string is the encoded request map, then '&', then the output of
		// AlipaySigner.sign over that same map, so both parts must come from parmas2 unchanged.
		String strparser = AlipaySigner.buildParams(parmas2)+ "&"+AlipaySigner.sign(parmas2, s, true);
		String url="https://openapi.alipay.com/gateway.do?"+strparser;
		String resultStr = null;
		try {
			URL httpUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)httpUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			// getInputStream sends the request; an HTTP error status makes it throw, which lands
			// in the catch and leaves the result null.
			InputStream is = conn.getInputStream();
			StringBuffer sb = new StringBuffer();
			String line ;
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
			// readLine drops line breaks, so the body is joined into one line, and JSON parsing
			// does not depend on them.
			while((line=bufferedReader.readLine())!=null){
				sb.append(line);
			}
			resultStr=sb.toString();
			return resultStr;
			
		} catch (Exception e) {
		}
		// This line runs only after an exception, so it returns null, because resultStr is set
		// only just before the return inside the try.
		return resultStr;
	}
	protected void handleQueryResult(String result) {
		JSONObject objContainer;
		// A null result means no body was read, so the user gets a network-error toast and the
		// listener gets 0.
		if (result == null) {
			// 网络连接错误
			Toast.makeText(activity, "请检查网络连接，alipay连接错误！", Toast.LENGTH_SHORT).show();
			listener.onResult(0);
			return;
		}
		try {
			// Invalid JSON, or a missing alipay_trade_query_response, trade_status or trade_no,
			// throws JSONException and falls through to the failure path below.
			objContainer = new JSONObject(result);
			JSONObject orderResult = objContainer.getJSONObject("alipay_trade_query_response");
			final String trade_status = orderResult.getString("trade_status");
			// substring(8) throws if trade_no has fewer than 8 characters, which also sends
			// control to the failure path.
			final String out_trade_no =  orderResult.getString("trade_no").substring(8);
			// 支付成功
			if (trade_status.equals("TRADE_SUCCESS")) {
				// The paid state is saved before the listener runs, so the listener can read it
				// back from preferences.
				savePaidState();
				listener.onResult(1);
				return;
			}
		} catch (Exception e1) {
		}
		// 订单查询失败
		listener.onResult(0);
		Toast.makeText(activity, "支付订单查询失败！", Toast.LENGTH_SHORT).show();
		
	}
	/**
	 * Marks the app as paid in the "myflag" preferences and stores an expiry date
	 * PayConfig.halfYearDays days ahead, formatted as yyyy-MM-dd. Calendar.add rolls over month
	 * and year ends, so the stored date is always a real calendar day.
	 */
	public void savePaidState() {
		Calendar cl = Calendar.getInstance();
		cl.add(Calendar.DAY_OF_MONTH, PayConfig.halfYearDays);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String tempstr = sdf.format(cl.getTime());
		SharedPreferences.Editor editor = activity.getSharedPreferences("myflag",0).edit();
		editor.putBoolean("payapp", true);
		editor.putString("qixiandate", tempstr);
		// Writing null removes both stored out-trade numbers, so no pending order reference is
		// left after a payment.
		editor.putString("WXOutTradNo", null);
		editor.putString("ZFBOutTradNo", null);
		// commit writes synchronously on the calling thread, here the UI thread, and returns
		// whether the write succeeded.
		editor.commit();
	}
}
