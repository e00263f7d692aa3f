/*
 * Asks the payment provider's order-query API whether one order is paid, and on success stores a
 * new subscription expiry and reports 1 to a WxQueryCallback. queryOrder runs in the background:
 * it builds an MD5-signed XML request, POSTs it and returns the raw XML reply, or null on any
 * failure. handleQueryResult runs on the UI thread, parses that reply, derives the expiry from the
 * order's attach field, writes the "myflag" preferences and always ends with exactly one callback,
 * 1 or 0.
 */
package com.solnerel.pay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sourceforge.simcpux.MD5;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class WxOrderCheckTask extends AsyncTask {
    private Activity activity;
    private WxQueryCallback callback;

    @Override
    protected Object doInBackground(Object[] params) {
        return queryOrder((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleQueryResult((String) result);
    }

    public WxOrderCheckTask(Activity activity, WxQueryCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Holds the same 52 letters that queryOrder passes as a literal to randomString.
     */
    public static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Signs the request. It joins name=value pairs with '&' in list order, appends key=, hashes
     * with MD5 and uppercases the hex digest. The string is hashed exactly in list order, so the
     * caller has to add parameters already sorted by name.
     */
    private String buildSign(List<NameValuePair> packageParams) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < packageParams.size(); i++) {
            sb.append(packageParams.get(i).getName());
            sb.append('=');
            sb.append(packageParams.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append("YOUR_WX_API_KEY");
        String sign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
        Log.e("orion", sign);
        return sign;
    }

    /**
     * params[0] is the merchant order number. Every failure, in building or in network I/O, comes
     * back as null.
     */
    protected String queryOrder(String... params) {
        // A fresh 16-letter nonce makes each request string unique.
        String nonceStr = randomString(16, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", "YOUR_WX_APP_ID"));
        signParams.add(new BasicNameValuePair("mch_id", "YOUR_WX_MCH_ID"));
        signParams.add(new BasicNameValuePair("nonce_str", nonceStr));
        // These four pairs are in ascending name order, as buildSign requires. A new parameter
        // must be inserted in its sorted position, and also written into the XML.
        signParams.add(new BasicNameValuePair("out_trade_no", params[0]));
        String sign = buildSign(signParams);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(baos, "UTF-8");
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "xml");
            serializer.startTag(null, "appid");
            serializer.text("YOUR_WX_APP_ID");
            serializer.endTag(null, "appid");
            serializer.startTag(null, "mch_id");
            serializer.text("YOUR_WX_MCH_ID");
            serializer.endTag(null, "mch_id");
            serializer.startTag(null, "out_trade_no");
            serializer.text(params[0]);
            serializer.endTag(null, "out_trade_no");
            serializer.startTag(null, "nonce_str");
            serializer.text(nonceStr);
            serializer.endTag(null, "nonce_str");
            serializer.startTag(null, "sign");
            serializer.text(sign);
            serializer.endTag(null, "sign");
            serializer.endTag(null, "xml");
            serializer.endDocument();
            byte[] content = baos.toByteArray();
            // The serialized XML is decoded to a String and re-encoded as UTF-8 when it is
            // written. Both steps use UTF-8, so the bytes are unchanged.
            String xmlstring = new String(content, "UTF-8");
            baos.flush();
            baos.close();
            try {
                URL url = new URL("https://api.mch.weixin.qq.com/pay/orderquery");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);
                // setDoOutput is required before getOutputStream for the POST body.
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setRequestMethod("POST");
                OutputStream os = con.getOutputStream();
                os.write(xmlstring.getBytes("utf-8"));
                // Opening the input stream sends the request and waits for the response. An error
                // status throws and is turned into null.
                InputStream is = con.getInputStream();
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                os.close();
                return buffer.toString();
            } catch (Exception e) {
                return null;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Runs on the UI thread and delivers exactly one result. The early return covers a failed
     * request; any parse or lookup exception falls through to the 0 result at the end.
     */
    protected void handleQueryResult(String query) {
        if (query == null) {
            // The toast duration 0 is Toast.LENGTH_SHORT. The callback still receives 0 for a
            // network failure.
            Toast.makeText(activity, "请检查网络连接，WX连接错误！", 0).show();
            callback.onResult(0);
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            ByteArrayInputStream stream = new ByteArrayInputStream(query.getBytes());
            Document doc = builder.parse(stream);

            Element root = doc.getDocumentElement();
            stream.close();
            Node node = root.getElementsByTagName("return_code").item(0);
            Node node2 = root.getElementsByTagName("trade_state").item(0);
            // Both the call status and the trade state must be SUCCESS. If either element is
            // missing, item(0) returns null and the NullPointerException lands in the catch, which
            // gives 0.
            if ((node.getFirstChild().getNodeValue().equals("SUCCESS")) && (node2.getFirstChild().getNodeValue().equals("SUCCESS"))) {
                String transation = root.getElementsByTagName("transaction_id").item(0).getFirstChild().getNodeValue();
                transation = transation.substring(8);
                String out_trade_no = root.getElementsByTagName("out_trade_no").item(0).getFirstChild().getNodeValue();
                String attach = root.getElementsByTagName("attach").item(0).getFirstChild().getNodeValue();
                // attach is split on '|' (escaped because split takes a regex), and its third
                // field is the number of days bought. For example, "x|y|30" gives 3 parts and
                // DateAdd 30.
                String[] sArray = attach.split("\\|");
                if (sArray.length >= 3) {
                    // A non-numeric third field throws NumberFormatException and is reported as 0.
                    int DateAdd = Integer.valueOf(attach.split("\\|")[2]).intValue();
                    Calendar calendar = Calendar.getInstance();
                    // Field 5 is Calendar.DATE, so the expiry is today plus DateAdd days, counted
                    // from now and not from any earlier expiry.
                    calendar.add(5, DateAdd);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String qixiandate = dateFormat.format(calendar.getTime());
                    // Mode 0 is MODE_PRIVATE. These are the same keys that
                    // VerifyOrderTask.saveExpiry writes.
                    SharedPreferences settings = activity.getSharedPreferences("myflag", 0);
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putBoolean("payapp", true);
                    edit.putString("qixiandate", qixiandate);
                    // Clears both pending order numbers once this order is confirmed paid.
                    edit.putString("WXOutTradNo", null);
                    edit.putString("ZFBOutTradNo", null);
                    edit.commit();
                    // Returning here skips the failure callback and toast below.
                    callback.onResult(1);
                    return;
                }
            }
        } catch (Exception e) {
        }
        // Reached when the trade is not SUCCESS, when attach has fewer than 3 fields, or after any
        // exception. The duration 1 is Toast.LENGTH_LONG.
        callback.onResult(0);
        Toast.makeText(activity, "微信支付订单查询失败！", 1).show();
    }

    /**
     * Builds a string of length characters drawn uniformly from chars. An empty chars makes
     * nextInt throw.
     */
    public static String randomString(int length, String chars) {
        StringBuffer buffer = new StringBuffer();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            buffer.append(chars.charAt(random.nextInt(chars.length())));
        }
        return buffer.toString();
    }

    /**
     * Receives 1 when the order is confirmed and saved, otherwise 0.
     */
    public static abstract interface WxQueryCallback {
        void onResult(int paymentResult);
    }
}
