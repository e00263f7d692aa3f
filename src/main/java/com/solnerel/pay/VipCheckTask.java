/*
 * Checks a device's paid status in the background and mirrors the answer into the "myflag"
 * preferences. The caller constructs the task with an activity and a toast flag, then executes it
 * with the phone id as the first argument. fetchPayStatus tries up to four requests on the worker
 * thread. onPostExecute then passes the body to handleResponse on the UI thread, which either
 * stores the end date through saveVipExpiry or clears the paid flag through expireVip.
 */
package com.solnerel.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solnerel.kaoshi.fund.AppConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public  class VipCheckTask extends AsyncTask {
	/**
	 * Used only for getSharedPreferences and as the Toast context, both on the UI thread.
	 */
	private Activity activity;
	/**
	 * When false, preference changes still happen, but no toast is shown.
	 */
	private boolean showToast;
	/**
	 * Makes up to four GET attempts, each tried only after the previous one throws: primary host
	 * with headers, backup host with headers, primary host with a query string, and backup host
	 * with a query string. It returns the first body obtained, with its lines joined without
	 * separators, or null if all four fail.
	 */
	protected String fetchPayStatus(String... params) {
		
		String mycode = new Crypto().encrypt(params[0]);
		String result = null;
		try {
			URL url = new URL(AppConfig.baseUrl+"api/AndroidCheck");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			// Each HttpURLConnection attempt waits at most 5000 ms to connect and 5000 ms per read
			// before throwing and falling through to the next attempt.
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setReadTimeout(5000);
			conn.setRequestProperty("phoneid", mycode);
			conn.setRequestProperty("appid", "45");
			
			conn.connect();

			
			// getInputStream throws for 4xx and 5xx statuses, so an error reply from the primary
			// host also moves on to the backup.
			InputStream inStream = conn.getInputStream();
			StringBuffer sb = new StringBuffer();
			BufferedReader br = new BufferedReader(
					new InputStreamReader(inStream));
			String line = null;
	        while( (line = br.readLine()) != null){
	             sb.append(line);
	        }
	         result = sb.toString();
	

		} catch (Exception ex1) {
			// 备用服务器
			try {
				// Repeats the first request unchanged against a fixed backup host.
				URL url = new URL("http://pay.example/api/AndroidCheck");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				conn.setReadTimeout(5000);
				conn.setRequestProperty("phoneid", mycode);
				conn.setRequestProperty("appid", "45");
				
				conn.connect();

				
				InputStream inStream = conn.getInputStream();
				StringBuffer sb = new StringBuffer();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(inStream));
				String line = null;
		        while( (line = br.readLine()) != null){
		             sb.append(line);
		        }
		         result = sb.toString();

			} catch (Exception ex2) {
				// 改用HttpClient及查询参数方式的接口
				try {
					// 创建HttpClient对象
					DefaultHttpClient httpCient = new DefaultHttpClient();

					// 创建HttpGet对象
					HttpGet httpGet = new HttpGet(AppConfig.baseUrl+"api/AndroidCheckTwo?appid=45&phoneid=" + params[0]);

					// 使用execute方法发送HTTP GET请求，并返回HttpResponse对象
					HttpResponse httpResponse = httpCient.execute(httpGet);

					// 读取响应输入流
					InputStream in = httpResponse.getEntity().getContent();
					StringBuffer sb = new StringBuffer();
					// 把输入流转化为String对象
					BufferedReader br = new BufferedReader(
							new InputStreamReader(in));
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					result = sb.toString();

				
				} catch (Exception ex3) {
					
					try {
						// 创建HttpClient对象
						DefaultHttpClient httpCient = new DefaultHttpClient();

						// 创建HttpGet对象
						HttpGet httpGet = new HttpGet("http://pay.example/api/AndroidCheckTwo?appid=45&phoneid=" + params[0]);

						// 使用execute方法发送HTTP GET请求，并返回HttpResponse对象
						HttpResponse httpResponse = httpCient.execute(httpGet);

						// 读取响应输入流
						InputStream in = httpResponse.getEntity().getContent();
						StringBuffer sb = new StringBuffer();
						// 把输入流转化为String对象
						BufferedReader br = new BufferedReader(
								new InputStreamReader(in));
						String line = null;
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
						result = sb.toString();

					} catch (Exception ex4) {
					

					}
				}
			}
		}
		// Null only when all four attempts threw; handleResponse treats null as "change nothing".
		return result;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return fetchPayStatus((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread, which is why handleResponse can show Toasts directly.
		handleResponse((String) result);
		
		
	}
	
	
	
	public VipCheckTask(Activity activity,boolean showToast) {
		this.activity = activity;
		this.showToast=showToast;
	}

	/**
	 * Acts only when the JSON has IsSuccess true. A null body, a false flag, a missing key, or
	 * malformed JSON all leave the preferences untouched. If EndTime fails to parse, days stays 0,
	 * which passes the check below, so the value is still saved.
	 */
	protected void handleResponse(String payStatus) {
		if (payStatus == null)
			return;
		try {
			JSONObject jsonResult = new JSONObject(payStatus);
			Boolean IsSuccess = jsonResult.getBoolean("IsSuccess");
			if (IsSuccess) {
				
				String EndTime = jsonResult.getString("EndTime");

				Date df = null;
				int days = 0;
				try {

					df = new SimpleDateFormat("yyyy-MM-dd").parse(EndTime);
					Date nowDate = new Date();

					days = daysBetween(nowDate, df);
				} catch (ParseException e) {
					System.out.println(e.getMessage());
				}
				// A value of 0 means the end date is today, so access stays active through the
				// whole end day.
				if (days >= 0) {
					
					saveVipExpiry( EndTime);

				} else {

					expireVip( );
				}
			}

		} catch (JSONException e1) {
			// Do nothing
		}

	}
	
	/**
	 * Clears the time of day from both dates in the default time zone, then divides the
	 * millisecond gap by 86400000. For example, now at 23:00 with an end date of tomorrow becomes
	 * midnight to midnight, which gives 1; an end date of yesterday gives -1.
	 */
	int daysBetween(Date smdate, Date bdate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(smdate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(bdate);
		cal2.set(Calendar.HOUR_OF_DAY, 0);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);
		cal2.set(Calendar.MILLISECOND, 0);

		long time1 = cal.getTime().getTime();
		long time2 = cal2.getTime().getTime();
		
		long between_days = (time2 - time1) / 86400000L;

		return (int) between_days;
	}

	/**
	 * Writes only while payapp is false, so an already active record keeps its stored dates and no
	 * toast repeats. It also clears both trade-number keys.
	 */
	public void saveVipExpiry(String EndTime){
		

		SharedPreferences shared0 = activity.getSharedPreferences(
				"myflag", 0);
		
		boolean payapp = shared0.getBoolean("payapp", false);

		if (!payapp) {
			SharedPreferences.Editor editor = shared0.edit();

			
			// Drops the first five characters of EndTime; for a 10-character yyyy-MM-dd value this
			// keeps the 5-character MM-dd part.
			editor.putString("paykey",
					EndTime.substring(5));
			editor.putBoolean("payapp", true);

			editor.putString("WXOutTradNo",
					null);
			
			editor.putString("ZFBOutTradNo",
					null);

			if (EndTime != null) {
				editor.putString("qixiandate", EndTime);

			}
			
			// commit writes synchronously, so the values are stored before the toast appears.
			editor.commit();
			
			if(showToast){
				Toast.makeText(activity, "恭喜，已成功激活VIP权限！", Toast.LENGTH_SHORT).show();							
			}

		}
	}
	
	/**
	 * Acts only if payapp is true, so repeated expired checks stay silent. It clears payapp,
	 * qixiandate and the trade numbers but leaves paykey as it was.
	 */
	public void expireVip(){
		
		SharedPreferences shared = activity
				.getSharedPreferences("myflag", 0);
		boolean payed = shared.getBoolean("payapp", false);

		if (payed) {

			SharedPreferences.Editor editorpay = shared.edit();

			editorpay.putBoolean("payapp", false);

			editorpay.putString("qixiandate", null);
			editorpay.putString("WXOutTradNo",
					null);
			editorpay.putString("ZFBOutTradNo",
					null);

			editorpay.commit();
			
			if(showToast){
				Toast.makeText(activity, "VIP权限已经过期！", Toast.LENGTH_SHORT)
					.show();
			}

		}

	}

}
