/*
 * Downloads a JSON array of question change records from the URL given as the first execute
 * argument and replays them into the local question database. Only records newer than the stored
 * "tikuversion" are applied; when none is stored, the app versionCode is used instead. Each
 * applied record names a table and an operation (1 update, 2 insert, 3 delete), matched by quesid.
 * After all records are applied, the highest version seen is saved so the next run skips them. Any
 * exception returns null before that save, and the UI then shows a failure toast instead of the
 * applied count.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class TikuSyncTask extends AsyncTask<String, Void, String> {
    private ProgressDialog progressDialog;

	/**
	 * Starts at 1 and keeps that value only when the package lookup fails and no version is
	 * stored.
	 */
	private int localVersion=1; 
    private Activity activity;
    public TikuSyncTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        // Back can dismiss the dialog, but nothing cancels the task, so the sync keeps running.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("正在更新题库");
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... urls) {
    	// Preferences are read on the worker thread before any network access.
    	SharedPreferences settings1=activity.getSharedPreferences("myflag",0);
     	
 	    try {
 			PackageManager manager = activity.getPackageManager();
 			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
 			localVersion = info.versionCode;
 		} catch (PackageManager.NameNotFoundException e1) {
 			e1.printStackTrace();
 		} 	
     	//读取本地题库版本号
        localVersion=settings1.getInt("tikuversion", localVersion);
 	
        
        int updateCount = 0;
        SQLiteDatabase db = null;
        HttpURLConnection conn = null;
 	    try {
 	    	StringBuffer buffer = new StringBuffer();
            String line = "";
            URL url = new URL(urls[0]);
            conn = (HttpURLConnection) url.openConnection();
			InputStream is = conn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
            in.close();
            // The database is opened only after the whole response has been read, so a failed
            // download never touches it.
            db = AppConfig.openDatabase(activity);
            if(db==null){ return null;}
            //匹配，替换
            //读取更新内容
            int internalversion=localVersion;
            JSONArray note=new JSONArray(buffer.toString());
            if(note.length()>0){
            	for(int i=0;i<note.length();i++){
            		int messageversion=Integer.valueOf(note.getJSONObject(i).getString("version"));
            	    if(messageversion>localVersion){
            	    	String tablename=quoteIdentifier(note.getJSONObject(i).getString("tablename"));
            	    	// A record whose exe is not 1, 2 or 3 changes nothing but still counts
            	    	// toward updateCount and the saved version.
            	    	int exe=Integer.valueOf(note.getJSONObject(i).getString("exe"));
            	    	if(messageversion>internalversion){internalversion=messageversion;}
            	    	if(exe==1){//修改
            	    		// An update rewrites the question content but leaves myanswer and fav
            	    		// alone, so the user's progress on an existing question survives.
            	    		ContentValues cv = new ContentValues();
            	    		cv.put("zhangjie",note.getJSONObject(i).getString("zhangjie"));
            	    		cv.put("quesid", note.getJSONObject(i).getString("quesid"));
            	    		cv.put("bankid", note.getJSONObject(i).getString("bankid"));
            	    		cv.put("linkid",note.getJSONObject(i).getString("linkid") );
            	    		cv.put("fatherid",note.getJSONObject(i).getString("fatherid") );
            	    		cv.put("mode",note.getJSONObject(i).getString("mode") );
            	    		cv.put("answer", note.getJSONObject(i).getString("answer"));
            	    		cv.put("modename", note.getJSONObject(i).getString("modename"));
            	    		cv.put("topquestion", note.getJSONObject(i).getString("topquestion"));
            	    		cv.put("question",note.getJSONObject(i).getString("question") );
            	    		cv.put("qa",note.getJSONObject(i).getString("qa") );
            	    		cv.put("qb",note.getJSONObject(i).getString("qb") );
            	    		cv.put("qc",note.getJSONObject(i).getString("qc") );
            	    		cv.put("qd",note.getJSONObject(i).getString("qd") );
            	    		cv.put("explan",note.getJSONObject(i).getString("explan") );
            	    		// If no row has this quesid the update changes nothing; it does not
            	    		// fall back to an insert.
            	    		db.update(tablename, cv,"quesid="+Integer.valueOf(note.getJSONObject(i).getString("quesid")), null);
            	    		
            	    	}else if(exe==2){//添加
            	    		// An insert also takes myanswer and fav from the record.
            	    		// SQLiteDatabase.insert reports failure by returning -1 rather than
            	    		// throwing, so a failed insert is still counted.
            	    		ContentValues cv = new ContentValues();
            	    		cv.put("zhangjie",note.getJSONObject(i).getString("zhangjie"));
            	    		cv.put("quesid", note.getJSONObject(i).getString("quesid"));
            	    		cv.put("bankid", note.getJSONObject(i).getString("bankid"));
            	    		cv.put("linkid",note.getJSONObject(i).getString("linkid") );
            	    		cv.put("fatherid",note.getJSONObject(i).getString("fatherid") );
            	    		cv.put("mode",note.getJSONObject(i).getString("mode") );
            	    		cv.put("answer", note.getJSONObject(i).getString("answer"));
            	    		cv.put("myanswer", note.getJSONObject(i).getString("myanswer"));
            	    		cv.put("fav",note.getJSONObject(i).getString("fav") );
            	    		cv.put("modename", note.getJSONObject(i).getString("modename"));
            	    		cv.put("topquestion", note.getJSONObject(i).getString("topquestion"));
            	    		cv.put("question",note.getJSONObject(i).getString("question") );
            	    		cv.put("qa",note.getJSONObject(i).getString("qa") );
            	    		cv.put("qb",note.getJSONObject(i).getString("qb") );
            	    		cv.put("qc",note.getJSONObject(i).getString("qc") );
            	    		cv.put("qd",note.getJSONObject(i).getString("qd") );
            	    		cv.put("explan",note.getJSONObject(i).getString("explan") );
            	    		db.insert(tablename, null, cv);
            	    		
            	    	}else if(exe==3){//删除
            	    		// quesid is parsed to an int before it is placed in the where clause.
            	    		db.delete(tablename,"quesid="+Integer.valueOf(note.getJSONObject(i).getString("quesid")), null);
            	    		
            	    	}
            	    	updateCount++;
            	    }
            	}
            	
            }
         	// Written even when no record was newer, which persists the starting version, possibly
         	// the app versionCode.
         	SharedPreferences.Editor editer = settings1.edit();
			editer.putInt("tikuversion",internalversion);
			editer.commit();	
 	    } catch (Exception e) {
 	    	return null;
 	    } finally {
 	    	// Also runs on the early null return, releasing the database and then the connection.
 	    	if(db!=null){db.close();}
 	    	if(conn!=null){conn.disconnect();}
 	    }
 	    return "成功更新"+updateCount+"条考题！";
    }

    /**
     * Same identifier quoting as in TikuDeleteTask: a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    protected void onPostExecute(String result) {
         showResult(result);
    }

    protected void showResult(String result) {
        // Cancelled before the toast so the spinner closes on both success and failure.
        progressDialog.cancel();
        if(result==null){
        	Toast toast = Toast.makeText(activity, "更新失败！", Toast.LENGTH_SHORT);
        	toast.show();
        }else{
        	Toast toast = Toast.makeText(activity, result, Toast.LENGTH_SHORT);
        	toast.show();
        }
	}
    
}
