/*
 * Shows the outcome of a WeChat or Alipay payment, and reports success only after the server
 * confirms it. For WeChat, the SDK delivers the result through handleIntent to onResp. For Alipay
 * (plan mode 1), the caller passes the trade number as the trade_no extra. Both paths end in
 * queryPayResult, which waits two seconds, runs VerifyOrderTask and updates the image and text
 * from its result. Pending trade numbers live under WXOutTradNo and ZFBOutTradNo in the myflag
 * preferences, and a failure clears the matching key so it is not queried again later.
 */
package com.solnerel.kaoshi.fund.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerel.data.LoadingDialog;
import com.solnerel.kaoshi.fund.R;
import com.solnerel.pay.PayConfig;
import com.solnerel.pay.VerifyOrderTask;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String logTag = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI wxApi;
    private LoadingDialog loadingDialog; 
	ImageView resultImage;
	TextView hintText;
	TextView resultText;
	TextView priceText;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		
		resultImage=(ImageView)findViewById(R.id.result_img);
		resultText=(TextView)findViewById(R.id.result_txt);
		priceText=(TextView)findViewById(R.id.price);
		hintText=(TextView)findViewById(R.id.result);
		
		TextView timeText=(TextView)findViewById(R.id.buydays);
		timeText.setText(PayConfig.halfYearDays+"天");
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // Runs after the views are bound, because handleIntent can call onResp straight away, and
        // onResp writes to resultImage and resultText.
        wxApi.handleIntent(getIntent(), this);   
        
        if(PayConfig.planMode==1){
        	Bundle bundle=getIntent().getExtras();
            String trade_no=bundle.getString("trade_no");
            
            // A trade number shorter than 10 characters, such as an empty string, counts as a
            // failed Alipay payment: the failure is shown and the stored ZFBOutTradNo is cleared.
            if(trade_no!=null && trade_no.length()>=10){
        		queryPayResult(trade_no);	
            }else{
            	resultImage.setImageResource(R.drawable.ic_payresult_fail);
        		resultText.setText("支付宝支付失败！");
        		SharedPreferences.Editor editor =this.getSharedPreferences("myflag", 0).edit();
    			editor.putString("ZFBOutTradNo", null);
    			editor.commit();
            }
        
        	// The price is set on both branches, so it shows whatever the payment outcome.
        	priceText.setText("￥"+PayConfig.price);
	    }
        else
        	priceText.setText("￥"+PayConfig.price);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.ImageButton_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WXPayEntryActivity.this.finish();
			}
		});
		
        Button btnBack2 = (Button) findViewById(R.id.btnBack2);
        btnBack2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	WXPayEntryActivity.this.finish();
            }
        });   
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	setIntent(intent);
        wxApi.handleIntent(intent, this); 
    }


	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only payment responses are handled; other types are ignored. errCode 0 is the SDK's
		// success code, but success is still confirmed by the server using the trade number saved
		// under WXOutTradNo.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if(resp.errCode == 0) {
				SharedPreferences mysharedpreferences= getSharedPreferences("myflag", 0);
				String tradeno = mysharedpreferences.getString("WXOutTradNo", null);
				queryPayResult(tradeno);
			} else {
				resultImage.setImageResource(R.drawable.ic_payresult_fail);
				resultText.setText("微信支付失败！");	
				SharedPreferences.Editor editor =this.getSharedPreferences("myflag", 0).edit();
    			editor.putString("WXOutTradNo", null);
    			editor.commit();
			}
		}
	}	
	
	private void showLoading() {
    	// Creates the dialog only when none exists. hideLoading nulls the field, so each show
    	// after a hide builds a fresh dialog with the message set.
    	if(loadingDialog == null) {
    		loadingDialog = LoadingDialog.show(this);
    		loadingDialog.setMessage("正在完成支付...");
    	}
    	loadingDialog.show();
    }
	
    private void hideLoading() {
    	if(loadingDialog != null) {
    		loadingDialog.dismiss();
    		loadingDialog = null;
    	}
	}	
	
	/**
	 * Waits 2000 ms on a Handler bound to the calling thread, then passes the trade number to
	 * VerifyOrderTask. Its callback hides the loading dialog and names the payment by
	 * PayConfig.planMode (1 gives Alipay, anything else WeChat). Only nResult 1 counts as success,
	 * and the hint text is made visible either way.
	 */
	@SuppressLint("SimpleDateFormat") void queryPayResult(final String tradeno){
		showLoading();
		
		// 延时后向服务器查询订单结果
		Handler mhandler = new Handler();	
		mhandler.postDelayed(new Runnable() {
  	       public void run() {
     			new VerifyOrderTask(WXPayEntryActivity.this,new VerifyOrderTask.VerifyCallback(){
   				@Override
   				public void onResult(int nResult) {	
   					hideLoading();
   					String PayName=" ";
   					if(PayConfig.planMode==1){PayName="支付宝";}else{PayName="微信";}
   					if(nResult==1){
						resultImage.setImageResource(R.drawable.ic_payresult_succeed);
						resultText.setText(PayName+"支付成功！");
						hintText.setVisibility(View.VISIBLE);
   					}else{
   						resultImage.setImageResource(R.drawable.ic_payresult_fail);
   						resultText.setText(PayName+"支付失败！");
   						hintText.setVisibility(View.VISIBLE);
   					}
   				}
   			}).execute(new String[]{tradeno});
        }
    }, 2000L);
	}
	
    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so the analytics helper sees each visible session of this screen.
        analytics.AnalyticsHelper.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.AnalyticsHelper.onResume(this);
    }
  
}
