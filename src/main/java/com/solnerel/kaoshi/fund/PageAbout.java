/*
 * Shows the about screen: the app version, the device SN, and entries that open backup, device
 * switching, policy and privacy web pages, a recommendation screen, or a customer-service chat.
 * onCreate wires every listener once. The service entry checks the local hour and weekday, then
 * either shows a toast, shows the weekend popup from showQqPopup, or launches the chat link. The
 * fields sn and clickCount are shared between onCreate and its click listeners, and onResume and
 * onPause bracket the page for analytics.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.recommend.recommend;

import java.util.Calendar;

public class PageAbout extends Activity {


	/**
	 * Device id, read once in onCreate; the copy button later puts this same value on the
	 * clipboard.
	 */
	String sn="";
	/**
	 * Counts taps on the clear entry for the activity's whole life; it is never reset.
	 */
	int clickCount=0;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// 显示版本号
		String ver = "";
		
		// If the package lookup fails, ver stays empty and the label shows only its prefix.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);  
			ver =pInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
		}

		TextView txt_ver = (TextView) this.findViewById(R.id.txt_ver);
		txt_ver.setText("软件版本："+ver);
		//qq text
		TextView txt_qq = (TextView) this.findViewById(R.id.txt_qq);
		txt_qq.setText("");
		LinearLayout btn_qq = (LinearLayout) this.findViewById(R.id.btn_qq);
		 
		btn_qq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			      
			    
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				// Hours 0-8 and 20-23 only get a toast; at 19:30, for example, hour is 19 and
				// passes. This check runs before the weekday check, so a weekend evening gets the
				// toast, not the popup.
				if (hour < 9 || hour>19)
				{
					showToast("人工客服在线时间为周一至周五9:00-17:00，请于工作时间联系客服。");
					return;
				}
				int day = calendar.get(Calendar.DAY_OF_WEEK);//周几
				// A weekend within these hours gets the popup, which offers the same chat link
				// behind an extra confirmation.
				if (day == Calendar.SUNDAY || day == Calendar.SATURDAY)
				{
					showQqPopup(PageAbout.this,findViewById(R.id.txt_qq));
					return;
				}
				try
				{
			        // The link needs an installed app that handles the mqqwpa scheme; with none,
			        // startActivity throws and the catch shows a toast.
			        String url="mqqwpa://im/chat?chat_type=wpa&uin="+AppConfig.serviceQQ;
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}catch(Exception e){
					showToast("需要安装了手机QQ，才能跳转。");
				}
			}
		  });
		

		
		LinearLayout btn_introduce = (LinearLayout) this.findViewById(R.id.btn_introduce);
		LinearLayout btn_recommend = (LinearLayout) this.findViewById(R.id.btn_recommend);
		LinearLayout btn_yinsi = (LinearLayout) this.findViewById(R.id.btn_yinsi);
		LinearLayout btn_backup = (LinearLayout) this.findViewById(R.id.btn_backup);
		LinearLayout btn_switchphone = (LinearLayout) this.findViewById(R.id.btn_switchphone);
		TextView ttt3 = (TextView) this.findViewById(R.id.ttt3);
		
		btn_backup.setOnClickListener(new OnClickListener()
		{
            @Override
            public void onClick(View v)  
            { 
            	//如果没有登陆
            	if (!AppConfig.isLogin)
            	{
            		showToast("需要登录账号后才能使用本功能！");
            		return;
            	}
            		
            	 Intent intent = new Intent();
                 intent.setClass(PageAbout.this, Page_Backup.class);
                 startActivity(intent); 
            }  
        });
		btn_switchphone.setOnClickListener(new OnClickListener()
		{
            @Override
            public void onClick(View v)  
            { 
            	 Intent intent = new Intent();
                 intent.setClass(PageAbout.this, Page_SwitchVIP.class);
                 startActivity(intent); 
             }  
        });
		
		
		sn = AppConfig.getDeviceId(this);
		
		TextView txt_sn = (TextView) this.findViewById(R.id.txt_sn);
		txt_sn.setText("SN: "+sn);
		
		LinearLayout btn_del = (LinearLayout) this.findViewById(R.id.btn_clear);
		btn_del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickCount++;
				
				// 每点击六次显示一次渠道名
				if (clickCount % 6 != 5) return;
				
				// Any failure here, including a manifest with no meta-data, is swallowed, so that
				// tap shows nothing.
				try {
	                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
	                        PackageManager.GET_META_DATA);
	               String channel= appInfo.metaData.getString("UMENG_CHANNEL");
	               Toast.makeText(PageAbout.this, channel, Toast.LENGTH_LONG).show();
	            } catch (Exception e) {
	            }
				
				
			}
		});
		
		Button btn_copysn = (Button) this.findViewById(R.id.btn_copysn);
		btn_copysn.setOnClickListener(new OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// ClipData exists from Honeycomb on; older systems fall back to the clipboard's
				// setText with the same sn.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipData clip = ClipData.newPlainText("text", sn);
					// Set the clipboard's primary clip.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(clip);
				} else {
					ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cmb.setText(sn); 
				}
				Toast.makeText(PageAbout.this, "已复制SN到剪贴板。", Toast.LENGTH_SHORT).show();
			}
		});
		
	// 介绍
	btn_introduce.setOnClickListener(new OnClickListener() {
	@Override
	public void onClick(View v) {

		Intent intent = new Intent();
		// The bundle passes the page address under "url" and a title under "name" to Page_WebDis.
		Bundle bundle = new Bundle();
		intent.setClass(PageAbout.this, Page_WebDis.class);
		
		bundle.putString("url", "http://coupon.example/data/fund/web/gaige.html");
        bundle.putString("name", "考试政策");
		
		intent.putExtras(bundle);
		 
		startActivity(intent);
	}
	});
	btn_recommend.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
	 
			Intent intent = new Intent();

			intent.setClass(PageAbout.this, recommend.class);
			startActivity(intent); 
			// Called right after startActivity so that the switch to the recommendation screen
			// fades instead of using the default transition.
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
		});
	//隐私
	btn_yinsi.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
	 
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(PageAbout.this, Page_WebDis.class);
			
			bundle.putString("url", "http://coupon.example/data/copyright/yinsi2.html");
	        bundle.putString("name", "隐私及免责");
			
			intent.putExtras(bundle);
			 
			startActivity(intent);
		}
		});
	
	 
	SharedPreferences sharedPreferences;
	sharedPreferences = getSharedPreferences("myflag",
	Context.MODE_PRIVATE);
	// With no stored value this reads false, so a fresh install hides these views whatever payMode
	// is.
	Boolean payapp = sharedPreferences.getBoolean("payapp", false);
	 
	// 未设置 payapp 或付费模式为 0 时隐藏备份和换机入口
	if (!payapp || AppConfig.payMode == 0){
		btn_backup.setVisibility(View.GONE);
		btn_switchphone.setVisibility(View.GONE);
		ttt3.setVisibility(View.GONE);
	}
		 
		ImageButton ib_back = (ImageButton) this
				.findViewById(R.id.ImageButton_back);

		ib_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 结束Activity&从堆栈中移除
				finish();
				// Called right after finish so that leaving uses a left-to-right slide.
				overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		});

	}

	
	 /**
	  * Inflates the weekend notice into a full-screen focusable popup centred over parent. context
	  * is used only to get the inflater; the button and toast calls run on this activity.
	  */
	 public void showQqPopup(Context context, View parent) {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View v = inflater.inflate(R.layout.popup_qqtint, null, false);
		    final PopupWindow popup = new PopupWindow(v, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, true);
		    popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		    popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		    popup.setBackgroundDrawable(new BitmapDrawable());
		 
		    // Touches that no child consumes reach this root listener and close the popup;
		    // returning false leaves the event unconsumed.
		    v.setOnTouchListener(new OnTouchListener() {
		      
		      @Override
		      public boolean onTouch(View view, MotionEvent event) {
		        popup.dismiss();
		        return false;
		      }
		    });

		 
		    TextView tvTint = (TextView) v.findViewById(R.id.tint);
		    Button btnOk =  (Button) v.findViewById(R.id.btnOk);
		    Button btnCancel = (Button) v.findViewById(R.id.cancel);
		    tvTint.setText(Html.fromHtml("周末是客服休息时间，您可以在<strong>QQ上给我们留言您遇到的问题</strong>，我们一定尽快回复进行处理！"));
		    btnOk.setOnClickListener(new OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  // Same chat link as the weekday path; the popup is not dismissed here, so it is
		    	  // still open when the user comes back.
		    	  try
		    	  {
		    		  String url="mqqwpa://im/chat?chat_type=wpa&uin="+AppConfig.serviceQQ;
				      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		    	  }catch(Exception e){
		    		showToast("需要安装了手机QQ，才能跳转。");
		    	  }
		      }
		    });
		 
		    btnCancel.setOnClickListener(new OnClickListener() {
		      @Override
		      public void onClick(View v) {
		        popup.dismiss();
		      }
		    });
		 
		  }
	 /**
	  * Short toast tied to this activity, shared by the click handlers and the popup.
	  */
	 public void showToast(String text) {
			Toast.makeText(PageAbout.this, text, Toast.LENGTH_SHORT).show();
		}
	 
		/**
		 * Ends the analytics page timing that onResume began under the same page name.
		 */
		@Override
		public void onPause() {
			super.onPause();
			analytics.AnalyticsHelper.onPageEnd("PageAbout");
			analytics.AnalyticsHelper.onPause(this);
		}
		@Override
		protected void onResume()
		{
			super.onResume();
			analytics.AnalyticsHelper.onPageStart("PageAbout");
			analytics.AnalyticsHelper.onResume(this);
		}
}
