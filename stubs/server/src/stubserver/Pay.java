package stubserver;

import java.text.SimpleDateFormat;
import java.util.*;
import static stubserver.StubServer.*;

/** Stands in for the VIP/billing server (on the backend root and on pay.example). No payment can be made here, so every
 *  check answers unpaid; only a test's own call, config "paid"="1" (EndTime: config "endtime" or a year ahead), answers paid. */
class Pay {
	final StubServer s;

	Pay(StubServer s) { this.s = s; }

	boolean paid() { return "1".equals(s.config.get("paid")); }

	Object api(String n, Req r) {
		if (!Arrays.asList("AndroidCheck", "AndroidCheckTwo", "VerifyOrder", "VerifyOrderTwo", "FCodeActive", "SwitchSNinAn",
				"WXNotifyNew", "PaySubmit").contains(n)) return null;
		// the device id: header phoneid (encoded), query phoneid (AndroidCheckTwo plain, VerifyOrderTwo encoded), or the encoded part
		String id = r.get("phoneid"), d = dec(id), c = dec(r.get("content"));
		System.out.println("[stubserver] " + n + " " + (d != null && !n.equals("AndroidCheckTwo") ? d : id) + (c != null ? " " + c : "") + " " + r.get("oldsn") + " -> " + (paid() ? "paid" : "unpaid"));
		boolean paid = paid();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 365);
		String end = s.config.containsKey("endtime") ? s.config.get("endtime") : new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		if (n.equals("FCodeActive") && (c == null || c.startsWith("|")))
			return status(false, "请输入激活码！", "EndTime", "");
		if (n.equals("FCodeActive"))
			return paid ? status(true, "激活成功！VIP有效期至" + end, "EndTime", end) : status(false, "激活码无效或已被使用！", "EndTime", "");
		if (n.equals("SwitchSNinAn"))
			return paid ? status(true, "VIP已转移到新设备！") : status(false, "原设备没有VIP记录，无法转移！");
		if (n.equals("WXNotifyNew") || n.equals("PaySubmit"))
			return paid ? status(true, "支付已确认！") : status(false, "没有收到支付平台的付款确认，订单未支付！");
		return paid ? status(true, "VIP会员验证成功，有效期至" + end, "EndTime", end) : status(false, "没有找到该设备的付费记录！", "EndTime", "");
	}
}
