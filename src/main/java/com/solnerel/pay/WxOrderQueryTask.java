/*
 * Queries the payment provider for one order's status, stores the purchased expiry locally, and
 * then reports the sale to the app's server. queryOrder runs in the background, sends an
 * MD5-signed XML request and returns the XML reply or null. handleQueryResult parses the reply on
 * the UI thread; when the order is paid it writes the "myflag" preferences and starts a
 * PaySubmitTask carrying a '|'-joined record. There is no callback, so callers see the outcome
 * only through the stored preferences and the toast.
 */
package com.solnerel.pay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.solnerel.kaoshi.fund.AppConfig;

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

public class WxOrderQueryTask extends AsyncTask
{
	/**
	 * Supplies preferences, package metadata, the device ID and the context for the toast and for
	 * PaySubmitTask.
	 */
	private Activity activity;

	@Override
	protected Object doInBackground(Object[] params) {

		return queryOrder((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleQueryResult((String)result);
	}

	public WxOrderQueryTask(Activity context)
	{
		activity = context;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Hashes name=value& pairs in list order, followed by key=, and returns the uppercase MD5 hex
	 * digest. The parameters must already be sorted by name.
	 */
	private String buildSign(List<NameValuePair> packageParams)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < packageParams.size(); i++)
			{
				sb.append(packageParams.get(i).getName());
				sb.append('=');
				sb.append(packageParams.get(i).getValue());
				sb.append('&');
			}
		sb.append("key=");
		sb.append("YOUR_WX_API_KEY");
		String sign = MD5.getMessageDigest(sb.toString()
				                           .getBytes())
				                 .toUpperCase();
		Log.e("orion", sign);
		return sign;
	}

	/**
	 * params[0] is the order number. Any exception in serializing, sending or reading yields null.
	 */
	protected String queryOrder(String... params)
	{
		// The 16-letter random nonce is both signed and sent, so the two must use the same value.
		String nonceStr = randomString(16, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", "YOUR_WX_APP_ID"));
		signParams.add(new BasicNameValuePair("mch_id", "YOUR_WX_MCH_ID"));
		signParams.add(new BasicNameValuePair("nonce_str", nonceStr));
		signParams.add(new BasicNameValuePair("out_trade_no", params[0]));
		String sign = buildSign(signParams);
		try
			{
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
				// The same UTF-8 encoding is used in both directions, so the posted bytes match
				// what was serialized.
				String xmlstring = new String(content, "UTF-8");
				baos.flush();
				baos.close();
				try
					{
						URL url = new URL("https://api.mch.weixin.qq.com/pay/orderquery");
						HttpURLConnection con = (HttpURLConnection)url.openConnection();
						con.setDoInput(true);
						con.setDoOutput(true);
						con.setUseCaches(false);
						con.setRequestMethod("POST");
						OutputStream os = con.getOutputStream();
						os.write(xmlstring.getBytes("utf-8"));
						InputStream is = con.getInputStream();
						StringBuffer buffer = new StringBuffer();
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						String line = null;
						while ((line = reader.readLine()) != null)
							buffer.append(line);
						os.close();
						return buffer.toString();
					}
					catch (Exception e)
						{
							// A network or HTTP error status ends the query with null, which
							// handleQueryResult reports with a toast.
							return null;
						}
			}
			catch (Exception e)
				{

				}
		return null;
	}

	protected void handleQueryResult(String query) 
	{
		// Only a null reply is reported to the user. A reply that is parsed but unpaid or
		// malformed ends silently.
		if (query == null) 
			{
				Toast.makeText(activity, "支付订单查询失败！", Toast.LENGTH_SHORT).show();
			}
			else
				{
					try
						{	
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							DocumentBuilder builder = factory.newDocumentBuilder();
							ByteArrayInputStream stream = new ByteArrayInputStream(query.getBytes());
							Document doc = builder.parse(stream);
							// 获取根节点
							Element root = doc.getDocumentElement();
							stream.close();
							Node node = root.getElementsByTagName("return_code").item(0);
							Node node2 = root.getElementsByTagName("trade_state").item(0);
							// A missing return_code or trade_state element causes a
							// NullPointerException, which is swallowed by the outer catch.
							if ((node.getFirstChild().getNodeValue().equals("SUCCESS")) && (node2.getFirstChild().getNodeValue().equals("SUCCESS")))
								{
									String transation =  root.getElementsByTagName("transaction_id").item(0).getFirstChild().getNodeValue();
									String out_trade_no =  root.getElementsByTagName("out_trade_no").item(0).getFirstChild().getNodeValue();
									String attach =  root.getElementsByTagName("attach").item(0).getFirstChild().getNodeValue();
									// The third '|'-separated field of attach is the day count.
									// With fewer than three fields nothing is stored or reported.
									String[] sArray =attach.split("\\|");
									if (sArray.length>=3)
										{
											// A non-numeric field throws and is silently ignored
											// by the outer catch.
											int DateAdd=Integer.valueOf(attach.split("\\|")[2]);
											Calendar calendar = Calendar.getInstance();
												// The expiry is today plus DateAdd days. For
												// example, a count of 30 stores the date 30 days
												// from now.
												calendar.add(Calendar.DATE, DateAdd);
												SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
												String qixiandate = dateFormat.format(calendar.getTime());
												// Unlike WxOrderCheckTask, this does not clear the
												// stored pending order numbers.
												SharedPreferences settings = activity.getSharedPreferences("myflag",
															Activity.MODE_PRIVATE);
												SharedPreferences.Editor edit = settings.edit();
												edit.putBoolean("payapp", true);
												edit.putString("qixiandate", qixiandate);
												// The preferences are committed before the report is
												// built, so a failure in the metadata lookup below
												// still leaves the app marked paid.
												edit.commit();
												
												// The channel tag starts as "wx" and gets the
												// manifest's UMENG_CHANNEL value with "channel"
												// removed. For example, "channel7" gives "wx7".
												String channel="wx";
												try
													{
													  ApplicationInfo appInfo = activity.getPackageManager()
  															                            .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
														  // Only NameNotFoundException is caught here. A
														  // manifest without meta-data makes metaData null,
														  // which throws to the outer catch and skips the
														  // report.
														  channel = channel+appInfo.metaData.getString("UMENG_CHANNEL")
                                                                                  .replace("channel", "");
													}
													catch (PackageManager.NameNotFoundException e)
														{
														}	
												//上传支付成功情况
												String info=AppConfig.getDeviceId(activity)+"|"+PayConfig.price+"|45|"+channel+"|"+DateAdd+"|"+transation;
												 // Fields sent in order: device ID, PayConfig.price,
												 // "45", channel tag, day count, transaction ID.
												 PaySubmitTask task = new PaySubmitTask(activity);
												 task.execute(new String[] {info });
										}
								}
						}
					catch (Exception e)
						{
						}
				}

	}

    /**
     * Returns length characters chosen at random from chars.
     */
    public static String randomString(int length, String chars) 
    { 
        StringBuffer buffer = new StringBuffer(); 
        Random random = new Random();
        for (int i = 0; i < length; i++) { 
            buffer.append(chars.charAt(random.nextInt(chars.length()))); 
        } 
        return buffer.toString(); 
    }
}
