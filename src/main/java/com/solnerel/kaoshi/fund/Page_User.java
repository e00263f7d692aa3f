/*
 * Shows the account screen: the user name from AppConfig and the phone-binding status. Tapping the
 * phone row opens Page_TruePhone while no phone is bound. Tapping the real-name row passes a URL
 * built from AppConfig.userId to TrueNameTask.execute.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnerel.bbs.Page_TruePhone;
import com.solnerel.bbs.TrueNameTask;

import analytics.AnalyticsHelper;

public class Page_User extends Activity {
	
	String extra = "";
	int status = 0;
	
	/**
	 * Kept as a field because onResume rewrites it.
	 */
	TextView phoneView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_user);	
		
		LinearLayout phone = (LinearLayout) findViewById(R.id.btn_phone);
		LinearLayout shiming = (LinearLayout) findViewById(R.id.btn_shiming);		

		TextView usernameView = (TextView) findViewById(R.id.uname);
		phoneView = (TextView) findViewById(R.id.phonenumber);
		
		usernameView.setText(AppConfig.userName);
		
		phone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Opens the binding screen only while phoneBound is 0.
				if(AppConfig.phoneBound == 0){
					Intent i = new Intent();

					i.setClass(Page_User.this, Page_TruePhone.class);
					startActivity(i);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		shiming.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// userId is appended as the userid query parameter.
				String url = AppConfig.baseUrl + "api/truename?userid=" + AppConfig.userId;
				TrueNameTask trueNameTask = new TrueNameTask(Page_User.this);
				trueNameTask.execute(url);
			}
		});
		
		ImageButton imgbtn = (ImageButton) findViewById(R.id.ImageButton_back);
		imgbtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			}
		});
	}

	@Override
	public void onPause() {
	    super.onPause();
	    AnalyticsHelper.onPageEnd("Page_User");
	    AnalyticsHelper.onPause(this);
	}	
	
	@Override
	protected void onResume() {
	    super.onResume();
	    AnalyticsHelper.onPageStart("Page_User");
	    AnalyticsHelper.onResume(this);
        // Runs on every resume, so the row is re-read whenever the screen returns, for example
        // after Page_TruePhone closes. A phoneBound other than 1, or a null phone, shows "未绑定".
        if(AppConfig.phoneBound == 1 && AppConfig.phone!=null){
    		phoneView.setText(AppConfig.phone);  
    	}else{
    		phoneView.setText("未绑定");
    	}
	}	

}
