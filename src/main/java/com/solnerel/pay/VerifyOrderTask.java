/*
 * Confirms a purchase after payment and reports the outcome to a VerifyCallback as 1 (paid) or 0
 * (not paid). On a background thread, requestVerify asks the app's own server about this device,
 * trying four endpoints in turn and returning the first body it can read. On the UI thread,
 * handleVerifyResponse either accepts a successful server reply and stores the expiry through
 * saveExpiry, or passes the remembered order number to a provider-specific query task and forwards
 * that task's result. The order number is kept in lastOutTradeNo between the two phases.
 */
package com.solnerel.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.solnerel.kaoshi.fund.AppConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class VerifyOrderTask extends AsyncTask {
    /**
     * Used for the device ID, for SharedPreferences and as the context handed to the fallback
     * query tasks.
     */
    private Activity activity;
    /**
     * Receives exactly one result per run, except in the fallback branch when no order number was
     * supplied.
     */
    private VerifyCallback callback;

    @Override
    protected Object doInBackground(Object[] params) {
        return requestVerify((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleVerifyResponse((String) result);
    }

    public VerifyOrderTask(Activity activity, VerifyCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * params[0] is the order number. It is not sent to the server; it is only kept for the
     * fallback query in handleVerifyResponse.
     */
    protected String requestVerify(String... params) {
        // Written on the worker thread and read later in onPostExecute. AsyncTask orders these, so
        // no extra synchronization is needed.
        lastOutTradeNo = params[0];

        String dbx = AppConfig.getDeviceId(activity);
        Crypto m = new Crypto();
        // All four attempts send this encrypted form of the device ID, not the raw one.
        dbx = m.encrypt(dbx);

        // 尝试 1：HttpURLConnection
        try {
            // First attempt: the ID goes in request headers, with 10-second connect and read
            // timeouts. Any exception, including the one getInputStream throws for an HTTP error
            // status, drops through to the next attempt.
            URL url = new URL(AppConfig.baseUrl + "api/VerifyOrder");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setReadTimeout(10000);
            conn.setRequestProperty("phoneid", dbx);
            conn.setRequestProperty("appid", "45");
            conn.connect();

            // Lines are joined without separators, so line breaks in the body are lost. The JSON
            // parsing later does not depend on them.
            InputStream is = conn.getInputStream();
            StringBuffer buffer = new StringBuffer();
            String line = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (Exception e) {}

        // 尝试 2：HttpURLConnection（HTTP 备用地址）
        try {
            // Second attempt: the same header-based request to a fixed fallback host, with shorter
            // 5-second timeouts.
            URL url = new URL("http://pay.example/api/VerifyOrder");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            conn.setRequestProperty("phoneid", dbx);
            conn.setRequestProperty("appid", "45");
            conn.connect();

            InputStream is = conn.getInputStream();
            StringBuffer buffer = new StringBuffer();
            String line = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (Exception e) {}

        // 尝试 3：HttpGet（正式域名）
        try {
            HttpClient client = new DefaultHttpClient();
            // Third attempt: a different endpoint that takes appid and phoneid as query
            // parameters. The ID is URL-encoded so that reserved characters in the encrypted value
            // cannot break the query string. HttpClient does not throw on error statuses, so an
            // error page body can be returned from here.
            HttpGet get = new HttpGet(AppConfig.baseUrl + "api/VerifyOrderTwo?appid=45&phoneid=" + URLEncoder.encode(dbx, "utf-8"));
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            StringBuffer buffer = new StringBuffer();
            String line = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (Exception e) {}

        // 尝试 4：HttpGet（HTTP 备用域名）
        try {
            // Fourth attempt: the query-string form against the fixed fallback host.
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet("http://pay.example/api/VerifyOrderTwo?appid=45&phoneid=" + URLEncoder.encode(dbx, "utf-8"));
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            StringBuffer buffer = new StringBuffer();
            String line = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (Exception e) {}

        // Only reached when every attempt threw. onPostExecute then receives null, which sends
        // control to the fallback branch.
        return null;
    }

    /**
     * Runs on the UI thread and decides between trusting the server reply and asking the payment
     * provider directly.
     */
    protected void handleVerifyResponse(String result) {
        // A missing or malformed reply, meaning one without the IsSuccess key, counts as "server
        // unreachable", not as "unpaid".
        if (result == null || !result.contains("IsSuccess")) {
            // PayConfig.planMode chooses the provider: 1 uses PayQueryTask, anything else uses
            // WxOrderCheckTask. Either way, that task's int result is relayed unchanged to this
            // task's callback.
            if (PayConfig.planMode == 1) {
                // When no order number was passed, neither fallback runs and the callback is not
                // invoked.
                if (lastOutTradeNo != null) {
                    PayQueryTask zfbTask = new PayQueryTask(activity, new PayQueryTask.PayResultListener() {
                        @Override
                        public void onResult(int res) {
                            callback.onResult(res);
                        }
                    });
                    zfbTask.execute(new String[]{lastOutTradeNo});
                }
            } else {
                if (lastOutTradeNo != null) {
                    WxOrderCheckTask wxTask = new WxOrderCheckTask(activity, new WxOrderCheckTask.WxQueryCallback() {
                        @Override
                        public void onResult(int res) {
                            callback.onResult(res);
                        }
                    });
                    wxTask.execute(new String[]{lastOutTradeNo});
                }
            }
        } else {
            try {
                JSONObject jo = new JSONObject(result);
                String verify = jo.getString("Result");
                boolean success = jo.getBoolean("IsSuccess");
                // Acceptance needs IsSuccess true and a Result string longer than 8 characters. A
                // JSONException from a missing key skips to the 0 result below.
                if (success == true && verify.length() > 8) {
                    String i = verify.substring(7);
                    String key = jo.getString("EndTime");
                    int day = 0;
                    Date dt2 = null;

                    // EndTime is parsed as yyyy-MM-dd and compared with today in whole calendar
                    // days.
                    try {
                        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
                        Date dt1 = new Date();
                        dt2 = myFmt.parse(key);
                        day = daysBetween(dt1, dt2);
                    } catch (ParseException e) {
                        System.out.println(e.getMessage());
                    }

                    // A day count of zero or more means the subscription ends today or later. The
                    // expiry is stored before the callback, so the callback can read the new
                    // preferences.
                    if (day >= 0) {
                        saveExpiry(key);
                        callback.onResult(1);
                        return;
                    }
                }
            } catch (JSONException ex) {
            }
            // Reached for every reply that contained IsSuccess but failed any acceptance check.
            callback.onResult(0);
        }
    }

    /**
     * Counts calendar days from smdate to bdate; the result is negative when bdate is earlier. For
     * two instants on days three apart, after both are cut to midnight the difference is 259200000
     * ms, and 259200000 / 86400000 gives 3.
     */
    int daysBetween(Date smdate, Date bdate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);

        // Fields 11 to 14 are Calendar's hour-of-day, minute, second and millisecond. Zeroing them
        // makes times within the same day compare equal.
        cal.set(11, 0);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(bdate);

        cal2.set(11, 0);
        cal2.set(12, 0);
        cal2.set(13, 0);
        cal2.set(14, 0);

        // The integer division truncates toward zero.
        int days = (int) ((cal2.getTime().getTime() - cal.getTime().getTime()) / 86400000L);

        return days;
    }

    /**
     * Marks the app as paid in the "myflag" preferences and records the expiry date.
     */
    public void saveExpiry(String expiryDate) {
        SharedPreferences settings = activity.getSharedPreferences("myflag", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        // For a yyyy-MM-dd string, substring(5) drops the year and dash, so paykey holds only
        // MM-dd. The full date goes to qixiandate.
        edit.putString("paykey", expiryDate.substring(5));
        edit.putBoolean("payapp", true);
        // Clears both saved pending order numbers so that an order already confirmed is not
        // queried again.
        edit.putString("WXOutTradNo", null);
        edit.putString("ZFBOutTradNo", null);
        if (expiryDate != null) {
            edit.putString("qixiandate", expiryDate);
        }
        // commit writes synchronously before the callback runs.
        edit.commit();
    }

    public interface VerifyCallback {
        void onResult(int paymentResult);
    }

    /**
     * Order number from the current run, or null until requestVerify starts.
     */
    private String lastOutTradeNo = null;
}
