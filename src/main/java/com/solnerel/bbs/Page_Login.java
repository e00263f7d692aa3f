/*
 * Signs a user in to the forum. The login button starts a background request with the account, the
 * encrypted password, the device id and the app id. The JSON reply then fills the shared AppConfig
 * fields and the "mylogin" preferences before the page closes. Other buttons either go to
 * registration, which replaces this page, or open a password-reset web page, and analytics page
 * tracking is paired across onResume and onPause.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.text.TextUtils;

import com.solnerel.kaoshi.fund.AppConfig;
import com.solnerel.kaoshi.fund.Page_WebDis;
import com.solnerel.kaoshi.fund.R;

import analytics.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Page_Login extends Activity {
	private EditText usernameEdit,passwordEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_bbslogin); 
		
    	 Button buttonLogin = (Button) findViewById(R.id.login);
    	 buttonLogin.setOnClickListener(new View.OnClickListener() {
    	 @Override
    	 public void onClick(View arg0) {
     			usernameEdit = (EditText) findViewById(R.id.username); 
    			passwordEdit = (EditText) findViewById(R.id.password); 
    			// The task runs in three steps: a spinner on the UI thread, the request in the
    			// background, then JSON handling back on the UI thread.
    			new AsyncTask<Void, Integer, String>(){
    	    		String username,password;
    				private ProgressDialog progressDialog;
    				@Override
    				protected void onPreExecute() { 
    					super.onPreExecute();
    					progressDialog = new ProgressDialog(Page_Login.this);
    					// Cancelable, so the user can dismiss the spinner, but the request still
    					// completes and onPostExecute still runs.
    					progressDialog.setCancelable(true);
    					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    					progressDialog.setTitle("登录中，请稍后...");
    					progressDialog.show();
    				}
    				@Override
    				protected String doInBackground(Void... callParams) {
    	    			username= usernameEdit.getText().toString();
        	    		password=passwordEdit.getText().toString();
        	    		CryptoHelper crypto=new CryptoHelper();
        	    		String imei=AppConfig.getDeviceId(Page_Login.this);
        	    		List<NameValuePair> postList = new ArrayList<NameValuePair>();
        	    		postList.add(new BasicNameValuePair("account",username));   		
        	    		// Only the encrypted form goes over the wire; the plain text stays in the
        	    		// task field and is kept in AppConfig.password after success.
        	    		postList.add(new BasicNameValuePair("password", crypto.encrypt(password)));
        	    		postList.add(new BasicNameValuePair("imei", imei));
        	    		postList.add(new BasicNameValuePair("appid", "45"));
    					try {
    						// Any exception from the request becomes null, which onPostExecute
    						// reports as a missing network connection.
    						return HttpHelper.postLogin("Register",postList,Page_Login.this);
    					} catch (Exception ex) {
        					return null;
    					}
    				}
    				@Override
    				protected void onPostExecute(String json) {
    					progressDialog.cancel();
    					if (json==null){
        					Toast.makeText(Page_Login.this, "登陆失败！未找到网络链接",Toast.LENGTH_SHORT).show();
    	    				return ;
    					}
    					SharedPreferences mysharedpreferences=getSharedPreferences("mylogin",
    							Activity.MODE_PRIVATE); 
    					 SharedPreferences.Editor editor = mysharedpreferences.edit(); 
    					try {
    						JSONObject jsonObject = new JSONObject(json);
    						// Result is read before IsSuccess and shown as the toast in both
    						// branches, so a reply without it fails as a JSONException even when
    						// the login succeeded.
    						String result=jsonObject.getString("Result");
    						// AppConfig fields are set one by one; if a later key such as UserId
    						// is missing, the catch below resets isLogin but the fields set
    						// earlier keep their new values.
    						if (jsonObject.getBoolean("IsSuccess")){
    	    					Toast.makeText(Page_Login.this,result, Toast.LENGTH_SHORT).show();
    	    					AppConfig.isLogin=true;
    	    					AppConfig.grade=jsonObject.getInt("Ugrade");
    	    					AppConfig.phone=jsonObject.getString("phone");
    	    					// 0 when the returned phone text is empty, 1 otherwise.
    	    					AppConfig.phoneBound=TextUtils.isEmpty(AppConfig.phone) ? 0 : 1;
    	    					AppConfig.password=password;
    	    					AppConfig.userId=jsonObject.getInt("UserId");
    	    					AppConfig.sex=jsonObject.getInt("Sex");
    	    					AppConfig.shiming=jsonObject.getInt("shiming");
    	    					editor.putBoolean("login", AppConfig.isLogin); 						
    	    					editor.putInt("grade", AppConfig.grade); 	
    	    					editor.putString("phone", AppConfig.phone); 	
    	    					// Stores whatever AppConfig.cookie holds when the response is
    	    					// handled; this class never assigns it.
    	    					editor.putString("cookie", AppConfig.cookie); 	
    	    					editor.remove("password"); // no password on the device: the cookie keeps the session
    	    					editor.putInt("userid", AppConfig.userId); 	
    	    					editor.putInt("sex", AppConfig.sex);
    	    					editor.putInt("shiming",AppConfig.shiming); 
    	    					AppConfig.userName=jsonObject.getString("username");
    	    					editor.putString("username", AppConfig.userName); 							
    	    					// finish only schedules closing, so the editor commit below still
    	    					// runs after it.
    	    					finish();
    						}else{
        					Toast.makeText(Page_Login.this, result,Toast.LENGTH_SHORT).show();
    	    				}
						} catch (JSONException e) {
							// Values put before the exception stay in the editor and are committed
							// together with login false.
							AppConfig.isLogin=false;
							editor.putBoolean("login", false);
        					Toast.makeText(Page_Login.this, "登陆失败！服务器返回异常",Toast.LENGTH_SHORT).show();
						}
    					// Runs after success, server refusal and parse error alike; after a
    					// refusal the editor holds no changes.
    					editor.commit(); 
    				}
    	    	}.execute();						
    		}
    	});
    	 
       ImageButton btnExit=(ImageButton)findViewById(R.id.ImageButton_back);
		btnExit.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
    		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);	
		       finish(); 
 	  }});	
    	 Button buttonReg = (Button) findViewById(R.id.register);
    	 buttonReg.setOnClickListener(new View.OnClickListener() {
    	 @Override
    	 public void onClick(View arg0) {
    		 	Intent intent = new Intent();
    		 	intent.setClass(Page_Login.this, Page_Register.class);
    		 	startActivity(intent);
    	 		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    	 		// Closing login here means going back from registration skips this page.
    	 		finish();         
 		}
 	});
    	 
    	 Button buttonFind = (Button) findViewById(R.id.findpassword);
    	 buttonFind.setOnClickListener(new View.OnClickListener() {
    	 @Override
    	 public void onClick(View arg0) {
 		 	Intent intent = new Intent();		 	
 		 	Bundle bundle =new Bundle();
			intent.setClass(Page_Login.this, Page_WebDis.class);
			// The reset page's address and title travel as the "url" and "name" extras, and the
			// login page stays open underneath, unlike with the register button.
			bundle.putString("url", AppConfig.baseUrl+"BBSManage/initpassword");
			bundle.putString("name", "修改密码");
			intent.putExtras(bundle);
			startActivity(intent);
 	}});
    	
	} 
  
    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.onPageEnd("Page_Login");
        AnalyticsHelper.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.onPageStart("Page_Login");
        AnalyticsHelper.onResume(this);
    }
}
