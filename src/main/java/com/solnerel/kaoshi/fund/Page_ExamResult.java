/*
 * Displays a finished exam's score, elapsed time and subject name, picks a background and message
 * by score band, and offers the way back to the answers. onCreate reads score and times from the
 * launching intent's extras, restores AppConfig values from the "myflag" preferences when needed,
 * and wires the back and answer buttons. The answer button and the exit popup's "查看结果" button both
 * run the same check of payMode and the "payapp" flag. When locked they open showPayPopup,
 * otherwise they finish this activity. A back key press opens showExitPopup instead of leaving.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.pay.PayActivityV2;
import com.solnerel.pay.PayConfig;

import java.text.DecimalFormat;

/**
 * Shows the exam score, time, subject name and a tiered message. Viewing the answers is gated on
 * payMode and the "payapp" preference.
 */
public class Page_ExamResult extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addActivity(this);
		setContentView(R.layout.page_examresult);
		//锁定竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Runs only while PayConfig.payPlans still equals the default. It then restores the
		// subject id and saved price info from "myflag", each falling back to the current value
		// when the key is absent, and records the screen metrics.
		if (PayConfig.payPlans.equals(PayConfig.defaultPayPlans)){
			SharedPreferences settings = getSharedPreferences("myflag", 0);
			//检查程序参数OursKemuID -----
			AppConfig.kemuId=settings.getInt("OursKemuID", AppConfig.kemuId);
			//读取本地保存的价格信息
			PayConfig.payPlans=settings.getString("priceinfo",PayConfig.payPlans);
			
			//获取屏幕分辨率
			DisplayMetrics display =new DisplayMetrics(); 
	        getWindowManager().getDefaultDisplay().getMetrics(display);
	        // Width takes the smaller and height the larger dimension, so the stored values
	        // describe a portrait layout whatever the current rotation: a 1920x1080 landscape
	        // reading stores width 1080 and height 1920.
	        AppConfig.screenWidth = Math.min(display.heightPixels, display.widthPixels);// 获取屏幕分辨率宽度
	        AppConfig.screenHeight= Math.max(display.heightPixels, display.widthPixels);
	        AppConfig.density=display.density;// 获取屏幕密度
		}
		//获取传递过来的考试结果
		Bundle bundle = this.getIntent().getExtras();
		// A missing "score" extra gives 1.0, which lands in the lowest band below; a missing
		// "times" extra gives null.
		float score =bundle.getFloat("score", 1.0f);
		@SuppressWarnings("unused")
		int level =bundle.getInt("mode", 0);
		String times =bundle.getString("times");
		TextView scoreview=(TextView)findViewById(R.id.score);
		TextView timesview=(TextView)findViewById(R.id.times);
		TextView wordsview=(TextView)findViewById(R.id.words);
		TextView classic=(TextView)findViewById(R.id.classic);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "light.otf");
		scoreview.setText(formatScore(score));
		timesview.setText(times);
		scoreview.setTypeface(font);
		timesview.setTypeface(font);
		wordsview.setTypeface(font);
		
		// Defaults to the first subject name when kemuId matches none of the first three subject
		// ids.
		String ourskemu=AppConfig.subjectNames[0];
		if(AppConfig.kemuId == AppConfig.subjectIds[0]){
			ourskemu=AppConfig.subjectNames[0];
		}else if(AppConfig.kemuId == AppConfig.subjectIds[1]){
			ourskemu=AppConfig.subjectNames[1];
		}else if(AppConfig.kemuId == AppConfig.subjectIds[2]){
			ourskemu=AppConfig.subjectNames[2];
		}
		classic.setText(ourskemu);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.exam_result_image);
		// Bands are below 60, from 60 up to but not including 90, and 90 or more: 59.9 gets the
		// first background, 89.5 the second and 90 the third.
		if(score <60){
			rl.setBackgroundResource(R.drawable.bg_cheshen1);
			wordsview.setText("不及格，继续努力！");
		}else if(score >=60 && score <90){
			rl.setBackgroundResource(R.drawable.bg_cheshen2);
			wordsview.setText("恭喜过关，继续努力吧！");
		}else{
			rl.setBackgroundResource(R.drawable.bg_cheshen3);
			wordsview.setText("太厉害了，我们看好你喔！");
		}
		Button daan = (Button) findViewById(R.id.Button_daan);
		ImageButton back = (ImageButton) findViewById(R.id.Button_back);
		//事件监听切换
		back.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Page_ExamResult.this);
				builder.setTitle("提示");
				builder.setMessage("是否退出？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					// Confirming finishes the activities registered with MainApplication and then
					// applies the slide transition; cancel only closes the dialog.
					public void onClick(DialogInterface dialog, int which) {
						MainApplication.getInstance().finishAll();
						overridePendingTransition(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);	
					}

				});
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		});
		daan.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View arg0) {
				SharedPreferences settings = getSharedPreferences("myflag", 0);
				boolean payapp=settings.getBoolean("payapp",false);
				// Answers are locked when the last decimal digit of payMode is nonzero and
				// "payapp" is not set. For example, 20 unlocks and 21 locks.
				if(AppConfig.payMode % 10 !=0 && !payapp){
					// The popup is centred over the contentall view, and its HTML message ends
					// with PayConfig.orderNo in red.
					showPayPopup(Page_ExamResult.this,findViewById(R.id.contentall), "需要开启VIP权限后才能查看模拟考试答案解析。<br>" + 
							"开启权限后将解除所有限制！<br><br>" + "<font color=#cb3725>"+PayConfig.orderNo+"</font>");
				}else{
					// Unlocked: the transition is set and this activity finishes, returning to the
					// activity below it in the back stack.
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);				
					finish();
				}

			}
		});
		
		

	}
	
	/**
	 * Drops the fractional part when it rounds to zero at two places, otherwise uses
	 * Float.toString: 85.0 formats as "85.00" and returns "85", while 85.5 formats as "85.50" and
	 * returns "85.5".
	 */
	public String formatScore(float score) {
		DecimalFormat df = new DecimalFormat("#0.00");  
		String finalScore=df.format(score)+"";
		// Splitting on either a dot or a comma handles locales whose DecimalFormat uses a comma as
		// the decimal separator. For finite scores the "#0.00" pattern yields one separator
		// followed by two digits, so strs[1] exists.
		String[] strs = finalScore.split("[.,]");
		if(strs[1].equals("00")){
			return strs[0];
		}else{
			// The unrounded float is printed here, so 85.456f shows as "85.456" rather than
			// "85.46".
			return score+"";
		}
	}
	


    public void showToast(String content) {
    	Toast.makeText(this, content, Toast.LENGTH_LONG).show();
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press without repeat opens the exit popup instead of leaving. Repeated events
		// from a held key are ignored, and super is never called, so neither case closes the
		// activity here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			// 显示对话框
			showExitPopup(Page_ExamResult.this,findViewById(R.id.SCROLL));
			return false;
		}
		return false;
	}
	/**
	 * Builds a full-screen, focusable pay prompt from popup_pay and fills its HTML message. One
	 * button re-reads "payapp" and the other opens PayActivityV2.
	 */
	public void showPayPopup(final Context context, View parent,String content) {
		final View popupView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popup_pay, null, false);
		final PopupWindow popup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);
		// A touch that reaches the popup's root view rather than one of its buttons dismisses it;
		// returning false leaves the event unconsumed.
		popupView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                popup.dismiss();
                return false;
            }
        });
		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		// An empty background drawable is set before showing, because PopupWindow needs a non-null
		// background for outside touches and back to dismiss it on older platform versions.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        Button btnOk = (Button) popupView.findViewById(R.id.btnOk);
        btnOk.setText("看答案");
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The flag is read again at click time, so a purchase finished in PayActivityV2
            	// while the popup stayed open unlocks the answers. Only the flag is checked
            	// because both callers open this popup only when payMode locks.
            	SharedPreferences settings = getSharedPreferences("myflag", 0);
    			boolean payapp=settings.getBoolean("payapp",false);
    			if(payapp){
    				overridePendingTransition(android.R.anim.slide_in_left,
    						android.R.anim.slide_out_right);				
    				finish();
    				popup.dismiss();
    			}else{
    				showToast("需要开启VIP权限后才能查看模拟考试答案解析！");
    			}
            }
        });
        Button btnBack = (Button) popupView.findViewById(R.id.btnBack);
        btnBack.setText("开启权限");
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Opens the pay screen and closes the popup; this result page stays beneath it in
            	// the back stack.
            	Intent intent = new Intent();
        		intent.setClass(Page_ExamResult.this, PayActivityV2.class);
				startActivity(intent);
            	popup.dismiss();

            }
        });
        //定义cancel图标
  	  ImageView ivCancel=(ImageView) popupView.findViewById(R.id.ivCancel);
  	  ivCancel.setOnClickListener(new OnClickListener() {
  		  	@Override
    		public void onClick(View v){
  		  		popup.dismiss();
    	    }
    	  });
        TextView contentinfo = (TextView) popupView.findViewById(R.id.content);
        // Html.fromHtml turns the <br> tags into line breaks and applies the font colour.
        contentinfo.setText(Html.fromHtml(content));

	}

	/**
	 * "退出" finishes every activity registered with MainApplication. "查看结果" applies the same gate as
	 * the answer button.
	 */
	public  void showExitPopup(final Context context, View parent){
    	final View popupView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popup_exit, null, false);
        final PopupWindow popup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);
        popupView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                popup.dismiss();
                return false;
            }
        });
        popup.setAnimationStyle(R.style.PopupAnimation_alpha);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        Button btnOk = (Button) popupView.findViewById(R.id.btnOk);
        btnOk.setText("退出");
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	MainApplication.getInstance().finishAll();
            	popup.dismiss();
            }
        });
        Button btnBack = (Button) popupView.findViewById(R.id.btnBack);
        btnBack.setText("查看结果");
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The exit popup is dismissed first so that the pay popup, if needed, is not
            	// stacked over it.
            	popup.dismiss();

            	SharedPreferences settings = getSharedPreferences("myflag", 0);
            	boolean payapp=settings.getBoolean("payapp",false);
    			// This check matches the answer button's, so a change to one must be made to the
    			// other or the two paths will disagree.
    			if(AppConfig.payMode % 10 !=0 && !payapp){
    				showPayPopup(Page_ExamResult.this,findViewById(R.id.contentall), "需要开启VIP权限后才能查看模拟考试答案解析。<br>" + 
        				"开启权限后将解除所有限制！<br><br>" + "<font color=#cb3725>"+PayConfig.orderNo+"</font>");
    			}else{
    				overridePendingTransition(android.R.anim.slide_in_left,
    						android.R.anim.slide_out_right);				
    				finish();
    			}
            }
        });
        TextView contentinfo = (TextView) popupView.findViewById(R.id.content);
        contentinfo.setText("您还需要看看考试结果吗？");

    }
	@Override
	public void onPause() {
	  // Page end and pause are reported here, and page start and resume in onResume, so each
	  // analytics page start is paired with an end under the same name.
	  super.onPause();
	  analytics.AnalyticsHelper.onPageEnd("Page_ExamResult");
	  analytics.AnalyticsHelper.onPause(this);
	}

	@Override
	public void onResume() {
	  super.onResume();
	  analytics.AnalyticsHelper.onPageStart("Page_ExamResult");
	  analytics.AnalyticsHelper.onResume(this);
	}

	
}
