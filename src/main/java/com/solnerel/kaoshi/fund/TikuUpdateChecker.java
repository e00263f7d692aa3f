/*
 * Checks for question-bank updates. The background step downloads a fixed JSON document from
 * AppConfig.baseUrl. checkVersion then runs on the UI thread and compares the document's "version"
 * with the stored "tikuversion", falling back to the app versionCode. Only a strictly newer,
 * nonzero version opens a full-screen popup over anchorView. Choosing to update passes the same
 * JSON text to TikuDeleteTask, and network or parse failures end silently with no popup.
 */
package com.solnerel.kaoshi.fund;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class TikuUpdateChecker extends AsyncTask<Void, Void, String> {
	private ProgressDialog progressDialog;
	private int localVersion = 1;
	private Activity activity;
	/**
	 * Used as the showAtLocation parent, so it must still be attached to a window when the result
	 * arrives.
	 */
	private View anchorView;

	public TikuUpdateChecker(Activity activity, View v) {
		this.activity = activity;
		anchorView = v;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... arg0) {
		HttpURLConnection conn = null;
		try {
			String urlstr = AppConfig.baseUrl + "zydata/tikudel/tiku45.htm";

			URL url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			InputStream is = conn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
			in.close();

			return buffer.toString();
		} catch (Exception e) {

		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// A null result makes the JSON parse in checkVersion throw; its catch absorbs that, so the
		// user sees nothing.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		checkVersion(result);
	}

	protected void checkVersion(String result) {
		try {
			SharedPreferences settings1 = activity.getSharedPreferences(
					"myflag", 0);
			PackageManager manager = activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(),
					0);
			localVersion = info.versionCode;
			// 读取本地题库版本号
			localVersion = settings1.getInt("tikuversion", localVersion);

			JSONObject value = new JSONObject(result);
			int version = value.getInt("version");
			// A version of 0 never opens the popup, even when the local version is lower.
			if (version != 0) {
				if (version > localVersion) {
					showUpdatePopup(activity, anchorView, "发现题库有题目更新，是否马上更新？",result);
				}
			}
		} catch (Exception e) {

		}
	}
	public void showUpdatePopup(Context context,View v,String msg,final String result) {
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View popView = inflater.inflate(R.layout.popup_pay, null, false);
		
	    // Full-screen and focusable, so it takes all input until it is dismissed.
	    final PopupWindow popupWnd = new PopupWindow(popView, ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT, true);		                
		// Any touch reaching the root view dismisses the popup; returning false leaves the event
		// unconsumed.
		popView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				popupWnd.dismiss();
				return false;
			}
		});
		
		//设置弹出窗体动画效果
		popupWnd.setAnimationStyle(R.style.PopupAnimation_alpha);	
		//设置弹出窗体的背景
		popupWnd.setBackgroundDrawable(new BitmapDrawable());
		//居中显示弹出窗体
		popupWnd.showAtLocation(v, Gravity.CENTER, 0, 0);
		
	   
	    // The button with id btnOk is relabelled as the cancel action and only dismisses.
	    Button btnOk = (Button) popView.findViewById(R.id.btnOk);
	    btnOk.setText("取消");
	    btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWnd.dismiss();
			}	    	
	    });

	    Button btnBack = (Button) popView.findViewById(R.id.btnBack);
	    btnBack.setText("更新题库");
	    btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWnd.dismiss();
				// result still holds the downloaded JSON, and TikuDeleteTask reads its "dellist"
				// from it.
				new TikuDeleteTask(activity).execute(result);
			}	    	
	    });
		
	    ImageView ivCancel = (ImageView) popView.findViewById(R.id.ivCancel);
	    ivCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupWnd.dismiss();
			}	    	
	    });
	    
	    TextView contentText = (TextView) popView.findViewById(R.id.content);
	    // msg is rendered as HTML, so markup in it is interpreted rather than shown literally.
	    contentText.setText( Html.fromHtml(msg) );
	    
	}

}
