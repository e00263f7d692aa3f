package payhelper;

import android.content.Context;
import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Stands in for the Alipay SDK demo's order helper (not served): builds, joins and RSA-signs alipay.trade.app.pay orders
 *  and alipay.trade.query requests. */
public class AlipaySigner {
	/** The order map; its out_trade_no is kept in "myflag" ZFBOutTradNo as the pending Alipay order. */
	public static Map<String, String> buildOrder(Context ctx, String appId, boolean rsa2, String subject, String body, String amount) {
		String tradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + new Random().nextInt(100000);
		ctx.getSharedPreferences("myflag", 0).edit().putString("ZFBOutTradNo", tradeNo).commit();
		Map<String, String> m = base(appId, rsa2, "alipay.trade.app.pay");
		m.put("biz_content", "{\"timeout_express\":\"30m\",\"product_code\":\"QUICK_MSECURITY_PAY\",\"total_amount\":\"" + amount
				+ "\",\"subject\":\"" + subject + "\",\"body\":\"" + body + "\",\"out_trade_no\":\"" + tradeNo + "\"}");
		return m;
	}

	/** The alipay.trade.query request for one trade number. */
	public static Map<String, String> buildRequestMap(String appId, String tradeNo) {
		Map<String, String> m = base(appId, true, "alipay.trade.query");
		m.put("biz_content", "{\"trade_no\":\"" + tradeNo + "\"}");
		return m;
	}

	public static Map<String, String> base(String appId, boolean rsa2, String method) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("app_id", appId);
		m.put("method", method);
		m.put("charset", "utf-8");
		m.put("sign_type", rsa2 ? "RSA2" : "RSA");
		m.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		m.put("version", "1.0");
		return m;
	}

	/** k=URL-encoded(v)&... in key order. */
	public static String buildParams(Map<String, String> map) {
		return join(map, true);
	}

	static String join(Map<String, String> map, boolean encode) {
		List<String> keys = new ArrayList<String>(map.keySet());
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			if (sb.length() > 0) sb.append('&');
			try {
				sb.append(k).append('=').append(encode ? URLEncoder.encode(map.get(k), "UTF-8") : map.get(k));
			} catch (Exception e) {
				sb.append(k).append('=');
			}
		}
		return sb.toString();
	}

	/** "sign=" + the URL-encoded Base64 RSA (SHA256 for rsa2, else SHA1) signature; empty when the key cannot sign. */
	public static String sign(Map<String, String> map, String privateKey, boolean rsa2) {
		try {
			Signature s = Signature.getInstance(rsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
			s.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
			s.update(join(map, false).getBytes("UTF-8"));
			return "sign=" + URLEncoder.encode(Base64.encodeToString(s.sign(), Base64.NO_WRAP), "UTF-8");
		} catch (Exception e) {
			return "sign=";
		}
	}
}
