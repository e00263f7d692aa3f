/*
 * Builds the right-hand menu, whose rows open the exam record, favourites, chart and notes pages.
 * The notes row requires a logged-in, named user, then either a pay mode ending in zero or the
 * stored payapp flag, and shows the pay popup otherwise. On the first tap for each app version it
 * downloads a JSON array of question ids through CloudNoteSyncTask. It marks those questions with
 * exe=99 in three local tables, stores a per-version flag and opens the notes page; later taps
 * open the page directly. versionCode and cloudNotes are shared between onCreateView and the task.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.bbs.Page_Login;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.pay.PayConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RightMenuFragment extends Fragment{

	View rootView;
	private int versionCode;
	private List<String> cloudNotes = new ArrayList<String>();
	
	@Override
	public View onCreateView(
	      LayoutInflater inflater, 
	      ViewGroup container,
	      Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.page_rightmenu, null);
		
		LinearLayout recordRow=(LinearLayout)rootView.findViewById(R.id.record);
		LinearLayout favRow=(LinearLayout)rootView.findViewById(R.id.Button_fav);
		LinearLayout notesRow=(LinearLayout)rootView.findViewById(R.id.Button_biji);
		LinearLayout chartRow=(LinearLayout)rootView.findViewById(R.id.tongji);
		
		recordRow.setClickable(true);
		favRow.setClickable(true);
		chartRow.setClickable(true);
		
		try {
			// If the package lookup fails, versionCode stays 0, so the sync flag is read and
			// written under the key biji0.
			versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		
		recordRow.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent it=new Intent();
				it.setClass(getActivity(), Page_ExamRecord3.class);	
				startActivity(it);
				getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);	
			}
		});
		
		notesRow.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// All four conditions must hold; otherwise the login page opens instead.
				if(AppConfig.cookie != null && AppConfig.isLogin && !AppConfig.userName.equals("匿名用户") && AppConfig.userId != 0){
					
					final SharedPreferences uinfo=getActivity().getSharedPreferences("myflag",0);
					final boolean payapp=uinfo.getBoolean("payapp", false);
					
					// Only the last decimal digit of payMode matters here: 20 passes, while 21
					// needs the payapp flag.
					if(AppConfig.payMode%10 == 0 || payapp){
						// cloud notes are synced only once per app version
						if(uinfo.getBoolean("biji"+versionCode, false)){
							openNotesPage();
						}else{
							// The URL carries the current user's id; handleNotesResult parses the
							// response as a JSON array of question ids.
							String urlstr=AppConfig.baseUrl+"api/GetBijiData?appid=45&userid="+AppConfig.userId;
				        	new CloudNoteSyncTask(getActivity()).execute(new String[]{urlstr});
						}
					}else{
						showPayPopup(getActivity(), rootView.findViewById(R.id.Button_biji), "需要开启VIP权限后才能查看所有笔记题目！" +
						"<br><br>" + "<font color=#cb3725>"+PayConfig.orderNo+"</font>");
					}
					
				}else{
					Intent it=new Intent();
					it.setClass(getActivity(), Page_Login.class);	
					startActivity(it);
				}
			}
		});
		
		favRow.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent it=new Intent();
				it.setClass(getActivity(), Page_Fav3.class);	
				Bundle b=new Bundle();
				b.putInt("mode",5);
		        b.putInt("fatherclass",1);
				b.putString("name", "难点考题收藏");
				it.putExtras(b);
				startActivity(it);
				getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);
			}
		});
		
		chartRow.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent it=new Intent();
				it.setClass(getActivity(), Page_Chart3.class);	
				startActivity(it);
				getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);				
			}
		});
	
		return rootView;
	}
	
	
	public void showPayPopup(Context context, View parent, String content){		
		final View popupView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_pay, null, false);
		// Full-screen and focusable, so the popup covers the screen and receives key events such
		// as back while shown.
		final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		
		popupView.setOnTouchListener(new View.OnTouchListener(){
			// A touch anywhere on the popup's root view dismisses it; returning false lets the
			// view go on handling the touch.
			@Override public boolean onTouch(View v, MotionEvent event) { popup.dismiss(); return false; }
			});
		
		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
        // A background drawable is set because older platform versions let a PopupWindow react to
        // outside touches and back presses only when one is present.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		
		// btnOk only dismisses, while btnBack opens PayActivityV2 and then dismisses.
		Button button = (Button)popupView.findViewById(R.id.btnOk);
		button.setText("取消");
		button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {  popup.dismiss(); }
		});
		button = (Button)popupView.findViewById(R.id.btnBack);
		button.setText("开启权限");
		button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(getActivity(), PayActivityV2.class);
				startActivity(it);
				popup.dismiss();
		     }
		});

		ImageView imageView = (ImageView)popupView.findViewById(R.id.ivCancel);
		imageView.setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		              popup.dismiss();
		         }
		});
		
		TextView tv = (TextView)popupView.findViewById(R.id.content);
		// content is parsed as HTML, so the order number shows in the colour set by the font tag
		// the caller builds.
		tv.setText(Html.fromHtml(content));
	}
	
	public void markQuestionsDone(List<String> ids){

    	SQLiteDatabase db = AppConfig.openDatabase(getActivity());
    	
    	// With no database nothing is marked, and handleNotesResult still stores the sync flag
    	// afterwards.
    	if(db == null)
    		return;
    	
    	String[] tableNames={"exam","zhenti","zhentimoni"};
    	int size=ids.size();
    	for(int i=0; i<tableNames.length; i++){
    		
    		// Starting the list with -1 keeps the IN clause valid even when no id parses. Each id
    		// is trimmed and any that is not a long is dropped, so ["12"," 7 ","x"] gives
    		// "-1,12,7" and only numbers reach the SQL text.
    		String qids="-1";
			for(int j=0;j<size;j++){
				try{
					qids+=","+Long.parseLong(ids.get(j).trim());
				}catch(NumberFormatException e){}
			}
			
			ContentValues values = new ContentValues();
			values.put("exe",99);
			
			// The same id list is applied to each of the three tables; rows whose quesid is absent
			// are left unchanged.
			db.update(tableNames[i], values, "quesid in("+qids+")", null);
    	}
    }
	
	public void openNotesPage(){
		Intent it=new Intent();
		it.setClass(getActivity(), Page_Topic.class);	
	    Bundle b=new Bundle();
		b.putInt("mode",30);
        b.putInt("fatherclass",1);
		b.putString("name", "笔记题目");
		it.putExtras(b);
		startActivity(it);
		getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);	
	}
	
	class CloudNoteSyncTask extends AsyncTask<Object, Object, Object> {
		
		private Activity activity;
		ProgressDialog progressDialog = null;
		
		public CloudNoteSyncTask(Activity activity) {
			this.activity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			// Cancelling only dismisses the dialog; the download keeps running, and
			// handleNotesResult still runs when it ends.
			progressDialog.setCancelable(true);
			progressDialog.setTitle("正在同步云端记录...");
			progressDialog.show();
		}
		
		@Override
		protected Object doInBackground(final Object... params) {
	        return downloadNotes((String[])params);
	    }
		
		@Override
	    protected void onPostExecute(Object result) { handleNotesResult((String)result); }
		
	    /**
	     * Reads the whole body into one string with line breaks removed. Any failure returns null,
	     * including an error status that makes getInputStream throw. The connection is
	     * disconnected in every case.
	     */
	    protected String downloadNotes(String... strings) {
	        HttpURLConnection connection = null;
	        try {
	            StringBuffer sb = new StringBuffer();
	            URL url = new URL(strings[0]);
	            
	            connection = (HttpURLConnection) url.openConnection();
	            InputStream in = connection.getInputStream();
	            InputStreamReader inReader = new InputStreamReader(in);
	            BufferedReader bufReader = new BufferedReader(inReader);
	            String line = null;
	            while((line = bufReader.readLine()) != null){
	                sb.append(line);
	            }
	            bufReader.close();
	            
	            return sb.toString();
	        } catch(Exception ex){
	            return null;
	        } finally {
	            if (connection != null)
	                connection.disconnect();
	        }
	    }
	    
	    protected void handleNotesResult(String result){
			
			// The menu left its activity (rotation, back) while the sync ran: nothing to show it on;
			// the flag stays unset, so the next tap syncs again.
			if(!isAdded())
				return;
			progressDialog.cancel();
			
			// A failed download still opens the notes page, but the flag is not stored, so the
			// next tap syncs again.
			if(result == null){
				openNotesPage();
				return;
			}

			try{
				JSONArray jsonList = new JSONArray(result);
				// An empty array, like a parse error caught below, leaves the flag unset, so
				// syncing repeats on each tap until the server returns at least one id.
				if(jsonList.length() > 0){
					
					for(int i=0; i<jsonList.length(); i++){
						String qid = jsonList.getString(i);
						// cloudNotes is a field that is not cleared here, so ids from an earlier
						// sync in this fragment are marked again. Marking writes the same value,
						// so the repeats change nothing.
						cloudNotes.add(qid);
					}
				
					markQuestionsDone(cloudNotes);
					
					final SharedPreferences uinfo=activity.getSharedPreferences("myflag",Activity.MODE_PRIVATE);
				    SharedPreferences.Editor edit = uinfo.edit();
				    edit.putBoolean("biji"+versionCode, true);
				    edit.commit();
				}
			} catch (Exception e) {}
		    
		    // Reached on every path except a detached fragment and a null result; the null case
		    // opens the page above.
		    openNotesPage();  
		}
	}
	
}
