/*
 * A screen for getting paid access by hand. It shows the app name and device serial and lets the
 * user copy the serial, request verification, send feedback or open a customer-service chat. On
 * creation it first checks the myflag preferences for trade numbers left from unfinished WeChat or
 * Alipay payments, and starts a query for each while payapp is still false. Verification, order
 * queries and feedback all run in separate task classes that receive this activity, plus the
 * device id or trade number as execute arguments. The chat button enforces service hours and shows
 * a weekend popup instead of opening the chat on Saturday and Sunday.
 */
package com.solnerel.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.fund.AppConfig;
import com.solnerel.kaoshi.fund.R;

import java.util.Calendar;

public class Page_GetVIP extends Activity {
	
	/**
	 * The device id is read once in onCreate and used by the copy button; the verify button reads
	 * the id again into its own local.
	 */
	String deviceSn;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_getvip);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
		//检查有无未完成的手工激活订单，如有，进行查询
		checkPendingOrders();
		
		deviceSn=AppConfig.getDeviceId(this);
		TextView appName=(TextView) findViewById(R.id.appname);
		appName.setText("APP："+this.getString(R.string.app_name)+"(45)");
		TextView imei=(TextView) findViewById(R.id.imeis);
		imei.setText(" SN："+deviceSn);



		 Button btn_copysn=(Button)findViewById(R.id.btn_copysn);
		 btn_copysn.setOnClickListener(new View.OnClickListener() {
	            @SuppressLint("NewApi")
				@Override
	            public void onClick(View v) {
	            	// ClipData exists from API 11; older releases fall back to the plain-text
	            	// setText call.
	            	if(android.os.Build.VERSION.SDK_INT>=11){  
	            	     ClipData clipData = ClipData.newPlainText("text",deviceSn);  
	            	     ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);  
	            	     clipboard.setPrimaryClip(clipData);  
	            	   }else{  
	            	     ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);  
	            	     clipboard.setText(deviceSn);  
	            	   }  
	            	   
	            	   Toast.makeText(Page_GetVIP.this, "已复制SN到剪贴板。", Toast.LENGTH_SHORT).show();
	            }
	        });
		 
		 Button btn_getvip=(Button)findViewById(R.id.btn_getvip);
		 btn_getvip.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// This local deviceSn shadows the field. The id is fetched again here and
	            	// passed as the task's single argument.
	            	String deviceSn = AppConfig.getDeviceId(Page_GetVIP.this);
					@SuppressWarnings("unchecked")
					VipVerifyTask task = new VipVerifyTask(Page_GetVIP.this);
					task.execute(new String[]{deviceSn});
				   
	            }
	        });
		 
		 Button btn_jiucuo=(Button)findViewById(R.id.btn_jiucuo);
		 btn_jiucuo.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// The popup is centred in the window; topbanner only supplies the window
	            	// token.
	            	View parent = findViewById(R.id.topbanner);
	            	showFeedbackPopup(Page_GetVIP.this,parent);      	
				  
	            }
	        });
		 
			ImageButton btnBack = (ImageButton) findViewById(R.id.ImageButton_back);
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Page_GetVIP.this.overridePendingTransition(R.anim.popup_enter_left, R.anim.popup_exit_right);
				    Page_GetVIP.this.finish();
				}
			});
			
			Button btn_qq=(Button)findViewById(R.id.btn_qq);
			btn_qq.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Hours are checked before the weekday: 08:59 gives hour 8 and 17:00 gives
					// hour 17, and both are rejected, so only 09:00 to 16:59 gets past this check.
					Calendar rightNow = Calendar.getInstance();
					int hour=rightNow.get(Calendar.HOUR_OF_DAY);
					if(hour<9||hour>=17){
						showToast("人工客服在线时间为周一至周五9:00-17:00，请于工作时间联系客服。");
						return;
					}
						
					int weeksday=rightNow.get(Calendar.DAY_OF_WEEK);
					// In Calendar, DAY_OF_WEEK is 1 for Sunday and 7 for Saturday. So within hours
					// on a weekend, the weekend popup is shown instead of opening the chat.
					if(weeksday==1||weeksday==7){
						View bannerView = findViewById(R.id.btn_qq);
						showQqPopup(Page_GetVIP.this,bannerView);
						return;
					}
						 
					// The chat URI needs an installed app that handles the mqqwpa scheme. When
					// none is present, startActivity throws and a toast explains this.
					try {
						String url= "mqqwpa://im/chat?chat_type=wpa&uin=" + AppConfig.serviceQQ;
						Intent i =new Intent("android.intent.action.VIEW", Uri.parse(url));
						startActivity(i);
					}catch (Exception e) {
						  showToast("需要安装了手机QQ，才能跳转。");
					}
					
				}			
			});
			
			
	}
	
	 // 提示消息
    public void showToast(String msg) {
		Toast.makeText(Page_GetVIP.this, msg, Toast.LENGTH_SHORT).show();
	} 
    
    private void checkPendingOrders(){    	
    	// Trade numbers here are cleared by WXPayEntryActivity on a failed payment, and nothing is
    	// queried once payapp is true.
    	SharedPreferences mysharedpreferences= getSharedPreferences("myflag", 0);
    	String wxTradNo = mysharedpreferences.getString("WXOutTradNo", null);
    	String zfbTradNo = mysharedpreferences.getString("ZFBOutTradNo", null);  
		boolean ispayvip = mysharedpreferences.getBoolean("payapp", false);
		if(ispayvip==false){
			// The two checks are independent, so a WeChat trade number and an Alipay trade number
			// can each start a task. The Alipay case is checked by device id through VipCheckTask,
			// not by its trade number.
			if(wxTradNo!=null)
				new WxOrderQueryTask(Page_GetVIP.this).execute(new String[]{wxTradNo});			
			if(zfbTradNo!=null){
				String deviceSn = AppConfig.getDeviceId(Page_GetVIP.this);
				@SuppressWarnings("unchecked")
				VipCheckTask task = new VipCheckTask(Page_GetVIP.this,true);
				task.execute(new String[]{deviceSn});
			}
		}
    }

    public void showFeedbackPopup(final Context context, View parent) {
		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View contentView = mLayoutInflater.inflate(R.layout.popup_jiucuo, null, false);
		// The popup is focusable so its EditTexts can take keyboard input. The background drawable
		// lets an outside touch or the back key dismiss it on older releases.
		final PopupWindow popup = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// 设置各个控件的点击响应
		popup.setAnimationStyle(R.style.PopupAnimation_menu);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		final EditText contentText = (EditText) contentView.findViewById(R.id.contentTxt);
		final EditText contactText = (EditText) contentView.findViewById(R.id.contact);
		contentText.setHint("意见内容");
		Button btnOk = (Button) contentView.findViewById(R.id.btnOk);

		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String input = contentText.getText().toString();
				// Empty content keeps the popup open with a toast. Otherwise the task gets four
				// strings: the endpoint URL, 999, the content, and the device id joined to the
				// contact text.
				if (input == null || input.length() < 1)
					showToast("内容不能为空！");
				else {
					String contact = contactText.getText().toString();
					if (contact == null)
						contact = "";
					String deviceId=AppConfig.getDeviceId(Page_GetVIP.this);
					String[] params = { AppConfig.baseUrl + "api/PostJiucuo", "999", input,
							      deviceId + "： " + contact };
					new FeedbackTask(Page_GetVIP.this).execute(params);
					// Dismissed right after the task starts, without waiting for its result.
					popup.dismiss();
				}
			}
		});
	}
	
	public void showQqPopup(final Context context, View parent) {
		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View contentView = mLayoutInflater.inflate(R.layout.popup_qqtint, null, false);
		// The popup fills the screen, so it covers the page behind it while open.
		final PopupWindow popup = new PopupWindow(contentView,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		// 设置各个控件的点击响应
		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		popup.setBackgroundDrawable(new BitmapDrawable());

		// A touch that reaches the content view itself dismisses the popup. Returning false leaves
		// the event unconsumed.
		contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popup.dismiss();
				return false;
			}
		});
		
		TextView text=(TextView) contentView.findViewById(R.id.tint);
		// fromHtml renders the strong part in bold.
		text.setText(Html.fromHtml("周末是客服休息时间，您可以在<strong>QQ上给我们留言您遇到的问题</strong>，我们一定尽快回复进行处理！"));
		
		Button btnOk = (Button) contentView.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					String url ;
					url = "mqqwpa://im/chat?chat_type=wpa&uin=" + AppConfig.serviceQQ;
					Intent i= new Intent("android.intent.action.VIEW", Uri.parse(url));
					startActivity(i);
				} catch (Exception e) {
					showToast("需要安装了手机QQ，才能跳转。");
				}
			}
		});
		
		Button cancel = (Button) contentView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}
	
	/**
	 * Same back handling as Page_FCode: only the first back event finishes with the slide
	 * animation, and false is returned for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& msg.getRepeatCount() == 0) {
			finish();
			this.overridePendingTransition(R.anim.popup_enter_left, R.anim.popup_exit_right);
		}
		return false;
	}
	
    @Override
    public void onPause() {
        // Reports this screen's pause to the analytics helper, matched by the onResume call below.
        super.onPause();
        analytics.AnalyticsHelper.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.AnalyticsHelper.onResume(this);
    }
    

}
