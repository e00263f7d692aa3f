/*
 * Runs a VIP purchase page: it lists price plans, lets the user pick Alipay or WeChat Pay, and
 * starts the chosen payment. Plans are parsed from PayConfig strings into PriceItem objects. Each
 * plan or method choice writes the days and price back into PayConfig static fields, which the
 * order builders read later. WeChat runs OrderTask (build and sign unified-order XML, post it,
 * parse the reply, then sign and send a PayReq), while Alipay signs an order string and runs
 * PayTask on a worker thread that reports to handler. The "myflag" preferences hold the paid flag
 * and pending trade numbers, which checkPendingOrders queries when the page closes.
 */
package com.solnerel.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.solnerel.data.NoScrollListView;
import com.solnerel.data.PriceItem;
import com.solnerel.kaoshi.fund.Page_WebDis;
import com.solnerel.kaoshi.fund.R;
import com.solnerel.kaoshi.fund.AppConfig;
import com.solnerel.kaoshi.fund.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import payhelper.AlipaySigner;
import payhelper.PayResult;
import analytics.AnalyticsHelper;
import net.sourceforge.simcpux.HttpClientUtil;
import net.sourceforge.simcpux.MD5;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class PayActivityV2 extends Activity{
	
	private static final String LOG_TAG = "MicroMsg.SDKSample.PayActivity";
	/**
	 * Collects each string signed by signAndLog, followed by a blank line; created in onCreate.
	 */
	StringBuffer sb;
	/**
	 * Created once in onCreate, filled by buildPayRequest after a successful unified order, then
	 * sent by sendWxPayRequest.
	 */
	PayReq req;
	private ProgressDialog progress_dialog;
	
	private ImageView zhifubao_select_icon,wechat_select_icon;
	private Button unifiedorder_btn;
	
	private PriceAdapter priceAdapter;
	/**
	 * Row position of the chosen plan; used directly as an index into priceItems, which is the
	 * same list the adapter shows.
	 */
	private int currentPriceMode = 0;
	private List<PriceItem> priceItems = new ArrayList<PriceItem>();

	IWXAPI msgApi;

	/**
	 * Message codes that handler switches on; the Alipay worker thread sends SDK_PAY_FLAG with the
	 * PayTask result map.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	// Plans are "price:altPrice:oldPrice^days^info", separated by '|'
	private void parsePlanGroup(String s) {
		// Example: "9.9:8.8:30^180^Half year" yields price 9.9, altPrice 8.8, oldPrice 30, days
		// 180 and info "Half year". An entry without exactly three '^' parts or three ':' prices
		// is skipped. A number that fails to parse ends the loop through the catch, so items added
		// before it stay and later ones are dropped.
		try{
			PriceItem item;
			String[] Plans=s.split("\\|");
			for(int i=0;i<Plans.length;i++)
			{
				item=new PriceItem();
				String[] planParts=Plans[i].split("\\^");	
				if (planParts.length==3) {
					item.setInfo(planParts[2]);
					item.setDays(Integer.valueOf(planParts[1]));
					String[] prices=planParts[0].split(":");
					if (prices.length==3) {
						item.setPrice(Float.parseFloat(prices[0]));
						item.setAltPrice(Float.parseFloat(prices[1]));
						item.setOldPrice(Float.parseFloat(prices[2]));
						priceItems.add(item);
					}
				}
			}
		}catch (Exception e) {
			
		}	
	}
	
	String subject = "Fund Vip Service";
	private String AlipayName = "基金从业考试付费包";
	private String ProductName = "开通基金从业考试全部权限";
	/**
	 * Parsed unified-order reply, set in OrderTask.onPostExecute; buildPayRequest reads prepay_id
	 * from it only after return_code was checked as SUCCESS.
	 */
	private Map<String, String> wx_result;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Set before the adapter and the first refreshPriceView read it; the payStatus branch
		// below may change it.
		PayConfig.planMode = 1; 
		zhifubao_select_icon = (ImageView) findViewById(R.id.select_zhifubao);
		wechat_select_icon = (ImageView) findViewById(R.id.select_weixin);
		unifiedorder_btn = (Button) findViewById(R.id.unifiedorder_btn);

		// The defaults are parsed only when the configured plans give no valid item.
		// refreshPriceView calls priceItems.get(currentPriceMode), so at least one valid plan must
		// come out of the two strings.
		parsePlanGroup(PayConfig.payPlans);
		if (priceItems.size()==0) {
			parsePlanGroup(PayConfig.defaultPayPlans);
		}
		
		NoScrollListView pricelist = (NoScrollListView) findViewById(R.id.pricelist);
		priceAdapter = new PriceAdapter(this, priceItems);
		priceAdapter.setSelectedIndex(currentPriceMode);
		priceAdapter.setPriceMode(PayConfig.planMode);
		pricelist.setAdapter(priceAdapter);

		pricelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
									int i, long l) {
				currentPriceMode = i;
				refreshPriceView();
			}
		});
		refreshPriceView();
		
		TextView jieshao = (TextView) findViewById(R.id.jieshao);
		jieshao.setText(Html.fromHtml("1、付款完成后将自动开通VIP权限；<br>"
										+"2、VIP将绑定您付款的这台设备(非与登录账号绑定，故无需登录也可付款)，开通后卸载再安装本APP依然会自动激活VIP；<br>"
										+"3、开通后可以练习所有题目，并且可使用包括搜题、云笔记、模拟考试记录查询等所有功能，<strong>有效期内再无任何收费</strong>；<br>"
										+"4、付款后如未开通成功请联系QQ客服或email，有专人为您服务；<br>"));
		
		// Both must exist before any payment path runs: buildPayRequest fills req and signAndLog
		// appends to sb.
		req = new PayReq();
		sb = new StringBuffer();
		msgApi = WXAPIFactory.createWXAPI(this, null); msgApi.registerApp("YOUR_WECHAT_APP_ID");	
		
		LinearLayout LLzhifubao = (LinearLayout) findViewById(R.id.btn_zhifubao);
		LinearLayout LLwechat = (LinearLayout) findViewById(R.id.btn_weixin);
		// payStatus 1 shows only Alipay and 2 shows only WeChat. Any other value leaves both rows
		// as laid out, with Alipay preselected.
		if(PayConfig.payStatus==1){
			LLzhifubao.setVisibility(View.VISIBLE);
			LLwechat.setVisibility(View.GONE);
			PayConfig.planMode=1;
			zhifubao_select_icon.setImageResource(R.drawable.pay_select_on);
			wechat_select_icon.setImageResource(R.drawable.pay_select_off);
		}else if(PayConfig.payStatus==2){
			LLzhifubao.setVisibility(View.GONE);
			LLwechat.setVisibility(View.VISIBLE);
			PayConfig.planMode=2;
			wechat_select_icon.setImageResource(R.drawable.pay_select_on);
			zhifubao_select_icon.setImageResource(R.drawable.pay_select_off);
		}else{
			PayConfig.planMode=1;
			wechat_select_icon.setImageResource(R.drawable.pay_select_off);
			zhifubao_select_icon.setImageResource(R.drawable.pay_select_on);
		}
		// Refreshed again because planMode may now be 2, which switches the shown price from
		// getPrice to getAltPrice.
		refreshPriceView();
		
		LLzhifubao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PayConfig.planMode=1;
				wechat_select_icon.setImageResource(R.drawable.pay_select_off);
				zhifubao_select_icon.setImageResource(R.drawable.pay_select_on);
				refreshPriceView();
			}
		});

		LLwechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PayConfig.planMode=2;
				wechat_select_icon.setImageResource(R.drawable.pay_select_on);
				zhifubao_select_icon.setImageResource(R.drawable.pay_select_off);
				refreshPriceView();
			}
		});

		unifiedorder_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Payment is refused once "payapp" is true. Otherwise the method picks the flow:
				// Alipay starts a worker thread at once, and WeChat starts the asynchronous
				// unified-order task.
				SharedPreferences preferences = getSharedPreferences("myflag", 0);
				Boolean hasPaid=preferences.getBoolean("payapp", false);							
				if (hasPaid){
					Toast.makeText(PayActivityV2.this, "您已经开启了高级权限，无需再次支付！谢谢！", Toast.LENGTH_LONG).show();
				}else{
					if (PayConfig.planMode == 0) {
						Toast.makeText(PayActivityV2.this, "请选择支付方式。", Toast.LENGTH_LONG).show();
						return;
					}
					if (PayConfig.planMode == 1) {
						payWithAlipay();
					} else if ((PayConfig.planMode == 2)){
						new OrderTask().execute();	
					}
				}
			}
		});
		
		Button btn_vip = (Button) findViewById(R.id.btn_vip);
		btn_vip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {					
				Intent intent = new Intent();
				intent.setClass(PayActivityV2.this, Page_FCode.class);
				startActivity(intent);				
			}
		});

		Button btn=(Button)findViewById(R.id.huanji);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				intent.setClass(PayActivityV2.this, Page_WebDis.class);
				bundle.putString("url", "http://coupon.example/data/copyright/huanji.html");
				bundle.putString("name", "Vip用户更换手机");
				intent.putExtras(bundle);
				startActivity(intent);				
			}});
			
		ImageButton ImageButton_back=(ImageButton)findViewById(R.id.ImageButton_back);
		ImageButton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pending-order queries are started before finish, so they run while the activity
				// context is still valid.
				checkPendingOrders();
				finish();
				overridePendingTransition(R.anim.popup_enter_left, R.anim.popup_exit_right);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press (repeat count 0) does the same as the on-screen back button: query
		// pending orders, then close with the slide animation.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			checkPendingOrders();
			finish();
			overridePendingTransition(R.anim.popup_enter_left, R.anim.popup_exit_right);
            return false;			
		}
		return false;
	}
	
	private String payKey="YOUR_WECHAT_API_KEY";
	/**
	 * Joins the pairs in list order as "name=value&", appends "key=" plus payKey, and returns the
	 * uppercase MD5 hex. Example: appid=A, body=B gives "appid=A&body=B&key=…". The caller must
	 * add the pairs in ascending name order, as WeChat Pay signing requires; values are not
	 * escaped.
	 */
	private String signRequest(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(payKey);

		String appSign = MD5.getMessageDigest((sb.toString()).getBytes()).toUpperCase();
		Log.e("orion", appSign);
		return appSign;
	}

	/**
	 * Builds the same string and signature as signRequest, and also appends the signed string to
	 * the sb field.
	 */
	private String signAndLog(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(payKey);

		this.sb.append("sign str\n" + sb.toString() + "\n\n");
		String appSign = MD5.getMessageDigest((sb.toString()).getBytes()).toUpperCase();
		Log.e("orion", appSign);
		return appSign;
	}

	/**
	 * Wraps each pair as an element inside a root <xml> element, e.g. <xml><appid>A</appid></xml>.
	 * Values are inserted as they are, with no escaping.
	 */
	private String toXmlBody(List<NameValuePair> params) {
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append("<xml>");
		for (int i = 0; i < params.size(); i++) {
			xmlBuilder.append("<" + params.get(i).getName() + ">");
			xmlBuilder.append(params.get(i).getValue());
			xmlBuilder.append("</" + params.get(i).getName() + ">");
		}
		xmlBuilder.append("</xml>");
		Log.e("orion", xmlBuilder.toString());
		return xmlBuilder.toString();
	}

	/**
	 * Flattens the reply into a map of element name to text, skipping the root "xml" element;
	 * nextText moves the parser past each end tag. A repeated name keeps its last value. Any
	 * parser exception is logged and gives null.
	 */
	public Map<String, String> parseXmlResult(String xml) {
		try {
			Map<String, String> xmlResult = new HashMap<String, String>();
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(xml));
			int evtType = xmlParser.getEventType();

			while (evtType != XmlPullParser.END_DOCUMENT) {
				String nodeName = xmlParser.getName();
				switch (evtType) {
					case XmlPullParser.START_TAG:
						if (!"xml".equals(nodeName)) {
							xmlResult.put(nodeName, xmlParser.nextText());
						}
						break;
				}
				evtType = xmlParser.next();
			}

			return xmlResult;

		} catch (Exception e) {
			Log.e("orion", e.toString());
		}
		return null;
	}

	/**
	 * Hashes the decimal text of a random non-negative int with MD5; used for nonce_str in the
	 * order and noncestr in the PayReq.
	 */
	private String genNonceStr() {
		Random random = new Random();
		return MD5.getMessageDigest(String.valueOf(random.nextInt(Integer.MAX_VALUE)).getBytes());
	}

	/**
	 * Whole seconds since the epoch, as PayReq.timeStamp expects.
	 */
	private long currentUnixTime() {
		return System.currentTimeMillis()/1000;
	}

	/**
	 * Stores the trade number under "WXOutTradNo" before it is sent, so checkPendingOrders can
	 * query it later; cancelling OrderTask's dialog clears it.
	 */
	private String genWxOutTradeNo() {
		Random random = new Random();
		String OutTradeNo=MD5.getMessageDigest(String.valueOf(random.nextInt(Integer.MAX_VALUE)).getBytes());
		
		SharedPreferences preferences = getSharedPreferences("myflag", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("WXOutTradNo", OutTradeNo);						
		editor.commit(); 
		
		return OutTradeNo;
	}

	private String buildUnifiedOrderXml() {
			
			// Tags the order with its build channel: metadata "channel12" becomes "wx12". If the
			// package lookup fails, the code stays "wx".
			String code="wx";
			try {
				ApplicationInfo info = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				String channelStr=info.metaData.getString("UMENG_CHANNEL");
				channelStr=channelStr.replace("channel", "");
				code=code+channelStr;
			} catch (PackageManager.NameNotFoundException e) {
			}

			String appID = "YOUR_WECHAT_APP_ID";

		try {
			List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
			
			String nonceStr = genNonceStr();
			String deviceId=AppConfig.getDeviceId(this);
			// Example: device "abc" and 180 days give "abc|45|180|wx12".
			String attach = deviceId+"|45|"+PayConfig.halfYearDays+"|"+code;
			packageParams.add(new BasicNameValuePair("appid", appID));
			packageParams.add(new BasicNameValuePair("attach", attach));
			packageParams.add(new BasicNameValuePair("body", subject +" D"+PayConfig.halfYearDays));
		    packageParams.add(new BasicNameValuePair("mch_id", "YOUR_WECHAT_MCH_ID"));
		    packageParams.add(new BasicNameValuePair("nonce_str", nonceStr));
		    packageParams.add(new BasicNameValuePair("notify_url", AppConfig.baseUrl+"api/WXNotifyNew"));
		    packageParams.add(new BasicNameValuePair("out_trade_no", genWxOutTradeNo()));
		    packageParams.add(new BasicNameValuePair("spbill_create_ip","127.0.0.1"));
		    // The fee is converted to integer cents. The float price 9.9 widens to the double
		    // 9.89999961…, times 100 gives 989.99996…, and HALF_UP rounding to scale 0 gives 990.
		    BigDecimal b = new BigDecimal(PayConfig.price);   
		    int fee=(b.multiply(new BigDecimal("100.00"))).setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
		    packageParams.add(new BasicNameValuePair("total_fee", (fee)+""));
		    packageParams.add(new BasicNameValuePair("trade_type", "APP"));

		    // The signature is computed before the sign pair is appended, so it covers only the
		    // fields above, which are in ascending name order.
		    String sign = signRequest(packageParams);
		    packageParams.add(new BasicNameValuePair("sign", sign));
		    
		    return toXmlBody(packageParams);
		}catch (Exception e) {
			return null;
		}	
	}
	
	/**
	 * Second signing step for the SDK call. It uses the client-side names (appid, noncestr,
	 * package, partnerid, prepayid, timestamp) in ascending order, and takes a new nonce and
	 * timestamp rather than those of the order.
	 */
	private void buildPayRequest() {
		req.appId = "YOUR_WECHAT_APP_ID";
		req.partnerId = "YOUR_WECHAT_MCH_ID";
		req.prepayId = wx_result.get("prepay_id");
		req.packageValue = "Sign=WXPay";
		req.nonceStr = genNonceStr();
		req.timeStamp = String.valueOf(currentUnixTime());

		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

		req.sign = signAndLog(signParams);	
		Log.e("orion", signParams.toString());
	}

	private void sendWxPayRequest() {
		// Registers the app id again before sending, then hands req to the WeChat app.
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		msgApi.sendReq(req);
	}

	/**
	 * Network work runs in doInBackground off the main thread; onPreExecute and onPostExecute run
	 * on the main thread around it.
	 */
	private class OrderTask extends AsyncTask<Void, Void, Map<String, String>> {
		@Override
		protected void onPreExecute() {
			progress_dialog = ProgressDialog.show(PayActivityV2.this, "信息提示", "正在初始化支付订单，如果15秒后未跳转请重新提交微信付款。", true,true);
			// The dialog is cancelable. Cancelling it clears the stored trade number, so
			// checkPendingOrders will not query that order.
			progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SharedPreferences preferences = getSharedPreferences("myflag", 0);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("WXOutTradNo", null);						
					editor.commit(); 
				}
			});
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			wx_result = result;				
			// A null map comes from a failed build or parse. On failure the dialog is dismissed
			// here; on success it stays until onPause dismisses it when WeChat comes to the front.
			if (wx_result == null || !"SUCCESS".equals(wx_result.get("return_code"))) {					
				if (progress_dialog != null) {
					progress_dialog.dismiss();
				}
				Toast.makeText(PayActivityV2.this, "获取支付信息失败！", Toast.LENGTH_LONG).show();
				return;
			}
			buildPayRequest();
			sendWxPayRequest();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Map<String, String> doInBackground(Void... params) {
			String url = "https://api.mch.weixin.qq.com/pay/unifiedorder";
			String entity = buildUnifiedOrderXml();
			Log.e("orion", entity);		
			byte[] buf = HttpClientUtil.post(url, entity);
			// A null response body becomes an empty string before parsing.
			String content = buf == null ? "" : new String(buf);
			Log.e("orion", content);
			return parseXmlResult(content);
		}
	}

	/**
	 * Copies the selected plan's days into PayConfig.halfYearDays, and its price into
	 * PayConfig.price (getPrice for Alipay mode 1, getAltPrice otherwise). Example: price 9.9, alt
	 * 8.8 in mode 2 gives price 8.8 and the button text "立即支付8.8元". It then pushes the selection
	 * and mode into the adapter and redraws the list.
	 */
	private void refreshPriceView() {
		
		PayConfig.halfYearDays = priceItems.get(currentPriceMode).getDays();
   
		if(PayConfig.planMode == 1){
			PayConfig.price = priceItems.get(currentPriceMode).getPrice();
		}else{
			PayConfig.price = priceItems.get(currentPriceMode).getAltPrice();
		}
					
		unifiedorder_btn.setText(
				"立即支付" + PayConfig.price + "元"
		);
		
		priceAdapter.setSelectedIndex(currentPriceMode);
		priceAdapter.setPriceMode(PayConfig.planMode);
		priceAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Inflates a new row on every getView call, without reusing convertView. It shows the price
	 * column that matches priceMode, the old price struck through with <s>, and the selection icon
	 * on selectedIndex.
	 */
	public class PriceAdapter extends ArrayAdapter<PriceItem> {
		public PriceAdapter(Activity context, List<PriceItem> items) {
			super(context, 0, items);
		}

		/**
		 * Both defaults are overwritten from onCreate before the adapter is attached.
		 */
		private int priceMode = 1;
		public void setPriceMode(int priceMode) {
			this.priceMode = priceMode;
		}

		private int selectedIndex = 1;
		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewgroup) {

			View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_pay, null);

			TextView price = (TextView) view.findViewById(R.id.price);
			TextView oldprice = (TextView) view.findViewById(R.id.oldprice);
			TextView youhui = (TextView) view.findViewById(R.id.info);
			ImageView select_price = (ImageView) view.findViewById(R.id.select_price);

			PriceItem priceItem = getItem(position);
			
			if(this.priceMode == 1){
				price.setText("￥" + priceItem.getPrice());
			}else{
				price.setText("￥" + priceItem.getAltPrice());
			}			
			youhui.setText(priceItem.getInfo());
			
			oldprice.setText(Html.fromHtml("<s>" + priceItem.getOldPrice()+ "</s>元"));

			if (position == this.selectedIndex) {
				select_price.setImageResource(R.drawable.pay_select_on);
			} else {
				select_price.setImageResource(R.drawable.pay_select_off);
			}
			return view;
		}
		
	}

	/**
	 * RSA2 signing is chosen when signKey has text; signKey is set in onResume. The order name
	 * becomes AlipayName + "D" + days, e.g. "…D180", and the amount is the float's text, e.g.
	 * "9.9". The signed string is parameters + "&" + signature.
	 */
	public void payWithAlipay(){
		boolean rsa2 = (signKey.length() > 0);
		Map<String, String> params = AlipaySigner.buildOrder(this, "YOUR_ALIPAY_APP_ID", rsa2, AlipayName + "D" + PayConfig.halfYearDays, ProductName, PayConfig.price + "");
		String orderParam = AlipaySigner.buildParams(params);
		String sign = AlipaySigner.sign(params, signKey, rsa2);
		final String orderInfo = orderParam + "&" + sign;
		
		// PayTask.payV2 blocks until the Alipay flow ends, so it runs on its own thread. Its
		// result map goes back through handler to the main thread, where toasts and activity
		// starts are done.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(PayActivityV2.this);
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Log.i("msp", result.toString());

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_PAY_FLAG: {
					@SuppressWarnings("unchecked")
					PayResult payResult = new PayResult((Map<String, String>) msg.obj);
					String resultStatus = payResult.getResultStatus();

					// "9000" is success: trade_no is read from alipay_trade_app_pay_response in
					// the result JSON and passed to WXPayEntryActivity. If that JSON cannot be
					// read, a confirming toast is shown and break leaves the switch without
					// starting it.
					if (TextUtils.equals(resultStatus, "9000")) { 
						String resultInfo = payResult.getResult();

						String trade_no = "";
						try {
							JSONObject myresult;
							myresult = new JSONObject(resultInfo);
							JSONObject response = myresult.getJSONObject("alipay_trade_app_pay_response");
							trade_no = response.getString("trade_no");
						} catch (JSONException e) {
							Toast.makeText(PayActivityV2.this, "支付结果确认中,如支付成功请勿重复支付！", Toast.LENGTH_SHORT).show();
							break;
						}

						Intent intent = new Intent();
						intent.setClass(PayActivityV2.this, WXPayEntryActivity.class);
			        	Bundle bundle=new Bundle();	
			        	bundle.putString("trade_no", trade_no);
			        	intent.putExtras(bundle);							
						startActivity(intent);						
					} else {
						// "8000" keeps ZFBOutTradNo so the order can still be checked. "4000" and
						// every other code clear it after their toast.
						if (TextUtils.equals(resultStatus, "8000")) {
							Toast.makeText(PayActivityV2.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
						} else if (TextUtils.equals(resultStatus, "4000")){						
							Toast.makeText(PayActivityV2.this, "请检查是否安装支付宝钱包，或者支付宝是否处于运行状态！", Toast.LENGTH_SHORT).show();
							SharedPreferences preferences = getSharedPreferences("myflag", 0);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("ZFBOutTradNo", null);						
							editor.commit(); 
						} else{					
							Toast.makeText(PayActivityV2.this, "支付失败！", Toast.LENGTH_SHORT).show();
							SharedPreferences preferences = getSharedPreferences("myflag", 0);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("ZFBOutTradNo", null);						
							editor.commit(); 
						}							
					}
					break;
				}
				case SDK_CHECK_FLAG: {
					Toast.makeText(PayActivityV2.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
					break;
				}
				default:
					break;
			}
		};
	};

	// Queries orders left unconfirmed when the page is closed
	private void checkPendingOrders(){
		SharedPreferences preferences = getSharedPreferences("myflag", 0);
		String WXOutTradNo=preferences.getString("WXOutTradNo", null);
		String ZFBOutTradNo=preferences.getString("ZFBOutTradNo", null);
		boolean isPayed = preferences.getBoolean("payapp", false);
		
		if(!isPayed){
			if(WXOutTradNo!=null){
				new WxOrderQueryTask(this).execute(new String[]{WXOutTradNo});						
			}
			if(ZFBOutTradNo!=null){
				String id = AppConfig.getDeviceId(this);
				new VipCheckTask(this, true).execute(new String[]{id});									
			}
		}
	}
		
	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.onPause(this);
		// A progress dialog still showing when the page pauses (for example after handing off to
		// WeChat) is dismissed here.
		if (progress_dialog != null) {
			progress_dialog.dismiss();
		}
	}
	
	/**
	 * Empty until onResume fills it, so payWithAlipay depends on onResume having run.
	 */
	String signKey = "";
	@Override
	public void onResume() {
		super.onResume();		
		AnalyticsHelper.onResume(this);
	
		SharedPreferences preferences = getSharedPreferences("myflag", 0);
		Boolean hasPaid = preferences.getBoolean("payapp", false);
		// finish does not return from this method, so signKey is still set below even when the
		// page is closing.
		if (hasPaid){
			finish();
		}
		// Decrypted again on every resume, so it is ready before the pay button can be tapped.
		signKey = new Crypto().decrypt("/RI75Pma2kmE4t58LpayNTOhnku+W9xU4zDku40E7hwKVG+tSNEq6CdcVTfXfYv2UlkfiVufUYMn\nwO7q9UGW++qTXiGH/JBrjAB3k7LdAG0w0rFRzS0+iArBM23hcokLDl1G3X8MSWcBtn2p5JefBKGR\nW7uyOIKcB7ev+bDbjBcejg2zzGJujb/m08xwJCKvt8H6pI6+TGtLORJ8MQEMx3s0m/JjKmxSOoon\nvXyrpRfZWdy8hCk5JFLMu79nycPrEIyvz1Br6rICYzzavkgHDOWhUNIpzkzgbjS5qYjZ4H227p13\n5amB8Bu+Cody7QIT0NV4o9DGiKgyp699WAiQ6aN9BAd1p/ANdgKgQ6TRHhzog3DY6VpmdLSmDhh9\nmKLMQVuOPFQTDn0Cp7xm2uR/LQuMsyNwq+FXTL2nY2Pf/lYaIiAjHGf3KH5hzUc+hBjzZXhq/0hE\nDCiBGI12+H4qgjO8U++VyumKAyXrn+Q53Tkvlu5m7KpbjCrIAF13GljOAYyX8Xs0B7suopkn1I+C\n8IoKKXSXTWtFCQ1ipfBB3RpuT7kyi9Ki1mu+LEKSWwtTjZ6p96NMQGhZ8d+A3WmlOq4J6q4azXya\nCnMOQ2HpjuZYZktNGbuG/yC5TiboVZdsk3vvRLT9tOwQVeYePFjrOmUrZsr+LqwkM3rv+9VTHKdB\nSvoea4Q4Fvnm878nLtYhtzpUHtBuGjFnNDOOLeMJwUXi0jcfHc27BhayGj1jwtDEqgJ7E+8m5Hlm\nQ4gLI5X21tatq3N8XdvVK11prNS3lLa/HZQVC3abGob/Rqjpzti8n+2XegQE154cYNcFYJpPGI/w\nGkOTXlPZYlURuQ+YTxfBKb3+3NVU9h6cNSVMwdR1SfcqMjb6o/dooCQXeefPzz0Vs54rurdlIKOU\nTf/okS2lUpv12mSzViFKTBn69vZT/CWcZFpL8mHh7XiyYA/e3Jdjvg58vJextylqMM3oCiB1CceH\nZrLPKsQcxhj2yW6bqu3l8xxu6Mcc5joOKxBOS6GsobxiXhU8eXc0NFmO65cUjcd5H2628fiDU/8I\nSrmZeN+iIlgrpFOB/q91RPz9C4Zn+63XXia47l/ZqQ0C7PzmoQU1rZkmQbJd4eY9vEk5sjRVQ85I\nnR0CQ6/AmPISVDlzs58eikM/QfDTP5XyDUhxenEhHPrpiGAHbWpUr4HzHvKLBHi6PwdMgYHOZETk\nv/lVTrdGvo/J65kd/8gjAiD/Ukjd835LQ+QsUFtAmVXPY90+FEa/YXYRz03yEwkvw8kMpJmYRSWB\nNntCy4EkfJKQvqMRytuU6meGkqcEMKbuEjo8gBjZ7zLJ0Q2uZCCwIQLX6/v+qHLpYeudzUFvZBVn\nzEvU9Hh7HmMnnGeESVOHtFjYNwbFwWyxZT8FMShsPTZwa16jelv9RrlErESHVIAWsrFVgG8+Hk+T\nrYBNaQObxH4Lq7NPgKeG9BnWOW2CwZlceLa21zvVfKoUknC4v7ouUL0qqc7BTF1L+RD5C7+VH+Zr\newZioeiWYkYMtFXX0nzV5KnOxXMDCh9+wHhv8k2fqgNHPfn/7jM9op7ZuhbhORIo4AKTkrcgFcy4\nHj8w7FAJgn7UkSlBp0Y2Wj13iJi0Yo1NVGtEBNb5KPMBfoeOvWke36uKfgicPjntwMZHJPvx0tMI\nk9Min6geIdHiIg5xFCg2wZlgoqbw3RDv9gXnL2ySWg0vO3krFUeSaEUgDQJTTFPv/xHT9t4pMVSm\nosK3TP6etQ38XEDyXLwsCi9/6+7THCTI27HFRlxOfNpS3v+otCUmvLKeSUu9/DIGZI7IWEBYHkVE\nDiuvcfyw94yPW+XRhSfoMWH+d+Tc6q6eGAG02UnfWNbrx3y86oRYoy0eyNUjyBJfzOdGm3fa80YE\n7Z8LApAaB15G0M+WaqTp3B+61vmDnS86ec9H1mpnub+7tILqb5WpmLabupK7lCQGPyPOqMLa5kz5\nvO9tMTOm8K5VWbwvAZbu+vBXqdF1E8sK//EQTM2JTPnQzkQRDnATuaKNw1X1s0p9kka9DkPZjSqO\n7tqvmk6HIvsyGrrZ0P2UEQ3dOrGwPMk1fPRhrQ/QI4kSJpezQUzAJ1hxOFUNLog6q8ozEdGFi3Y3\n8fAgLGrfPQNUKm52c7oU7bbmOcaeRlbFoGb1/5yPjxLKB3MR\n");
	}
	
}
