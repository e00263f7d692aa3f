/*
 * Moves this device's VIP status to another device whose SN the user types in, and does so only
 * when the "payapp" flag in the "myflag" preferences is set. A confirmation popup shows the SN.
 * Submitting it starts a worker thread that sends this device's id and the new SN as headers to
 * the server's SwitchSNinAn endpoint and reads back a JSON reply. The worker posts the outcome to
 * resultHandler on the main thread. On success the handler clears "payapp", so this device loses
 * VIP and the submit button refuses further use.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import analytics.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class Page_SwitchVIP extends Activity {

	EditText snInput; 
	private ProgressDialog progressDialog;
	int retryCount = 0;
	String versionDate = "20160101";

	/**
	 * Message codes the worker sends to resultHandler. The obj of either message is a display
	 * string.
	 */
	final int failWhat = 265;
	final int successWhat = 264;
	
	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (message.what) {
				case successWhat:
					// progressDialog is assigned in submitSn before the worker starts, so it
					// exists when either message arrives.
					progressDialog.cancel();
					// On success the server's Result string is ignored and a fixed toast is shown
					// instead.
					revokeVip();
					showToast("已经激活新手机VIP权限，本手机VIP权限已失效！");
					
					break;
				case failWhat:
					progressDialog.cancel();
					// obj is either the server's Result text or the fixed network-error text.
					showToast((String)message.obj);
					break;
				default:
					break;
				}
			}
			super.handleMessage(message);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_switchvip);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		
		snInput = (EditText)findViewById(R.id.edit_content);		
		
		Button submit = (Button)findViewById(R.id.btn_commit);
		submit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// This is the same flag revokeVip clears, so after a successful switch this check
				// blocks the button.
				SharedPreferences myflag = getSharedPreferences("myflag", MODE_PRIVATE);
				boolean payapp = myflag.getBoolean("payapp", false);
				if(!payapp){
					showToast("当前手机不是VIP用户，没有操作权限！");
					return;
				}
				final String sn = snInput.getText().toString();
				showPayDialog(Page_SwitchVIP.this, findViewById(R.id.btn_commit), "您输入的新手机SN码为：<br><br><font color=#D40714>"+sn+"</font><br><br>请确认是否正确，注意大小写。<br><br>提示激活成功后本手机VIP权限将失效！");
			}
		});		
		
		ImageButton imgbtn = (ImageButton) findViewById(R.id.ImageButton_back);
		imgbtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
				finish();				
			}
		});
	}
	
	private void submitSn(){	
		progressDialog = new ProgressDialog(this);
		// Cancelling only hides the dialog. The worker keeps running and its message is still
		// handled.
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("正在向服务器提交请求...");
		progressDialog.show();
	
		final Thread t = new Thread(new Runnable() {
			public void run() {
				// The worker reads the input field again rather than using the value shown in the
				// confirmation.
				String oldSn = AppConfig.getDeviceId(Page_SwitchVIP.this);
				String newSn = snInput.getText().toString();
				HttpURLConnection conn = null;
	
					try {
						String nfile = AppConfig.baseUrl + "api/SwitchSNinAn";
						URL url = new URL(nfile);
						conn = (HttpURLConnection) url.openConnection();
						conn.setDoInput(true);   
						// A connect or read taking over 5 seconds throws and ends in the generic
						// network-error message.
						conn.setConnectTimeout(5000);  
						conn.setRequestMethod("GET");  						
						conn.setReadTimeout(5000);
						// Only the user name is URL-encoded as UTF-8. The SN values are sent as
						// typed.
						conn.setRequestProperty("username", URLEncoder.encode(AppConfig.userName,"utf-8"));
						conn.setRequestProperty("appid", "YOUR_APP_ID");
						conn.setRequestProperty("oldsn", oldSn);
						conn.setRequestProperty("phoneid", newSn);
						conn.connect();
						
						InputStream in = conn.getInputStream();
					    StringBuffer sb = new StringBuffer();
				 		BufferedReader bufr = new BufferedReader(new InputStreamReader(in));
				 		String str = null;
				 		// readLine drops line breaks, so the body is joined into one string before
				 		// JSON parsing.
				 		while ((str = bufr.readLine()) != null) {
				 		sb.append(str);
					}
					bufr.close();
					String strJson = sb.toString();
					if(strJson!=null) {
						JSONObject jsonobj = new JSONObject(strJson);
						String Result = jsonobj.getString("Result");
						// Missing Result or IsSuccess keys throw JSONException, which the empty
						// catch turns into the network-error message.
						boolean isReg = jsonobj.getBoolean("IsSuccess");
						if(isReg){
							resultHandler.sendMessage(resultHandler.obtainMessage(successWhat,Result));
						}else{
							resultHandler.sendMessage(resultHandler.obtainMessage(failWhat,Result));
						}
						// This return keeps the network-error message below from also being sent
						// after a server reply.
						return;
					}
				}catch (Exception e) {
				}finally {
					if (conn != null)
						conn.disconnect();
				}
				// Reached only when an exception prevented any reply message.
				resultHandler.sendMessage(resultHandler.obtainMessage(failWhat, "网络错误，请检查网络是否正常！"));
			}
		});
		t.start();		
	}
	
	void revokeVip(){
		final SharedPreferences settings = getSharedPreferences("myflag", MODE_PRIVATE);
		SharedPreferences.Editor localEditor = settings.edit();
		localEditor.putBoolean("payapp", false);
		// commit() writes synchronously, so the flag is cleared before the toast appears.
		localEditor.commit();	
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}	
	
    /**
     * Shows a full-screen, focusable confirmation popup. A touch that reaches its root view
     * dismisses it.
     */
    public void showPayDialog(Context context, View parent, String msg) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view  = layoutInflater.inflate(R.layout.popup_pay,null,false);
        final PopupWindow popup = new PopupWindow(view,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);		
        view.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popup.dismiss();
				return false;
			}  	
        });
       
        popup.setAnimationStyle(R.style.PopupAnimation_alpha);
        // A background drawable is set because PopupWindow needs one on older Android versions to
        // dismiss on back or on an outside touch.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(parent,Gravity.CENTER,0,0);
        
        Button btnOk = (Button) view.findViewById(R.id.btnOk);
        // The button ids swap roles: btnOk acts as cancel and btnBack as submit.
        btnOk.setText("取消");
        btnOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}	       	
        });
        Button btnSubmit = (Button) view.findViewById(R.id.btnBack);
        btnSubmit.setText("提交");
        btnSubmit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Starts the request before dismissing, so the progress dialog opens over this
				// screen.
				submitSn();
				popup.dismiss();
			}	       	
        });
        ImageView ivCancel = (ImageView) view.findViewById(R.id.ivCancel);        
        ivCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}	       	
        });  
        
        TextView content = (TextView) view.findViewById(R.id.content);
        // Parsed as HTML, so the caller's <br> and font tags take effect.
        content.setText(Html.fromHtml(msg));	
        content.setTextSize(16);
    }	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {	
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			return false;
	     }
	     return false; 
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    AnalyticsHelper.onPageEnd("Page_SwitchVIP");
	    AnalyticsHelper.onPause(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    AnalyticsHelper.onPageStart("Page_SwitchVIP");
	    AnalyticsHelper.onResume(this);
	}
}
