/*
 * Activates paid access from a code the user types, by sending it with the device id to the server
 * and storing the returned end date. A click on the activation button starts an AsyncTask:
 * onPreExecute shows a spinner, doInBackground encrypts the request with Crypto and posts it as a
 * multipart form, and showResult parses the JSON reply on the UI thread. A successful reply goes
 * through saveActivationDate into the myflag preferences as the payapp flag and the qixiandate end
 * date, which other screens read as the paid state. The server's message is shown as a toast
 * whether or not activation succeeded.
 */
package com.solnerel.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solnerel.kaoshi.fund.AppConfig;
import com.solnerel.kaoshi.fund.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Page_FCode extends Activity {
	/**
	 * Bound in the click handler just before each activation task starts, and read by that task in
	 * doInBackground.
	 */
	EditText codeInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_fcode);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        Button activation=(Button)this.findViewById(R.id.fnactive);
        activation.setOnClickListener(new View.OnClickListener(){	
            public void onClick(View v) {
            	codeInput=(EditText)findViewById(R.id.fcode);
            	// A new task is created on each click, since an AsyncTask instance can be executed
            	// only once.
            	new AsyncTask<Void,Void,String>(){
        			String code;
        			private ProgressDialog progressDialog;
        	    	@Override
        	    	protected void onPreExecute() {
        	    		super.onPreExecute();
        	    		progressDialog = new ProgressDialog(Page_FCode.this); // 实例化
        	    		progressDialog.setCancelable(true); // 设置进度条是否可以按退回键取消
        	    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	    		progressDialog.setTitle("正再激活，请稍后...");
        	    		progressDialog.show();
        	    	}    	    	        	
        			@Override
        			protected String doInBackground(Void... params) {
        				// The plain text is five fields joined by '|': the typed code, the device
        				// id, 45, 365 and the device id again. For code ABC on device D1 it is
        				// ABC|D1|45|365|D1. The whole string is then encrypted before it is sent.
        				code=codeInput.getText().toString();
        				String appCode=AppConfig.getDeviceId(Page_FCode.this);
        				String pwd=code+"|"+appCode+"|45|365|"+AppConfig.getDeviceId(Page_FCode.this);
        				Crypto des=new Crypto();
        				String request=des.encrypt(pwd);

        				//开始向上云端服务器，发送客户端请求，并取得返回        	      
        				try{
		                     // The first attempt goes to AppConfig.baseUrl. Any exception in this
		                     // block, whether on connect, write or read, falls through to the
		                     // second host below.
		                     URL url = new URL(AppConfig.baseUrl+"api/FCodeActive");
		                     HttpURLConnection con = (HttpURLConnection) url.openConnection();   
		                     con.setDoInput(true);  
		                     con.setDoOutput(true);  
		                     con.setUseCaches(false);  
		      
		                     con.setRequestMethod("POST");  
		      
		                     con.setRequestProperty("Connection", "Keep-Alive");  
		                     con.setRequestProperty("Charset", "UTF-8");  
		                     // The boundary is the literal *****; the opening and closing
		                     // delimiter lines below must use exactly this string for the body to
		                     // be split into parts.
		                     con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");  
		            
		                   	 String key="content";
		      
		                     StringBuilder sb1 = new StringBuilder();  
		                     sb1.append("--");  
		                     sb1.append("*****");  
		                     sb1.append("\r\n");  
		                     // The only form field is named content. Its header line is followed
		                     // by a blank line and then the URL-encoded ciphertext, so any
		                     // character in the encrypted text that is not URL-safe is sent
		                     // percent-escaped.
		                     sb1.append("Content-Disposition: form-data; name=\"" + key
		                            + "\";Content-Type:application/octet-stream" + "\r\n" + "\r\n"); 
	
		                     sb1.append(URLEncoder.encode(request,"utf-8") + "\r\n");		   	              
		      
		                     DataOutputStream outStream = new DataOutputStream(con.getOutputStream());  
		                     outStream.writeBytes(sb1.toString());  
		                     outStream.flush();  
		      
		                     // The closing delimiter --*****-- marks the end of the multipart body
		                     // after the single field.
		                     sb1 = new StringBuilder();  
		                     sb1.append("--");  
		                     sb1.append("*****");  
		                     sb1.append("--");  
		                     sb1.append("\r\n");  
		      
		                     outStream.writeBytes(sb1.toString());  
		                     outStream.flush();  
		      
		                     // Reading the input stream completes the exchange. Lines are joined
		                     // with no separator, so a reply spread over several lines is rejoined
		                     // into one string before JSON parsing.
		                     InputStream in = con.getInputStream();  
		      
		                     StringBuffer buffer = new StringBuffer();  
		                     BufferedReader br = new BufferedReader(new InputStreamReader(in));  
		                     for (String line = br.readLine(); line != null; line = br.readLine()) { 
		                    	 buffer.append(line);
		                     }
		                     outStream.close();
		                     return buffer.toString();
		                   }catch (Exception e){
		                       // Fallback: the identical request is sent to a second fixed host.
		                       // If that also throws, null is returned and showResult reports a
		                       // network error.
		                       String domainName="http://pay.example/";
		                       try {
		                             URL url = new URL(domainName+"api/FCodeActive");
		                             HttpURLConnection con = (HttpURLConnection) url.openConnection();   
		                             con.setDoInput(true);  
		                             con.setDoOutput(true);  
		                             con.setUseCaches(false);  
		              
		                             con.setRequestMethod("POST");  
		              
		                             con.setRequestProperty("Connection", "Keep-Alive");  
		                             con.setRequestProperty("Charset", "UTF-8");  
		                             con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");  
		                    
		                           String key="content";
    
		                             StringBuilder sb1 = new StringBuilder();  
		                             sb1.append("--");  
		                             sb1.append("*****");  
		                             sb1.append("\r\n");  
		                             sb1.append("Content-Disposition: form-data; name=\"" + key
		                                    + "\";Content-Type:application/octet-stream" + "\r\n" + "\r\n"); 
			
		                             sb1.append(URLEncoder.encode(request,"utf-8") + "\r\n");		   	              
		              
		                             DataOutputStream outStream = new DataOutputStream(con.getOutputStream());  
		                             outStream.writeBytes(sb1.toString());  
		                             outStream.flush();  
		              
		                             sb1 = new StringBuilder();  
		                             sb1.append("--");  
		                             sb1.append("*****");  
		                             sb1.append("--");  
		                             sb1.append("\r\n");  
		              
		                             outStream.writeBytes(sb1.toString());  
		                             outStream.flush();  
		              
		                             InputStream in = con.getInputStream();  
		              
		                             StringBuffer buffer = new StringBuffer();  
		                             BufferedReader br = new BufferedReader(new InputStreamReader(in));  
		                             for (String line = br.readLine(); line != null; line = br.readLine()) { 
		                            	 buffer.append(line);
		                             }
		                             outStream.close();
		                             return buffer.toString();
		                           }catch (Exception er){
		                               return null;
		                           }              		                     
		                   }              
        			}    	    	        	
        			@Override
        			protected void onPostExecute(String result) {
        				showResult(result);
        			}
        			protected void showResult(String result){
        				// The spinner is dismissed first, for every result including null.
        				progressDialog.cancel();
        				if(result==null){
        					Toast.makeText(Page_FCode.this, "未连接上云端服务器！请检查您的手机网络！", Toast.LENGTH_SHORT).show();
        					return;
        				}
        				
    					SharedPreferences.Editor editor = Page_FCode.this.getSharedPreferences("mylogin", 0).edit();                
    					
    					if(result!=null){
    						try {
    							// The reply must be JSON with a Result message and an IsSuccess
    							// flag. A missing key or invalid JSON throws JSONException, which
    							// is swallowed, so no toast is shown in that case.
    							JSONObject obj = new JSONObject(result);
	    					    String message=obj.getString("Result");
	    					    
	    						if(obj.getBoolean("IsSuccess")==true){    						        		   
		    					    // EndTime is expected as yyyy-MM-dd. A parse failure only
		    					    // prints its message; the string is still saved as the end
		    					    // date below.
		    					    String endTimeStr=obj.getString("EndTime");
		    					   
						    		try {
						    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
						    			Date   eTime  = sdf.parse(endTimeStr);
						    			Date   sTime  = new Date();
						    			int days=daysBetween(sTime,eTime);
						    		} catch (ParseException e) {
						    			System.out.println(e.getMessage());
						    		}   
						    		
						    		// Runs only on success. The raw server string is stored, not
						    		// the parsed Date.
						    		saveActivationDate(endTimeStr);
	    						}

	    						// Shown for both success and failure replies, since the text comes
	    						// from the server.
	    						Toast.makeText(Page_FCode.this,message,Toast.LENGTH_SHORT).show();
    							
	    					} catch (JSONException e2) {
	    					}
    						
    					}
    				
        				editor.commit(); 
        				        				
        			}
        		}.execute();
            	
            }
        });
        
		ImageButton btnBack = (ImageButton) findViewById(R.id.ImageButton_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sets the slide-out transition for the finish that follows.
				Page_FCode.this.overridePendingTransition(R.anim.popup_enter_left, R.anim.popup_exit_right);
			    Page_FCode.this.finish();
			}
		});		
		
	}
	
	/**
	 * Acts only on the first back event (repeat count 0), finishing with the same slide animation
	 * as the back button. It returns false for every key, so no key is reported as consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& msg.getRepeatCount() == 0) {
			finish();
			this.overridePendingTransition(R.anim.popup_enter_left, R.anim.popup_exit_right);
		}
		return false;
	}
	
	/**
	 *  计算两个日期之间相差的天数
	 * @param sDate
	 * @param eDate
	 * @return
	 */
	int daysBetween(Date sDate,Date eDate){

	    // Both dates are moved to local midnight first, so only calendar days count: 23:00 today
	    // to 01:00 tomorrow gives 1, although only two hours apart.
	    Calendar cStart = Calendar.getInstance();  
	    cStart.setTime(sDate);
	    
	    cStart.set(Calendar.HOUR_OF_DAY, 0);
	    cStart.set(Calendar.MINUTE, 0);
	    cStart.set(Calendar.SECOND, 0);
	    cStart.set(Calendar.MILLISECOND, 0);

	    Calendar cEnd = Calendar.getInstance();  
	    cEnd.setTime(eDate);  
	    
	    cEnd.set(Calendar.HOUR_OF_DAY, 0);
	    cEnd.set(Calendar.MINUTE, 0);
	    cEnd.set(Calendar.SECOND, 0);
	    cEnd.set(Calendar.MILLISECOND, 0);
	    
	    // The millisecond difference is divided by 86,400,000 and cast to int, which truncates
	    // toward zero. An end date before the start gives a negative count.
	    long cStartTime = cStart.getTime().getTime();
	    long cEndTime = cEnd.getTime().getTime();
	    // 这一句是为了得到两个日期间隔多少天  
	    int days = (int) ((cEndTime - cStartTime) / (1000 * 60 * 60 *24));  
	    return days;
	}
	
	/**
	 * Writes the paid flag and end date only while payapp is still false; once it is true, later
	 * calls change nothing, not even qixiandate. A null end date sets the flag without storing a
	 * date.
	 */
	public void saveActivationDate(String qixian) {
		SharedPreferences mysharedpreferences= this.getSharedPreferences("myflag", 0);
		SharedPreferences.Editor editor = mysharedpreferences.edit();
		boolean ispayvip = mysharedpreferences.getBoolean("payapp", false);
		if(ispayvip==false){
			editor.putBoolean("payapp", true);
			if(qixian!=null)
				editor.putString("qixiandate", qixian); 
			editor.commit();
		}
		
	}
	
    @Override
    public void onPause() {
        super.onPause();
        // Same analytics pairing as onResume below, so time on this screen is tracked.
        analytics.AnalyticsHelper.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.AnalyticsHelper.onResume(this);
    }
}
