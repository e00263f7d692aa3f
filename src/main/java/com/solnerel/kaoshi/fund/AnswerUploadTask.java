/*
 * Uploads the user's recorded answers and completed-count flags to a server while a non-cancelable
 * spinner blocks the screen. execute must get the upload URL as its first argument. doInBackground
 * first calls collectAnswers, which reads three local question tables and the "myflag" preferences
 * into one delimited string, and returns null without any network call when that string is empty.
 * Otherwise the string is sent as the single part of a multipart POST. The response body goes to
 * showResult on the UI thread, which toasts the server's "Result" field or a failure message.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import com.solnerel.bbs.CryptoHelper;

public class AnswerUploadTask extends AsyncTask<String, Void, String> {
    /**
     * Created in onPreExecute and cancelled in showResult, so it is only valid between those two
     * callbacks.
     */
    private ProgressDialog progressDialog;
    private Activity activity;
    public AnswerUploadTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
        progressDialog.setTitle("提交回复，请稍后...");
        progressDialog.show();
    }

    
    @Override
    protected String doInBackground(String... arg0) {
    	// 收集所有能够同步记录.
    	String content=this.collectAnswers();
    	// An empty collection covers both a database that could not be opened and no answered
    	// rows; returning null here shows the same failure toast as a network error.
    	if (content.equals("")){return null;}
    	// 加密
		CryptoHelper ch =new CryptoHelper();
		HttpURLConnection httpConn = null;
		try {
			URL url = new URL(arg0[0]);
			httpConn = (HttpURLConnection)url.openConnection(); 
			String endRn = "\r\n";
			String twoHyphens = "--";
			String boundaryStr = "*****";

			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Charset", "UTF-8");
			httpConn.setRequestProperty("appid","45"); 
			// The header value is AppConfig.userId and AppConfig.cookie joined by "|" and passed
			// through CryptoHelper.encrypt.
			httpConn.setRequestProperty("message",ch.encrypt(AppConfig.userId+"|"+AppConfig.cookie)); 
			httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryStr);

			DataOutputStream outputSteam = new DataOutputStream(httpConn.getOutputStream());
			outputSteam.writeBytes(twoHyphens+boundaryStr+endRn);
			outputSteam.writeBytes("Content-Disposition: form-data; name=\"content\";Content-Type:application/octet-stream"+endRn+endRn);
			// writeBytes keeps only the low byte of each char, so URL-encoding first keeps the
			// part body plain ASCII.
			outputSteam.writeBytes(URLEncoder.encode(content, "utf-8")+endRn);
			outputSteam.flush();
			
			// The closing delimiter is the boundary with "--" on both sides, which ends the
			// multipart body after its one part.
			outputSteam.writeBytes(twoHyphens+boundaryStr+twoHyphens+endRn);
			outputSteam.flush();
			outputSteam.close();

			// An HTTP error status makes getInputStream throw, and the catch turns that into null.
			InputStream is = httpConn.getInputStream();

			StringBuffer buffer=new StringBuffer();
            
            BufferedReader in=new BufferedReader(new InputStreamReader(is));
            String line="";
            while((line=in.readLine())!=null){
            	buffer.append(line);
            }//返回获取到的字符串
            in.close();
            return buffer.toString();
		} catch (Exception e) {
			return null;
		} finally {
			if (httpConn != null)
				httpConn.disconnect();
		}
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    protected void showResult(String result) {
        // Dismissing first means the spinner goes away on every path, including replies that
        // cannot be parsed.
        progressDialog.cancel();
        if(result==null){
        	Toast toast = Toast.makeText(activity, "提交失败！", Toast.LENGTH_SHORT);
        	toast.show();
        }else{
        	//显示服务器返回的结果
        	try {
        		JSONObject value =new JSONObject(result);
        		// A reply that is not JSON or has no "Result" string falls to the catch and shows
        		// the generic failure toast.
        		String error=value.getString("Result");
        		Toast toast = Toast.makeText(activity, error, Toast.LENGTH_SHORT);
            	toast.show();
        	} catch (Exception e) {
        		Toast.makeText(activity, "提交失败！", Toast.LENGTH_SHORT).show();
        	}
        }
   }

    /**
     * Builds "table@quesid|myanswer,...^table@...^uddata@key|value,..." from the tables exam,
     * zhenti and zhentimoni in that order, leaving out tables with no matching rows. For example,
     * exam rows (101,2) and (102,0) plus one zhenti row (5,1) give "exam@101|2,102|0^zhenti@5|1".
     * Returns "" if the database cannot be opened or no rows qualify.
     */
    public String collectAnswers(){
    	String back="";
    	SQLiteDatabase db = AppConfig.openDatabase(activity);
    	if(db==null){return back;}
    	
    	String[] tablename={"exam","zhenti","zhentimoni"};
    	int tablecount=0;
    	Cursor cursor = null;
    	//按照表格，读取所有搜集的记录quesid|myanswer
    	for(int j=0;j<tablename.length;j++){
    		String tempanswer="";
    		try{
        		// Rows whose myanswer is -1 are left out, and ordering by id fixes the order of
        		// the pairs; an error on one table is swallowed so the remaining tables are still
        		// read.
        		String sql="select quesid,myanswer from "+tablename[j]+" where myanswer<>-1  order by id asc";
        		cursor = db.rawQuery(sql, null);
        		if (cursor.moveToFirst()) {
        			int i=0;
        			do{
        				if(i==0){
        					tempanswer=tempanswer+cursor.getInt(cursor.getColumnIndex("quesid"))+"|"+cursor.getInt(cursor.getColumnIndex("myanswer"));
        				}else{
        					tempanswer=tempanswer+","+cursor.getInt(cursor.getColumnIndex("quesid"))+"|"+cursor.getInt(cursor.getColumnIndex("myanswer"));
        				}
        				i++;
        			}while (cursor.moveToNext());
        		}
 		    } catch (Exception e) {
            } finally {
            	if (cursor != null)
                try {
                	cursor.close();
                } catch (Exception e) {
                }
            }
    		if(!tempanswer.equals("")){
    			tempanswer=tablename[j]+"@"+tempanswer;
                // tablecount only records whether a section has been written yet, so "^" goes
                // between sections and never before the first one.
                if(tablecount==0){
                	back=back+tempanswer;
                	tablecount++;
                }else{
                	back=back+"^"+tempanswer;
                }   			
    		}
    	}
    	
  	    //附加各项已完成题数记录
  	    if(!back.equals("")){
  		String tempanswer="";
		SharedPreferences settings=activity.getSharedPreferences("myflag",0);
		Map<String, ?> map=settings.getAll();
        Set<String> keys = map.keySet();
        int index=0;
        Iterator<String> iterator = keys.iterator();
	    while(iterator.hasNext()){
	    	String key=iterator.next();
	    	// Every key containing "donenum_" is sent with its name and int value; for example, a
	    	// key donenum_x holding 20 adds "donenum_x|20".
	    	if(key.contains("donenum_")){//关注已经完成数
	    	    int tempv = settings.getInt(key, 0);
	    	    if(index==0){
                	tempanswer=tempanswer+key+"|"+tempv;
                	index++;
                }else{
                	tempanswer=tempanswer+","+key+"|"+tempv;
                }
	    	}
	    }
	    if(!tempanswer.equals("")){
	    	back=back+"^"+"uddata"+"@"+tempanswer;
	    }
  	   }
  	  // The database is closed once both the table pass and the preference pass are done.
  	  db.close();
      return back;
    }
    
}
