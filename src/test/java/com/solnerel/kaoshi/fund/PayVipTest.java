/*
 * Drives the VIP purchase and restore screens end to end through Robolectric and checks what each
 * path leaves behind. Each test seeds `server.config` (and sometimes the `myflag` preferences or
 * `PayConfig` statics), starts the app, taps through real views, then asserts on the toasts,
 * screens, preferences and server hit counts. The `payapp` flag with its `qixiandate` expiry is
 * the shared state that decides VIP, so most tests end by checking it. Server counters run for the
 * whole test run, so tests read a count first and compare against that baseline.
 */
package com.solnerel.kaoshi.fund;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.kaoshi.fund.wxapi.WXPayEntryActivity;
import com.solnerel.pay.Page_FCode;
import com.solnerel.pay.Page_GetVIP;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.pay.PayConfig;
import com.tencent.mm.opensdk.modelpay.PayResp;

/** VIP: buy page, Alipay and WeChat ending unpaid, result page, pending orders, restore, activation code, expiry, phone switch. */
public class PayVipTest extends AppTest {
	/**
	 * Plans are separated by '|' and each has three '^' fields: prices, days and label. The price
	 * field holds three ':'-separated values; the first test shows the order Alipay, WeChat, old
	 * price. For the first plan that gives ￥18.8 by Alipay, 19.8 by WeChat and a crossed-out 36.8.
	 */
	static final String PLANS = "18.8:19.8:36.8^183^半年包(183天)|28.8:29.8:68.8^365^1年包(365天)|38.8:39.8:98.8^1095^3年包(1095天)";

	static SharedPreferences myflag() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("myflag", 0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void toast(String expected) throws Exception {
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Today shifted by `days`, formatted as it is stored in `qixiandate`. A negative value gives a
	 * past expiry.
	 */
	static String date(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static PayActivityV2 buyFromLeftMenu(MainActivity main) throws Exception {
		click(main.findViewById(R.id.btn_vip));
		return next(main, PayActivityV2.class);
	}

	/** The chapter tab's search, which without VIP shows the pay popup. */
	static void search(MainActivity main) {
		View tab = main.findViewById(R.id.realtabcontent);
		((EditText) tab.findViewById(R.id.text)).setText("基金");
		click(tab.findViewById(R.id.Button_search));
	}

	/**
	 * Asks the adapter for a new row view rather than reading an on-screen child. The row
	 * therefore reflects the current plan and payment-method selection even if the list has not
	 * laid out again.
	 */
	static View row(PayActivityV2 pay, int i) {
		ListView list = (ListView) pay.findViewById(R.id.pricelist);
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void buyPageListsTheServersPlansAndThePriceFollowsPlanAndMethod() throws Exception {
		// With `moneymode` 0 both methods are offered and Alipay prices are shown first.
		server.config.put("priceinfo", PLANS);
		server.config.put("moneymode", "0");
		PayActivityV2 pay = buyFromLeftMenu(startApp());
		ListView list = (ListView) pay.findViewById(R.id.pricelist);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("半年包(183天)", text(row(pay, 0), R.id.info));
		assertEquals("￥18.8", text(row(pay, 0), R.id.price));
		assertEquals("36.8元", text(row(pay, 0), R.id.oldprice));
		assertEquals("立即支付18.8元", text(pay, R.id.unifiedorder_btn));
		// Choosing row 1 changes the button price and also sets `PayConfig.halfYearDays` to that
		// plan's day count (365).
		list.performItemClick(null, 1, 1);
		assertEquals("立即支付28.8元", text(pay, R.id.unifiedorder_btn));
		assertEquals(365, PayConfig.halfYearDays);
		// Switching to WeChat changes the selected price to the second value of the price field,
		// both on the button and in every row.
		click(pay.findViewById(R.id.btn_weixin));
		assertEquals("立即支付29.8元", text(pay, R.id.unifiedorder_btn));
		assertEquals("￥39.8", text(row(pay, 2), R.id.price));
		assertEquals(R.drawable.pay_select_on, shadowOf(((ImageView) row(pay, 1).findViewById(R.id.select_price)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void payPopupOpensTheBuyPageAndMoneymodeShowsOneMethod() throws Exception {
		// `moneymode` 2 leaves only WeChat, so the button opens on the first plan's WeChat price
		// of 19.8. `moneymode` 1 leaves only Alipay.
		server.config.put("moneymode", "2");
		server.config.put("priceinfo", PLANS);
		MainActivity main = startApp();
		search(main);
		click(popup().getContentView().findViewById(R.id.btnBack));
		PayActivityV2 pay = next(main, PayActivityV2.class);
		assertEquals(View.GONE, pay.findViewById(R.id.btn_zhifubao).getVisibility());
		assertEquals(View.VISIBLE, pay.findViewById(R.id.btn_weixin).getVisibility());
		assertEquals("立即支付19.8元", text(pay, R.id.unifiedorder_btn));
		server.config.put("moneymode", "1");
		pay = buyFromLeftMenu(startApp());
		assertEquals(View.VISIBLE, pay.findViewById(R.id.btn_zhifubao).getVisibility());
		assertEquals(View.GONE, pay.findViewById(R.id.btn_weixin).getVisibility());
	}

	@Test
	public void alipayOrderGoesToTheSdkAndEndsUnpaid() throws Exception {
		PayActivityV2 pay = buyFromLeftMenu(startApp());
		// Counts the toasts shown so far, so that any new toast ends the wait whichever of the two
		// failure texts the SDK path produces.
		int shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		click(pay.findViewById(R.id.unifiedorder_btn));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() > shown);
		assertTrue(ShadowToast.getTextOfLatestToast().matches("支付失败！|请检查是否安装支付宝钱包.*"));
		// An unpaid Alipay order starts no result screen and stores neither VIP nor an Alipay
		// trade number.
		assertNull(shadowOf(pay).getNextStartedActivity());
		assertFalse(myflag().getBoolean("payapp", false));
		assertNull(myflag().getString("ZFBOutTradNo", null));
	}

	@Test
	public void wechatOrderWithNoProviderEndsUnpaid() throws Exception {
		PayActivityV2 pay = buyFromLeftMenu(startApp());
		click(pay.findViewById(R.id.btn_weixin));
		click(pay.findViewById(R.id.unifiedorder_btn));
		toast("获取支付信息失败！");
		// The WeChat trade number is saved before the provider call fails, so it stays behind as a
		// pending order.
		assertNotNull(myflag().getString("WXOutTradNo", null));
		assertFalse(myflag().getBoolean("payapp", false));
	}

	@Test
	public void resultPageShowsPriceAndDaysAndUnconfirmedPaymentsFail() throws Exception {
		// Hit counts accumulate across tests, so the test expects exactly one more verify than
		// this baseline.
		int verifies = server.hits("/api/VerifyOrder");
		// The result page reads plan mode, price and days from `PayConfig` statics, so they are
		// set before the launch. Mode 1 takes the Alipay verification path.
		PayConfig.planMode = 1;
		PayConfig.price = 28.8F;
		PayConfig.halfYearDays = 365;
		WXPayEntryActivity result = launch(WXPayEntryActivity.class,
				new Intent().putExtra("trade_no", "2024010122001400000001"));
		assertEquals("￥28.8", text(result, R.id.price));
		assertEquals("365天", text(result, R.id.buydays));
		waitFor(() -> text(result, R.id.result_txt).equals("支付宝支付失败！"));
		assertEquals(View.VISIBLE, result.findViewById(R.id.result).getVisibility());
		assertEquals(verifies + 1, server.hits("/api/VerifyOrder"));
		PayConfig.planMode = 2;
		myflag().edit().putString("WXOutTradNo", "abc").commit();
		// Mode 2 is the WeChat path; a user-cancel response clears the stored trade number and
		// grants nothing.
		WXPayEntryActivity wx = launch(WXPayEntryActivity.class, new Intent());
		PayResp resp = new PayResp();
		resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
		wx.onResp(resp);
		assertEquals("微信支付失败！", text(wx, R.id.result_txt));
		assertNull(myflag().getString("WXOutTradNo", null));
		assertFalse(myflag().getBoolean("payapp", false));
	}

	@Test
	public void leavingTheBuyPageChecksPendingOrdersAndStaysUnpaid() throws Exception {
		int start = server.hits("/api/AndroidCheck");
		MainActivity main = startApp();
		// Waits for the start-up check to finish first, so the pending order numbers seeded next
		// are only seen by the check made when leaving the buy page.
		waitFor(() -> server.hits("/api/AndroidCheck") > start);
		myflag().edit().putString("WXOutTradNo", "wx0001").putString("ZFBOutTradNo", "zfb0001").commit();
		int checks = server.hits("/api/AndroidCheck");
		PayActivityV2 pay = buyFromLeftMenu(main);
		click(pay.findViewById(R.id.ImageButton_back));
		assertTrue(pay.isFinishing());
		toast("支付订单查询失败！");
		// Two pending order numbers (WeChat and Alipay) still cause a single check request.
		waitFor(() -> server.hits("/api/AndroidCheck") == checks + 1);
		assertFalse(myflag().getBoolean("payapp", false));
	}

	@Test
	public void restoreVipGetsTheUnpaidAnswerAndFeedbackReachesTheServer() throws Exception {
		int posts = server.hits("/api/PostJiucuo");
		MainActivity main = startApp();
		click(main.findViewById(R.id.btn_getvip));
		Page_GetVIP get = next(main, Page_GetVIP.class);
		// The SN line shows this device's id, which is what restore and phone switch send.
		assertEquals(" SN：" + AppConfig.getDeviceId(get), text(get, R.id.imeis));
		click(get.findViewById(R.id.btn_getvip));
		toast("找回VIP权限失败！如果您是付费用户，请与我们联系！");
		assertFalse(myflag().getBoolean("payapp", false));
		click(get.findViewById(R.id.btn_jiucuo));
		View box = popup().getContentView();
		((EditText) box.findViewById(R.id.contentTxt)).setText("付款后没有开通");
		((EditText) box.findViewById(R.id.contact)).setText("13800000000");
		click(box.findViewById(R.id.btnOk));
		toast("提交成功，谢谢您的反馈！");
		assertEquals(posts + 1, server.hits("/api/PostJiucuo"));
	}

	@Test
	public void restoreWithTheServersConfirmationGrantsVipUntilItsEndTime() throws Exception {
		MainActivity main = startApp();
		// Restore succeeds only with the server's `paid` answer, and the local expiry is copied
		// from the server's `endtime`.
		server.config.put("paid", "1");
		server.config.put("endtime", date(100));
		click(main.findViewById(R.id.btn_getvip));
		click(next(main, Page_GetVIP.class).findViewById(R.id.btn_getvip));
		toast("VIP会员验证成功，有效期至" + date(100));
		assertTrue(myflag().getBoolean("payapp", false));
		assertEquals(date(100), myflag().getString("qixiandate", null));
	}

	@Test
	public void activationCodeEmptyOrNotAcceptedGivesNoVip() throws Exception {
		PayActivityV2 pay = buyFromLeftMenu(startApp());
		click(pay.findViewById(R.id.btn_vip));
		Page_FCode fcode = next(pay, Page_FCode.class);
		click(fcode.findViewById(R.id.fnactive));
		toast("请输入激活码！");
		((EditText) fcode.findViewById(R.id.fcode)).setText("ABCD-1234");
		click(fcode.findViewById(R.id.fnactive));
		toast("激活码无效或已被使用！");
		assertFalse(myflag().getBoolean("payapp", false));
	}

	@Test
	public void pastExpiryClearsVipAtStartAndInPracticeAndAFutureOneShowsCrownAndDate() throws Exception {
		// An expiry of yesterday is cleared during start-up. An expiry three days back set
		// afterwards is cleared when a chapter opens, so practice checks expiry again.
		myflag().edit().putBoolean("payapp", true).putString("qixiandate", date(-1)).commit();
		MainActivity main = startApp();
		assertFalse(myflag().getBoolean("payapp", false));
		myflag().edit().putBoolean("payapp", true).putString("qixiandate", date(-3)).commit();
		PracticeTest.chapter(main, 0, 0);
		assertFalse(myflag().getBoolean("payapp", false));
		String end = date(30);
		myflag().edit().putBoolean("payapp", true).putString("qixiandate", end).commit();
		main = startApp();
		assertEquals(R.drawable.golden_crown,
				shadowOf(((ImageView) main.findViewById(R.id.crown)).getDrawable()).getCreatedFromResId());
		click(main.findViewById(R.id.btn_vip));
		String[] d = end.split("-");
		// `parseInt` drops leading zeros, so a stored month of 03 is shown as 3.
		assertEquals("VIP到期时间：" + d[0] + "年" + Integer.parseInt(d[1]) + "月" + Integer.parseInt(d[2]) + "日",
				ShadowToast.getTextOfLatestToast());
		assertTrue(myflag().getBoolean("payapp", false));
	}

	@Test
	public void movingVipToANewPhoneSendsThisSnAndARefusalKeepsVip() throws Exception {
		int switches = server.hits("/api/SwitchSNinAn");
		myflag().edit().putBoolean("payapp", true).commit();
		MainActivity main = startApp();
		click(main.findViewById(R.id.btn_about));
		PageAbout about = next(main, PageAbout.class);
		click(about.findViewById(R.id.btn_switchphone));
		Page_SwitchVIP sw = next(about, Page_SwitchVIP.class);
		((EditText) sw.findViewById(R.id.edit_content)).setText("NEWPHONE0000001");
		click(sw.findViewById(R.id.btn_commit));
		// The confirmation popup repeats the entered SN. Tapping `btnBack` sends the request, and
		// the refusal leaves this device's VIP untouched.
		assertTrue(text(popup().getContentView(), R.id.content).contains("NEWPHONE0000001"));
		click(popup().getContentView().findViewById(R.id.btnBack));
		toast("原设备没有VIP记录，无法转移！");
		assertEquals(switches + 1, server.hits("/api/SwitchSNinAn"));
		assertTrue(myflag().getBoolean("payapp", false));
	}

	@Test
	public void vipSetByTheTestOpensSearch() throws Exception {
		MainActivity main = startApp();
		search(main);
		assertTrue(popup().isShowing());
		popup().dismiss();
		// The VIP flag is read at tap time, so setting it without restarting lets the same search
		// open `Page_Search`.
		myflag().edit().putBoolean("payapp", true).commit();
		search(main);
		next(main, Page_Search.class);
	}
}
