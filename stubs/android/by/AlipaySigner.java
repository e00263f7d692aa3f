package by;

import java.util.Map;

/** Stands in for the obfuscated copy of the Alipay demo's helper (not served): the alipay.trade.query request. */
public class AlipaySigner {
	public static Map<String, String> buildRequestMap(String appId, String tradeNo) {
		Map<String, String> m = payhelper.AlipaySigner.base(appId, true, "alipay.trade.query");
		m.put("biz_content", "{\"trade_no\":\"" + tradeNo + "\"}");
		return m;
	}

	public static String toQueryString(Map<String, String> map) {
		return payhelper.AlipaySigner.buildParams(map);
	}

	public static String sign(Map<String, String> map, String privateKey, boolean rsa2) {
		return payhelper.AlipaySigner.sign(map, privateKey, rsa2);
	}
}
