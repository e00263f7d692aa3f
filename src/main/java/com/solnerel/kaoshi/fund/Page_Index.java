/*
 * Runs the splash screen: it loads saved login and setting values into the shared `AppConfig` and
 * `PayConfig` statics, obtains storage and phone permissions, then starts a worker thread that
 * copies the bundled question database, migrates old answers and reads a remote XML file of pay,
 * ad and upgrade settings. Entry to the next screen needs two events: the 3-second delayed message
 * and the end of the update check. Both go through `splashPending`, and whichever arrives second
 * posts message 1 to `mainHandler`. A 6-second timeout covers a stalled network. When a newer
 * version is offered, an upgrade dialog replaces that handshake, and the download is checked
 * against this app's package name and signatures before it is installed.
 */
package com.solnerel.kaoshi.fund;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.solnerel.pay.PayConfig;
import com.solnerel.pay.VipCheckTask;
import analytics.AnalyticsHelper;

public class Page_Index extends Activity {
    /**
     * Request code passed to `requestPermissions` and matched again in
     * `onRequestPermissionsResult`.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Installed version code from the package manager; it stays 0 if the lookup fails.
     */
    int versionCode; 
    /**
     * Read on the worker thread from this activity's own preferences (`getPreferences`), which are
     * separate from the "myflag" and "mylogin" files.
     */
    int logoVersion;
    int savedVersion;
    /**
     * Together with `savedVersion`, this decides whether message 1 opens the intro pages or the
     * main screen.
     */
    boolean firstRun;
    public static final String updateUrl = "http://update.example/data/fund/yun20190118.xml";
    
    /**
     * Filled by the worker thread only when the server's version is higher than `versionCode`,
     * then read by the upgrade dialog on the main thread.
     */
    String upgradeUrl=null;
    String newVersionName=null;
    String upgradeNotes=null;
    String currentVersionName=null;
    /**
     * Handshake flag: the first of the two entry events sets it to true, and the second finds it
     * true, clears it and posts message 1.
     */
    boolean splashPending = false;
    /**
     * Set once the page is leaving or the upgrade dialog is showing; every later handshake signal
     * returns early so the next screen is not launched twice.
     */
    boolean upgradeDialogShown = false;
    /**
     * Comes from "ifCheckOldData" plus `AppConfig.dbFileName`, so each database file name gets its
     * own one-time answer migration.
     */
    boolean checkOldData = false;
	/**
	 * Order matters: `onRequestPermissionsResult` reads `grantResults` by index, so index 0 is
	 * phone state and index 1 is read storage.
	 */
	private String[] mPermissionList = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below runs before any background work starts, so the worker thread and the
        // handler always see the loaded `AppConfig` values.
        super.onCreate(savedInstanceState);
		setContentView(R.layout.indexs);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Created here so that a progress message reaching `downloadHandler` always finds a dialog
		// object, even before message 999 replaces it.
		progressDialog=new ProgressDialog(this);
		
		initViews();

		AnalyticsHelper.setAutoTrack(false);
		// 读取登录参数
		SharedPreferences sp=getSharedPreferences("mylogin", 0);
		// Restores the saved login state from "mylogin" into static fields that the rest of the
		// app reads.
		AppConfig.cookie=sp.getString("cookie",null);
		AppConfig.phone=sp.getString("phone",null);
		// 1 when a non-empty phone number is stored, otherwise 0.
		AppConfig.phoneBound=TextUtils.isEmpty(AppConfig.phone) ? 0 : 1;
		AppConfig.userName=sp.getString("username", "匿名账户");
        AppConfig.password=sp.getString("password", "");
        AppConfig.isLogin=sp.getBoolean("login", false);
        AppConfig.sex=sp.getInt("sex", 0);
        AppConfig.grade=sp.getInt("grade", 0);
		AppConfig.userId=sp.getInt("userid", 0);
		AppConfig.shiming=sp.getInt("shiming", 0);
		
		// 读取系统设定参数
		sp=getSharedPreferences("myflag", 0);
		// The current `AppConfig` and `PayConfig` values serve as defaults, so a missing key
		// leaves the built-in value in place.
		AppConfig.nightMode=sp.getBoolean("nightmode", false);
		AppConfig.fontSize=sp.getFloat("fontsize", 16);
		AppConfig.kemuId=sp.getInt("OursKemuID",AppConfig.kemuId);
		AppConfig.serviceQQ=sp.getString("ServiceQQ",AppConfig.serviceQQ);
		AppConfig.baseUrl=sp.getString("httpurl",AppConfig.baseUrl);
        checkOldData=sp.getBoolean("ifCheckOldData"+AppConfig.dbFileName, true);
		PayConfig.payPlans=sp.getString("priceinfo",PayConfig.payPlans);
		PayConfig.payStatus=sp.getInt("moneymode",PayConfig.payStatus);
		AppConfig.adMode=sp.getInt("ad",AppConfig.adMode);
		PayConfig.vipLevel=sp.getInt("payver", 0);
		// 获取软件版本信息
        try {
            // Looks up this package to fill `versionCode`, which later decides both the upgrade
            // offer and whether the intro pages are shown.
            PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
            currentVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // 获取分辨率信息
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        // Stores the short and long sides whatever the current orientation; for example, 1920x1080
        // gives width 1080 and height 1920.
        AppConfig.screenWidth=Math.min(dm.heightPixels, dm.widthPixels);
        AppConfig.screenHeight=Math.max(dm.heightPixels, dm.widthPixels);
        AppConfig.density=dm.density;
        
       // Hidden until the upgrade dialog appears; tapping it posts message 1 and skips the
       // upgrade.
       enterButton = (Button) findViewById(R.id.enter);
		enterButton.setVisibility(View.GONE);
		enterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//直接进入软件
				Message msg=new Message();
				msg.what=1;
				mainHandler.sendMessage(msg);
			}
        });
		// 动态检查权限是否获准
		if (Build.VERSION.SDK_INT >= 23) {
        	// Both write-storage and phone-state must already be granted; if either is missing,
        	// the whole list is requested and the startup waits for the result callback.
        	int selfPermission1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        	int selfPermission2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (selfPermission1 != PackageManager.PERMISSION_GRANTED || selfPermission2 != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, mPermissionList, PERMISSION_REQUEST_CODE);
            }else{
        		// 检查更新，检查数据库
        		checkUpdate();
        		//延时发送消息，防止网络阻塞导致无法进入主页面
        		Message msg=new Message();
        		// First half of the entry handshake: after 3 seconds this message either enters
        		// the app or marks `splashPending`, so slow network replies cannot hold the splash
        		// screen forever.
        		msg.what=333;
        		mainHandler.sendMessageDelayed(msg, 3000);
            }
        }else{
    		// 检查更新，检查数据库
    		checkUpdate();
    		//延时发送消息，防止网络阻塞导致无法进入主页面
    		Message msg=new Message();
    		// Before API 23, permissions are granted at install, so startup begins at once.
    		msg.what=333;
    		mainHandler.sendMessageDelayed(msg, 3000);
        }
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults) {
        // Only `PERMISSION_REQUEST_CODE` is handled; any other code does nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Startup continues only when at least two results came back and the first two are
                // both granted, with the same 3-second handshake message as `onCreate`.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
        			// 检查更新，检查数据库
        			checkUpdate();
	        		//延时发送消息，防止网络阻塞导致无法进入主页面
        			Message msg=new Message();
        			msg.what=333;
        			mainHandler.sendMessageDelayed(msg, 3000);
                } else {
                	// 必要权限申请失败
                		if(grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED){
		            		// When index 1 was denied the storage text is shown, otherwise the
		            		// general text; message 2 opens a dialog that leads to settings or
		            		// exits.
		            		mainHandler.sendMessage(mainHandler.obtainMessage(2, "您拒绝了开启存储权限，将导致无法载入题库到手机，同意使用权限后才能继续使用本APP！！！"));
		               }else{
                		mainHandler.sendMessage(mainHandler.obtainMessage(2, "您拒绝了开启相关手机权限，将导致APP无法正常运行，同意使用权限后才能继续使用本APP！！！"));
			           }
                }
                break;
        }
    }
    // 检查更新程序
    void checkUpdate(){
		// 检查期限日期
		checkSchedule();
		// The membership date check runs first on the main thread. File copying, migration and the
		// network request then run on this thread, which talks back only through `mainHandler` and
		// `downloadHandler`.
		new Thread(new Runnable() {
			public void run() {
				// 获取logo版本号及启动参数
				SharedPreferences sp = getPreferences(MODE_PRIVATE);
                // These values are read here but used later by message 1 on the main thread.
                logoVersion = sp.getInt("logovertion",0);
                savedVersion = sp.getInt("ver", 0);
                firstRun = sp.getBoolean("first", true);
                // 检查并复制assets数据库到扩展卡，若无扩展卡则复制到内部存储的私有目录
				if(!copyDatabaseFromAssets()){
					// Without the database file the app cannot continue, so the permission dialog
					// is shown and the thread stops before any network access.
					mainHandler.sendMessage(mainHandler.obtainMessage(2, "拷贝数据文件失败，请确保您的手机对本APP开启了“读写存储”权限！"));
					return;
			   }  
				// 是否检查历史答题
				SharedPreferences.Editor sp1=getSharedPreferences("myflag", 0).edit();
				// The flag is cleared only when migration reports success; if there is no old
				// database or no answers, it stays true and the check runs again at next launch.
				if(checkOldData && migrateAnswers())
					sp1.putBoolean("ifCheckOldData"+AppConfig.dbFileName,false).commit();
				// 设置超时强制进入程序
				Message msg1=new Message();
	    		// Timeout for the network step: after 6 seconds message 666 enters the app, but
	    		// only if the 3-second message has already set `splashPending`.
	    		msg1.what=666;
	    		mainHandler.sendMessageDelayed(msg1, 6000);
				// 连接网络升级
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Leaves entity references unexpanded while the remote XML is parsed.
				dbf.setExpandEntityReferences(false);
				try {
					URL url = new URL(updateUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					// A 5-second read limit; a timeout or any parse error goes to the catch block,
					// which treats it as a finished check.
					conn.setReadTimeout(5000);
					conn.connect();
					InputStream in = conn.getInputStream();
					Document doc = dbf.newDocumentBuilder().parse(in);
					Element el = doc.getDocumentElement();
					in.close();
					// 获取付费参数
					Element sysinfo=(Element)el.getElementsByTagName("SYSINFO").item(0);
					// All settings come from attributes of the first SYSINFO element. A
					// non-numeric value in any parsed attribute throws and ends up in the catch
					// block.
					PayConfig.payStatus=Integer.valueOf(sysinfo.getAttribute("moneymode"));
					if(PayConfig.vipLevel!=(Integer.valueOf(sysinfo.getAttribute("payver")))){
						PayConfig.vipLevel=Integer.valueOf(sysinfo.getAttribute("payver"));
						sp1.putInt("payver", PayConfig.vipLevel);
					}
					// 获取大纲版本号
					AppConfig.dagangVersion=Integer.valueOf(sysinfo.getAttribute("dagangver"));
					// 保存付费参数及价格信息
					sp1.putInt("moneymode", PayConfig.payStatus);
					// Price plans, service contact and base URL are only replaced when the server
					// sends a non-empty value; otherwise the saved ones stay.
					if(sysinfo.getAttribute("priceinfo")!=null 
					&& !sysinfo.getAttribute("priceinfo").equals(""))
					{PayConfig.payPlans=sysinfo.getAttribute("priceinfo");
					sp1.putString("priceinfo", PayConfig.payPlans);
					}
					// 获取广告参数
					if(AppConfig.adMode!=(Integer.valueOf(sysinfo.getAttribute("ad")).intValue()))
					{
						// Saved only when the value changed, so an unchanged ad mode causes no
						// preference write.
						AppConfig.adMode=Integer.valueOf(sysinfo.getAttribute("ad"));
						sp1.putInt("ad",AppConfig.adMode);
					}
					// 获取补录标记及QQ信息
					AppConfig.bulu=Integer.valueOf(sysinfo.getAttribute("bulu"));
					if(sysinfo.getAttribute("qq")!=null 
					&& !sysinfo.getAttribute("qq").equals(""))
					{
						AppConfig.serviceQQ=sysinfo.getAttribute("qq");
						sp1.putString("ServiceQQ", AppConfig.serviceQQ);
					}
					if(sysinfo.getAttribute("domain")!=null 
					&& !sysinfo.getAttribute("domain").equals(""))
					{
						AppConfig.baseUrl="http://"+sysinfo.getAttribute("domain")+"/";
						sp1.putString("httpurl", AppConfig.baseUrl);
					}
					// Saved before the version is compared, so the new settings persist even if
					// the upgrade attributes fail to parse.
					sp1.commit();
					
					// 获取升级信息
					int upversion=Integer.valueOf(sysinfo.getAttribute("version"));
					// The marker text in the pay wording is turned into line-break characters
					// before it is stored.
					PayConfig.orderNo=sysinfo.getAttribute("payword").replace("*#68#*", "\n\r");
				    // A higher server version skips the handshake and asks the main thread to show
				    // the upgrade dialog.
				    if(upversion>versionCode){
						upgradeUrl=sysinfo.getAttribute("url");
						newVersionName=sysinfo.getAttribute("versionname");
						// The update notes are the value of the first child node of SYSINFO, which
						// holds its text.
						upgradeNotes=sysinfo.getFirstChild().getNodeValue();
						msg1=new Message();
        	    		msg1.what=3;
        	    		mainHandler.sendMessage(msg1); //发送通知  	        			        	    			
				    } else {
			    		// Second half of the handshake: if the 3-second message already came,
			    		// enter now; otherwise mark that the check is done.
			    		if(upgradeDialogShown)
	    					return;
			    		if(splashPending){
				    	    splashPending=false;
				    		msg1 = new Message();
				    		msg1.what = 1;
				    		mainHandler.sendMessage(msg1);
	    				}
					    else
	    					splashPending=true;
				    }
				} catch (Exception e) {
		    		// A failed or timed-out check counts as finished, so the app still enters
		    		// through the same handshake.
		    		if(upgradeDialogShown)
    					return;
		    		if(splashPending){
	    	    		splashPending=false;
			    		msg1 = new Message();
			    		msg1.what = 1;
			    		mainHandler.sendMessage(msg1);
    				}
				    else
    					splashPending=true;
				}
			}
		}).start();

    }

    /**
     * Runs on the main thread. Codes 333 and 666 are entry timers, 2 is the permission dialog, 3
     * is the upgrade dialog and 1 leaves for the next screen.
     */
    @SuppressLint("HandlerLeak")
	Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
    		Message msg1;
        	switch(msg.what){
    		  // The same handshake as the worker thread: the second of the two events posts
    		  // message 1.
    		  case 333:
     			if(upgradeDialogShown)				
     				return;
    			if(splashPending){
        			splashPending=false;
            		msg1 = new Message();
            		msg1.what = 1;
            		mainHandler.sendMessage(msg1);
    			}else{
    				splashPending=true;
    			}
    		  	break;
    		  // Unlike 333, this never sets the flag. It only acts when one event has already
    		  // arrived and the other is late.
    		  case 666:
     			if(upgradeDialogShown)				
     				return;
    			if(splashPending){
        			splashPending=false;
            		msg1 = new Message();
            		msg1.what = 1;
            		mainHandler.sendMessage(msg1);
    			}
    		  	break;
    		  	// 提示用户并打开权限设置
    		  case 2:
		            	// "Open permissions" finishes this page and opens the app's system
		            	// settings; "Exit" kills the process.
		            	new AlertDialog.Builder(Page_Index.this).setTitle("提示").setMessage((String) msg.obj)
		                .setPositiveButton("开启权限", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int i) {
		                    	finish();
		                        openAppSettings(Page_Index.this);
		                    }
		                }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int i) {
		                        android.os.Process.killProcess(android.os.Process.myPid());
		                        System.exit(0);
		                    }
		                }).create().show();    
		            
        		break;
    		  // Message 3 is sent without checking the handshake, so this guard drops it if the
    		  // page has already moved on.
    		  case 3:
    		  	// 已进入主界面（本页已关闭）时不再弹出升级提示
    		  	if(upgradeDialogShown)
    		  		break;
    		  	// 用回车符替代*#68#*
    		  	upgradeNotes=replaceAll(upgradeNotes, "*#68#*", "\r\n");
    		  	// Shows the enter button, and setting `upgradeDialogShown` stops the pending 333
    		  	// and 666 messages from leaving the page behind the dialog.
    		  	enterButton.setVisibility(View.VISIBLE);
  				upgradeDialogShown=true;
  				// 发现新版本提示
				new AlertDialog.Builder(Page_Index.this).setTitle("升级提示")
				.setMessage("检查到有新的软件版本，是否升级？\n[当前版本]："+currentVersionName+"\n[新的版本]："+newVersionName+"\n[软件更新说明]：\n"+upgradeNotes)
				.setPositiveButton("直接下载",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// If an upgrade URL is present, the download starts in the popup;
						// otherwise a toast is shown and the app goes straight to the main screen.
						if(upgradeUrl!=null){
							downloadApk(upgradeUrl);
						}else{
							showToast("获取升级地址失败！！");
			        		Intent intent=new Intent();
			            	intent.setClass(Page_Index.this,MainActivity.class);
			 	            startActivity(intent);
		                    finish();
		                    onDestroy();
          	            System.gc();
						}
					}
				}).setNeutralButton("市场下载",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 跳转至应用市场
	            		Uri uri = Uri.parse("market://details?id=com.solnerel.kaoshi.fund");
	            		// Opens the store listing; the dialog closes, but this page stays, so the
	            		// enter button is the way forward.
	            		Intent it = new Intent(Intent.ACTION_VIEW, uri);
	            		startActivity(it);
					}
				}).setNegativeButton("取消",
				new DialogInterface.OnClickListener(){
					// Cancel skips the upgrade and opens the main screen directly, not the intro
					// pages.
					public void onClick(DialogInterface dialog, int which){
		        		Intent intent=new Intent();
		            	intent.setClass(Page_Index.this,MainActivity.class);
		 	            startActivity(intent);
					    finish();
 					    onDestroy();
      	                System.gc();
	        		    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}).create().show();
		        break;
    	      // The only exit path besides the dialog buttons; setting the flag first makes later
    	      // handshake or upgrade messages do nothing.
    	      case 1:
    			upgradeDialogShown=true;
    			// A first run or a newer install than the one last recorded (for example 12 > 11)
    			// shows the intro with page 0 and records the current version.
    			if(firstRun || versionCode > savedVersion){
    	    		Intent intent=new Intent();
    	    		intent.setClass(Page_Index.this,PageIntroduce.class); // 初次安装显示引导页
    	    		Bundle bundle=new Bundle();
 	                bundle.putInt("pagein", 0);
 	                intent.putExtras(bundle);
        	    	// Records that the intro was shown so it will not show again until
        	    	// `versionCode` goes up.
        	    	SharedPreferences sp = getPreferences(MODE_PRIVATE);
 	                android.content.SharedPreferences.Editor editor = sp.edit();
    		    	editor.putBoolean("first",false);
    		    	editor.putInt("ver", versionCode);
           			editor.commit();
    		    	startActivity(intent);
    		    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
 					finish();
    			}else{
    		    	// A returning user on the same version goes straight to the main screen.
    		    	Intent intent=new Intent();
    		    	intent.setClass(Page_Index.this,MainActivity.class);
    		    	startActivity(intent);
    		    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
 					finish();
    			}
    			break;
        	}
		 }
	};
	
    // 打开应用权限设置
    private void openAppSettings(Context context) {
        // The new-task flag lets the settings screen start even though the caller has already
        // finished this activity.
        Intent settingsIntent = new Intent();

        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // API 9 and above use the app-details settings action with a package URI; older systems
        // open the settings component directly with the package name as an extra.
        if (Build.VERSION.SDK_INT >= 9) {
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            settingsIntent.setAction(Intent.ACTION_VIEW);
            settingsIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            settingsIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }

        startActivity(settingsIntent);
    }
    
	// 检查期限日期，过期后处理会员状态
    @SuppressLint("SimpleDateFormat")
	private void checkSchedule() {
    	// Reads the expiry date saved under "qixiandate" in "yyyy-MM-dd" form; without one, only
    	// the membership check task runs.
    	SharedPreferences sp=getSharedPreferences("myflag", 0);
    	String dateInfo=sp.getString("qixiandate",null);
    	if(dateInfo!=null){
    		int days=0;
    		
    		Date toDate;
			// If parsing fails, `days` stays 0, so a bad date never expires the membership.
			try {
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				toDate = sdf.parse(dateInfo);
				Date curDate=new Date(System.currentTimeMillis());  
				days=daysBetween(curDate,toDate);
			} catch (Exception e) {
			    // 日期格式有问题
				System.out.println(e.getMessage());
			}
			
    		// A negative count means the date has passed; for example, today 2019-03-10 against
    		// 2019-03-08 gives -2, so the VIP state expires.
    		if(days<0){
   	    		new VipCheckTask(this,true).expireVip();
    		}
    	}
		// 启动会员信息检查任务
		String ls1=AppConfig.getDeviceId(this);
		// This check runs on every start, whether or not a date is stored.
		new VipCheckTask(this,true).execute(new String[]{ls1});
   }

    /**
     * Both dates are moved to midnight first, so the result counts calendar days: 10:00 on the 8th
     * to 23:00 on the 10th gives 2, not 2.5 or 3.
     */
    int daysBetween(Date smdate,Date bdate)  
    {  
        Calendar cal = Calendar.getInstance();    
        cal.setTime(smdate);    
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);  
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        smdate=cal.getTime();    
        cal.setTime(bdate);    
        cal.set(Calendar.HOUR_OF_DAY, 0);  
        cal.set(Calendar.MINUTE, 0);  
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        bdate=cal.getTime();    
        // 86,400,000 ms per day. Integer division truncates toward zero, and a later `bdate` gives
        // a positive result.
        long between_days=(bdate.getTime()-smdate.getTime())/(1000*3600*24);  
           
       return (int) between_days;           
    }   
	
	
	// 显示toast信息
	public void showToast(String message){
	    Toast.makeText(Page_Index.this, message, Toast.LENGTH_SHORT).show();
	}
    // 替换字符串
    public static String replaceAll(String source, String oldString, String newString) {
        // Scans left to right without regular expressions, so the "*" characters in markers are
        // matched literally; "a*#68#*b" with "\r\n" becomes "a\r\nb".
        StringBuffer out = new StringBuffer();
        int i = source.indexOf(oldString);
        int lastEnd = 0;
        while (i != -1) {
            out.append(source.substring(lastEnd, i));
            out.append(newString);
            lastEnd = i + oldString.length();
            i = source.indexOf(oldString, lastEnd);
        }
        // Adds any text after the last match; if `source` contains no match, it is returned whole.
        if (lastEnd < source.length()) {
            out.append(source.substring(lastEnd));
        }
        return out.toString();
    }    
    
    
    /*
	 * DES
	 */
	private static byte[] iv = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
	
	// 加密
	public static String encryptDes(String encryptString, String encryptKey)
			throws Exception {
		// The key is the default-charset bytes of the key string, the mode is DES/CBC with PKCS5
		// padding and the IV is the fixed `iv` array. The ciphertext is returned as lowercase hex,
		// so an 8-byte input pads to 16 bytes and comes out as 32 hex characters.
		IvParameterSpec zeroIv = new IvParameterSpec(iv);
		SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
		byte[] encryptedData = cipher.doFinal(encryptString.getBytes());
		return bytesToHex(encryptedData);
	}

	// 解密
	public static String decryptDes(String decryptString, String decryptKey)
			throws Exception {
		// The reverse of `encryptDes`: hex to bytes, then decrypt with the same key bytes and IV,
		// then decode with the default charset.
		byte[] byteMi = hexToBytes(decryptString);
		IvParameterSpec zeroIv = new IvParameterSpec(iv);
		SecretKeySpec key = new SecretKeySpec(decryptKey.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);
		byte decryptedData[] = cipher.doFinal(byteMi);
		return new String(decryptedData);
	}

	// 字节转hex
	public static String bytesToHex(byte[] bytes){
		// Each byte becomes exactly two lowercase hex digits; for example, -1 becomes 255 and
		// "ff", and 10 becomes "0a".
		StringBuffer md5str = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Java bytes are signed, so 256 is added to negatives to get 0–255 before formatting.
			int digital = bytes[i];
			if (digital < 0) {
				digital += 256;
			}
			if (digital < 16) {
				md5str.append("0" + Integer.toHexString(digital));
			} else {
				md5str.append(Integer.toHexString(digital));
			}
		}
		return md5str.toString();
	}

	// hex转字节
	public static byte[] hexToBytes(String hex) {
		// An odd-length string returns null instead of a byte array; callers such as `decryptDes`
		// pass that on to the cipher.
		if (hex.length() % 2 == 1) {
			return null;
		} else {
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < hex.length(); i += 2) {
				// Each pair of digits becomes one byte; "ff" decodes to 255 and is cast to -1, so
				// "0aff" gives {10, -1}. A non-hex pair throws NumberFormatException.
				bytes[i / 2] = (byte) Integer.decode("0x" + hex.substring(i, i + 2)).intValue();
			}
			return bytes;
		}
	}
	
	/** 返回键响应 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The first back press, not a key repeat, asks before killing the process.
    	if((keyCode==KeyEvent.KEYCODE_BACK)&& (event.getRepeatCount() == 0))
    	   { // 弹出退出确认
         	    new AlertDialog.Builder(this).setTitle("提示").setMessage("请确认是否完全退出程序！").setPositiveButton("退出",
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            // 确定按钮事件处理
                            android.os.Process.killProcess(android.os.Process.myPid());
                             System.exit(0);
                        }
                    }).setNegativeButton("取消", null).create().show();    
            	// Both branches return false.
            	return false;
            }
        	else
        		return false;
        }
	
    // 下载APK
    public void downloadApk(String url) {
		// Builds a modal popup with a progress bar and cancel button, then downloads on a new
		// thread. Progress, completion and failure come back only through `downloadHandler`.
		final String strurl = url;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_download, null, false);
		// The popup is 90% of the short screen side; for example, 1080 px gives 972 px.
		downloadPopup = new PopupWindow(view,AppConfig.screenWidth*9/10, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		downloadProgressBar = (ProgressBar) view.findViewById(R.id.down_pb);
		downloadText = (TextView) view.findViewById(R.id.tv);
		Button BtnCancel = (Button) view.findViewById(R.id.BtnCancel);
		BtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel only sets the volatile flag; the loop stops at its next read, and the
				// handler then ignores completion and error messages.
				downloadCancelled=true;
				downloadPopup.dismiss();
			}
		});
		downloadPopup.setAnimationStyle(R.style.PopupAnimation);
		downloadPopup.showAtLocation((View) findViewById(R.id.logo), Gravity.CENTER, 0, 0);
		// A millisecond time stamp for the file name makes each download a new file under
		// `AppConfig.dataPath`.
		new Thread(){
	    public void run() {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(strurl);
			HttpResponse response;
			String fileName= System.currentTimeMillis()+".apk"; // 生成文件名
			try {
				response = client.execute(get);
				HttpEntity entity = response.getEntity();
				// The length may be unknown (negative); the handler then shows 0% but still shows
				// the byte count.
				int length = (int) entity.getContentLength();
				InputStream is = entity.getContent();
				OutputStream os = null;
				if (is != null) {
					File file1 = new File(AppConfig.dataPath);
					if (!file1.exists()) {
						file1.mkdirs();
					}
					// 以时间戳命名的APK文件
					File file = new File(AppConfig.dataPath, fileName);
					os = new FileOutputStream(file);
					// 将文件写入SD卡中
					int count = 0;
					byte buf[] = new byte[1024];
					// Reads 1 KB at a time and sends a progress message after every chunk written;
					// it stops at end of stream or on cancel.
					do {
						int numRead;
						numRead = is.read(buf);
						count += numRead;					
						if (numRead <= 0 || downloadCancelled) {
							break;
						}
						os.write(buf, 0, numRead);
					// 通知handler
						sendDownloadMessage(1,count, length, null);
					} while (true);
				}
				os.flush();
				if (os != null)
					os.close();
				// 下载完毕后，核对安装包签名，发送handler，安装apk
				File apkFile = new File(AppConfig.dataPath, fileName);
				if (isSignedLikeThisApp(apkFile)) {
					sendDownloadMessage(2,0, 0, fileName);
				} else {
					apkFile.delete();
					sendDownloadMessage(-1,0, 0, null);
				}
			} catch (Exception e) {
				// 通知handler
				sendDownloadMessage(-1,0, 0, null);
			}
		}
		}.start();
}

    /** handler获取下载信息 */
    @SuppressLint("HandlerLeak")
	private Handler downloadHandler = new Handler() {
    // Codes 999, 888 and 1000 open, update and close the migration progress dialog. Codes 1, 2 and
    // -1 are download progress, install and failure.
    @Override
    @SuppressLint("ShowToast")
    public void handleMessage(Message msg) {
		if (!Thread.currentThread().isInterrupted()) {
			switch (msg.what) {
			case 888:
			progressDialog.setProgress(msg.arg1); 
		 	break;
			// A new dialog that cannot be cancelled with back, since closing it would not stop the
			// migration running on the worker thread.
			case 999:
			progressDialog = new ProgressDialog(Page_Index.this);
	    	progressDialog.setCancelable(false); // 不允许返回键取消显示，防止错误操作
	    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	progressDialog.setTitle("正在更新题库, 请勿关闭。");
	    	progressDialog.setProgress(0);
	    	progressDialog.setMax(100);
	    	progressDialog.show();
			break;
			case 1000:
				progressDialog.cancel();
				break;			
			// `count * 100L` is done in long, so files over about 21 MB do not overflow int; for
			// example, 512000 of 2048000 bytes shows 25.
			case 1:
				int count = msg.arg1;
				int length = msg.arg2;
				downloadProgressBar.setProgress(length > 0 ? (int) (count * 100L / length) : 0);
				downloadText.setText("已经下载："+count / 1024 + "KB"+ "/"+ length / 1024 + "KB");
				break;
			// Opens the system package installer on the saved file name in `msg.obj`.
			case 2:
				if (downloadCancelled)
					break;
				downloadPopup.dismiss();
				// From API 24, the file goes through a FileProvider content URI with a temporary
				// read grant; older systems get a plain file URI.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				//判断是否是7.0以上的系统
				if (Build.VERSION.SDK_INT >= 24){
					//7.0以上的系统通过FileProvider获取安装包地址
					Uri apkUri = FileProvider.getUriForFile(Page_Index.this,
							"com.solnerel.kaoshi.fund.fileProvider", new File(AppConfig.dataPath,(String) msg.obj));
					//授予临时的读取权限
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
				}else {
					intent.setDataAndType(Uri.fromFile(new File(AppConfig.dataPath,
							(String) msg.obj)),
							"application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				}
					Page_Index.this.startActivity(intent);
				break;
			case -1:
				if (downloadCancelled)
					break;
				// `sendDownloadMessage` never attaches data, so the default text (download failed
				// or check did not match, file deleted) is the one shown.
				Bundle bundle = msg.getData();
				String error = bundle.getString("error", "升级包下载失败或校验不符，已删除！");
				showToast(error);
				break;
			}
		}
		super.handleMessage(msg);
        }
	};

	// 核对安装包的包名及签名与当前应用一致
	private boolean isSignedLikeThisApp(File apk) {
		// Any lookup failure, an unreadable archive, a different package name or an empty
		// signature list all count as a mismatch.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Compared as sets, so order does not matter, but every signature must appear on both
			// sides.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Packs a `downloadHandler` message: what is the event code, arg1 the bytes read, arg2 the
	 * total length, and obj the file name for install.
	 */
	private void sendDownloadMessage(int what,int count, int length, Object fileName) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = count;
		msg.arg2 = length;
		msg.obj = fileName;
		downloadHandler.sendMessage(msg);
	}
    
    
    @SuppressLint({ "ShowToast", "SdCardPath" })
    private boolean copyDatabaseFromAssets(){
    	// Uses `AppConfig.dataPath` when external storage is mounted, and the app's private
    	// databases folder otherwise.
    	String dirPath=AppConfig.dataPath;
		//判断sd卡状态
		if(!Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)){
			dirPath="/data/data/com.solnerel.kaoshi.fund/databases"; //扩展卡如果未挂载，则放到apk私有数据目录
		}
    	try{
    		// 拷贝assets中的题库数据库到目标目录
    		String sqFile=dirPath+"/"+AppConfig.dbFileName;
    		File dir = new File(dirPath);
    		 if (!dir.exists()){
    		  dir.mkdirs();
    		 } 
    		 File fmbFile=new File(sqFile);
    		// Copies only when the file is missing, so an existing database and its answers are
    		// never overwritten. After a fresh copy, the "tikuversion" and versioned "biji" flags
    		// are removed so those updates sync again.
    		if(!fmbFile.exists()){
     		InputStream is = this.getAssets().open("picture/fund.db");
    		FileOutputStream os = new FileOutputStream(sqFile);
    		int count = 0;
			byte[] buffer = new byte[1024];
			while ((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
			os.flush();
			os.close();
			is.close();
			// 新拷贝的题库回到安装时的版本：题库更新和云笔记标记都要重新同步
			getSharedPreferences("myflag", 0).edit().remove("tikuversion").remove("biji"+versionCode).commit();
    		}
    		return true;
    		}catch (Exception e){
    			// Removes a partly written file so the next launch sees it as missing and copies
    			// it again.
    			new File(dirPath+"/"+AppConfig.dbFileName).delete(); // 拷贝中途失败，删除不完整的数据库，下次启动重新拷贝
    			return false;
    	}
	}
    
    /**
     * Looks for an old answer database, preferring data20180318.db over data20170712.db. It
     * returns null when neither file exists or opening throws.
     */
    public static SQLiteDatabase openExamDatabase(Activity act) {
    	String dirPath=AppConfig.dataPath+"/data20180318.db";
    	String dirPath1=AppConfig.dataPath+"/data20170712.db";
        if(!Environment.getExternalStorageState().equals(
        		Environment.MEDIA_MOUNTED)){
			dirPath="/data/data/com.solnerel.kaoshi.fund/databases/data20180318.db"; //扩展卡如果未挂载，则使用apk私有数据目录
			dirPath1="/data/data/com.solnerel.kaoshi.fund/databases/data20170712.db"; //扩展卡如果未挂载，则使用apk私有数据目录
        }
        SQLiteDatabase sql=null;
        File file = new File(dirPath);
        File file1 = new File(dirPath1);
        // Only an existing file is opened, so this call never creates an empty old database.
        if(file.exists()){
			try {
				if(sql==null)
				sql = SQLiteDatabase.openOrCreateDatabase(
						dirPath, null);
			} catch (Exception e) {
		        return null;
			}
        }else if(file1.exists()){
        	try {
				if(sql==null)
				sql = SQLiteDatabase.openOrCreateDatabase(
						dirPath1, null);
			} catch (Exception e) {
		        return null;
			}
        }
        return sql;
	}
    

    
    /**
     * Deletes both old database files and their journal files from the same folder that
     * `openExamDatabase` uses; errors are ignored.
     */
    public void deleteDatabases() {
    	try {
        	 String dirPath=AppConfig.dataPath+"/data20180318.db";
	    	 String dirPath1=AppConfig.dataPath+"/data20170712.db";
	         String dirPath2=AppConfig.dataPath+"/data20180318.db-journal";
	    	 String dirPath3=AppConfig.dataPath+"/data20170712.db-journal";	
	         if(!Environment.getExternalStorageState().equals(
	         		Environment.MEDIA_MOUNTED)){
	 			dirPath="/data/data/com.solnerel.kaoshi.fund/databases/data20180318.db"; //扩展卡如果未挂载，则使用apk私有数据目录
	 			dirPath1="/data/data/com.solnerel.kaoshi.fund/databases/data20170712.db"; //扩展卡如果未挂载，则使用apk私有数据目录
	 			dirPath2="/data/data/com.solnerel.kaoshi.fund/databases/data20180318.db-journal"; //扩展卡如果未挂载，则使用apk私有数据目录
	 			dirPath3="/data/data/com.solnerel.kaoshi.fund/databases/data20170712.db-journal"; //扩展卡如果未挂载，则使用apk私有数据目录
	         }
	        File file = new File(dirPath);
	        File file1 = new File(dirPath1);
	        File file2 = new File(dirPath2);
	        File file3 = new File(dirPath3);
	        if(file.exists()){
	        	 file.delete();	
	        }
	        if(file1.exists()){
	        	 file1.delete();	
	        }
	        if(file2.exists()){
	        	 file2.delete();	
	        }
	        if(file3.exists()){
	        	 file3.delete();	
	        }	        
	         }catch(Exception e){
        	
        }
	}

    /**
     * Replaced by message 999 each time a migration starts.
     */
    private ProgressDialog progressDialog;
	private ProgressBar downloadProgressBar;
	/**
	 * The popup, progress bar and text are set in `downloadApk` and then used by `downloadHandler`
	 * on the main thread.
	 */
	PopupWindow downloadPopup;
	/**
	 * Volatile because the cancel button writes it on the main thread while the download thread
	 * reads it on each loop.
	 */
	volatile boolean downloadCancelled;
	private TextView downloadText;
	private Button enterButton;    
	
	/**
	 * One answered question from an old database: which table it came from, its question id, the
	 * chosen answer and the favourite mark.
	 */
	public class AnswerRecord{
		private int quesId;
		private int fav;
		private int myAnswer;
		private String tableName;
		public void setTableName(String tableName){
			this.tableName=tableName;
		}
		public String getTableName(){
			return this.tableName;
		}
		public void setQuesId(int quesId){
			this.quesId=quesId;
		}
		public int getQuesId(){
			return this.quesId;
		}
		
		public void setFav(int fav){
			this.fav=fav;
		}
		public int getFav(){
			return this.fav;
		}
		
		public void setMyAnswer(int myAnswer){
			this.myAnswer=myAnswer;
		}
		public int getMyAnswer(){
			return this.myAnswer;
		}
	}
    
	// 迁移旧版本answers数据到新版本
    private boolean migrateAnswers(){
    	// Returns false when no old database exists, which keeps the migration flag set for the
    	// next launch.
    	SQLiteDatabase sql=openExamDatabase(this);
    	if(sql!=null)
    		return syncAnswers(sql);
    	else
    		return false;
    }
    
    /**
     * Reads every answered row (myanswer not -1) from the "exam" and "zhenti" tables of the old
     * database, closes it, then writes those answers into the current database by quesid, with a
     * progress dialog open the whole time.
     */
    private boolean syncAnswers(SQLiteDatabase sql){
    	downloadHandler.sendMessage(downloadHandler.obtainMessage(999, null));
    	String tableName[]={"exam","zhenti"};
		Cursor c=null;
		List<AnswerRecord> answerlist = new ArrayList<AnswerRecord>();
    	for(int i=0;i<tableName.length;i++){
    		try{
	    		// Each table has its own try block, so a missing or broken table is skipped and
	    		// the other is still read.
	    		c = sql.rawQuery("select quesid,myanswer,fav from "+tableName[i]+" where myanswer<>-1 order by id asc", null);      
		    	if(c.moveToFirst()){
		        	do{
		        		AnswerRecord temp=new AnswerRecord();
		        		temp.setQuesId(c.getInt(c.getColumnIndex("quesid")));
		        		temp.setFav(c.getInt(c.getColumnIndex("fav")));
		        		temp.setMyAnswer(c.getInt(c.getColumnIndex("myanswer")));
		        		temp.setTableName(tableName[i]);
		        		answerlist.add(temp);   	            
		        	}while(c.moveToNext());
		    	}
	    	}catch(Exception e){
	    		
	    	}finally{
    			  if(c!=null)
		            	try{
		    			    c.close();
		            	}catch(Exception e){}
    		}        
		}
    	// The old connection is closed before the new database is opened, so the two are never
    	// open at once here.
    	sql.close(); //关闭旧版本的数据库连接
    	int len=answerlist.size();
    	// With nothing to move, the dialog closes and false is returned, so the check flag stays
    	// set.
    	if(len==0)
    		{
    		downloadHandler.sendMessage(downloadHandler.obtainMessage(1000, null));
    		return false; //没有答案，返回
    		}
    	// 转移答案到新的数据库
    	sql=AppConfig.openDatabase(this);
    	// If the current database cannot be opened, the dialog is closed and false is returned.
    	if(sql==null)
		{
		downloadHandler.sendMessage(downloadHandler.obtainMessage(1000, null));
		return false; //无法打开新数据库，返回
		}
    	for(int i=0;i<len;i++){
			ContentValues values = new ContentValues();
	    	values.put("myanswer", answerlist.get(i).getMyAnswer());
	    	// A zero favourite value is not written, so a mark already set in the new database is
	    	// never cleared.
	    	if(answerlist.get(i).getFav()!=0) //如果没有收藏标记，就不更新
	    		values.put("fav",answerlist.get(i).getFav());
	    	sql.update(answerlist.get(i).getTableName(), values, "quesid="+answerlist.get(i).getQuesId(), null);
	    	// Progress is sent every 10 rows; for example, row 120 of 250 gives 120*100/250 = 48%.
	    	if(i%10==0){
	           	Message msg=new Message();
	        	msg.what=888;  
	        	msg.arg1=i*100/len;
	        	downloadHandler.sendMessage(msg);
	    	}
    	} 
    	sql.close(); //关闭新数据库连接
    	answerlist.clear();
    	downloadHandler.sendMessage(downloadHandler.obtainMessage(1000, null));
    	return true;
    }
    
	//初始化控件  
    private void initViews() {
        // Sets the custom font on the title text and starts the logo and title animations when the
        // activity is created.
        TextView appNameLabel=(TextView)this.findViewById(R.id.jieshao);
        appNameLabel.setTypeface(Typeface.createFromAsset(getAssets(), "light.otf"));
        ImageView textAnimView= (ImageView)this.findViewById(R.id.logo2);
        Animation alphaAnimation = AnimationUtils.loadAnimation(this,R.anim.popup_enter); 
        textAnimView.startAnimation(alphaAnimation);
        Animation popupAnimation = AnimationUtils.loadAnimation(this,R.anim.popup_jieshao); 
        appNameLabel.startAnimation(popupAnimation);
    }
    
	/**
	 * Ends analytics page timing for this screen.
	 */
	@Override
	public void onPause() {
	    super.onPause();
	    AnalyticsHelper.onPageEnd("Page_Index");
	    AnalyticsHelper.onPause(this);
	}

	/**
	 * Starts analytics page timing for this screen.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    AnalyticsHelper.onPageStart("Page_Index");
	    AnalyticsHelper.onResume(this);
	}
	
}
