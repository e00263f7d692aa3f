/*
 * Shows the text for one class id in a WebView, treating the local "dagang" table as a cache and
 * downloading from the server when no row exists or the stored title differs from the one passed
 * in the Intent. onCreate chooses a cache state and either renders the stored content or calls
 * fetchPage. fetchPage downloads on a background thread, and the handler, on the thread it was
 * created on, unescapes the response, renders it and writes it back. buildHtmlPage wraps plain
 * content in a styled page for both paths.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import analytics.AnalyticsHelper;

@SuppressWarnings("deprecation")
public class Page_Daganginfo extends Activity {
	int classId=0;
	String title,content,remark;
	WebView webView;
	ListView listView;
	private LinearLayout progressLayout;
	private AnimationDrawable progressAnimation;
	 /**
	  * Set in onCreate before fetchPage starts and read later in the handler to choose update (1)
	  * or insert (2); with 0 nothing is downloaded or written.
	  */
	 private int cacheState=0;	//0 缓存有效 1 更新缓存 2 新增缓存
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_webinfo);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	//竖屏
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The Intent must carry extras, since getExtras returns null when there are none and this
		// call would then throw.
		this.classId = bundle.getInt("classid");
		this.title = bundle.getString("title");
		bundle.getInt("tag");
	    TextView titleView=(TextView)findViewById(R.id.class_name);
	    titleView.setText(title);
	    
	    webView = (WebView) findViewById(R.id.webView);  
	    webView.getSettings().setDefaultTextEncodingName("utf-8");

        // TEXT_AUTOSIZING exists only from KitKat on; earlier versions fall back to NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        
		SQLiteDatabase db = AppConfig.openDatabase(this);
        if (db == null) {
			Toast.makeText(
					this,
					"数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
        
        Cursor cursor = null;
        try {
			// The query is ordered by ID, so only the oldest row for this class serves as the
			// cache entry.
			cursor = db.rawQuery("select * from dagang where classid=" + classId + " order by ID asc",null);
			if (cursor.moveToFirst()) {
				String temptitle = cursor.getString(cursor.getColumnIndex("title"));
				// A cache hit needs both a matching title and non-null content; otherwise state 1
				// makes the existing row be overwritten after the download.
				if(title.equals(temptitle) && !cursor.isNull(cursor.getColumnIndex("content"))){
				   cacheState=0;
				   String str = cursor.getString(cursor.getColumnIndex("content")); 
				   // Content holding the marker "goggeyehttp:" is loaded as an address with the
				   // marker removed, not rendered as HTML.
				   if(str.contains("goggeyehttp:")){
						webView.loadUrl(str.replace("goggeyehttp:",""));
					}else{
						// Before HONEYCOMB_MR2, loadData expects URL-encoded data; URLEncoder
						// turns spaces into '+', so those are turned back into spaces.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						    webView.loadDataWithBaseURL(null, buildHtmlPage(str), "text/html", "utf-8", null);
						} else {
							webView.loadData(URLEncoder.encode(buildHtmlPage(str)).replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
						}
					}
				}else{
				   cacheState=1;
				   fetchPage();
				}
			} else {
			   cacheState=2;
			   fetchPage();
			}
		} catch (Exception e) {
			Toast.makeText(this, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
        // Closed here because the handler opens its own connection when it stores a download.
        if (db != null) {
			db.close();
		}
        
		//返回
		ImageButton backButton=(ImageButton)findViewById(R.id.ImageButton_back);
		backButton.setOnClickListener(new Button.OnClickListener(){
 			public void onClick(View v) {
 				Page_Daganginfo.this.overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);	//平滑退出效果
				finish();
			}
 		});
	}
	
	/**
	 * Content is placed inside a single <p> without escaping, so it must already be HTML; the
	 * style rules cover the tags it is expected to use (t1, h3, h4, b, span).
	 */
	private String buildHtmlPage(String content) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("<html>");
	    sb.append("<head>")
	        .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> ")
	        .append("<style>")
	        .append("body{color:#505050;font-family:Helvetica Neue}")
	        .append("a{color:#505050;text-decoration:none}")
	        .append("t1{font-size:17px;padding:15px 0 15px 0;margin:15px 10px 5px 10px;color:#000;background-image:-webkit-linear-gradient(90deg,#dddddd,#dddddd 50%,#f9f9f9 50%);background-size:100%1px;background-repeat:no-repeat;background-position:bottom}")
	        .append("h3{font-size:17px;padding:15px 0 0 0;margin:15px 10px 5px 10px;color:#8b0009;")
	        .append("background-image:-webkit-linear-gradient(90deg,#dddddd,#dddddd 50%,#f9f9f9 50%);background-size:100%1px;background-repeat:no-repeat;background-position:top}")
	        .append("h4{font-size:16px;padding:0 10px 0 30px}")
	        .append("p{font-size:16px;padding:0 6px 0 6px;line-height:24px;clear:both;text-align:justify;text-justify:inter-ideograph;color:#383838}")
	        .append("b{border-radius:40px;width:16px;height:16px;line-height:16px;font-size:12px;float:left;text-align:center;")
	        .append("margin-right:5px;margin-top:2px;margin-left:-20px;font-family:Helvetica Neue;background:#5aa646;color:#fff;text-align:center}")
	        .append("b a{color:#fff;text-decoration:none}.img{text-align:center;font-size:12px;padding-top:15px}.img img{margin-bottom:10px}")
	        .append("span{color:#C90}")
	        .append("</style>")
	        .append("</head>");
	    sb.append("<body>");
	    sb.append("<p>").append(content).append("</p>");
	    sb.append("</body></html>");
	    return sb.toString();
	  }
	
	/**
	 * Starts the loading animation and runs the request off the main thread; both outcomes come
	 * back through the handler, which stops the animation. progressLayout and progressAnimation
	 * are assigned only here, and only this thread sends messages, so they are set before the
	 * handler uses them.
	 */
	private void fetchPage() {
	    progressLayout = (LinearLayout) findViewById(R.id.progress);
	    View progress = findViewById(R.id.pb);
	    progress.setVisibility(View.VISIBLE);
	    progressLayout.setVisibility(View.VISIBLE);
	    progressAnimation = (AnimationDrawable) progress.getBackground();
	    progressAnimation.start();

	    new Thread(new Runnable() {
	      public void run() {
	       HttpURLConnection conn = null;
	       try{
	    	    // Connect and read timeouts of 5000 ms end in the catch block and a msgError
	    	    // message.
	    	    URL url = new URL(AppConfig.baseUrl+"api/DagangInfo?appid=45&classid="+Page_Daganginfo.this.classId);
				conn = (HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				conn.setReadTimeout(5000);
				conn.connect();
				InputStream inputStream = conn.getInputStream(); // 返回的html
				StringBuffer html=new StringBuffer();
				BufferedReader br=new BufferedReader(new InputStreamReader(inputStream));
				// readLine drops line breaks, so the body becomes one string with the lines joined
				// directly.
				for (String line = br.readLine(); line != null; line = br.readLine()) // BufferedReader可以分行读取
					html.append(line);
				String text=html.toString();
				br.close();
				handler.sendMessage(handler.obtainMessage(msgLoaded, text));
	          }catch(Exception ex){
	        	  handler.sendMessage(handler.obtainMessage(msgError, "网络错误！"));
	          }finally{
	        	  if(conn!=null)
	        		  conn.disconnect();
	          }
	        }
	    }).start();
	  }
	
	/**
	 * Message codes for the handler; they only need to differ from each other.
	 */
	final int msgError = 265;
	final int msgLoaded = 264;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case msgError:
					progressAnimation.stop();
					progressLayout.setVisibility(View.GONE);
					Toast.makeText(Page_Daganginfo.this, (String)msg.obj, Toast.LENGTH_LONG).show();
					break;
				case msgLoaded:
					progressAnimation.stop();
					progressLayout.setVisibility(View.GONE);
					String result=(String)msg.obj;
					// 不是JSON字符串（如服务端的错误应答）：不显示，也不存入缓存
					if(!result.matches("(?s)\".*\"")){
						Toast.makeText(Page_Daganginfo.this, "网络错误！", Toast.LENGTH_LONG).show();
						break;
					}
					// Drops the surrounding quotes, e.g. "\"<p>x</p>\"" becomes "<p>x</p>".
					result=result.substring(1);  //将json格式的"<p><p>..."双引号去掉
					result=result.substring(0, result.length()-1); 
					//由于是java字符串转化为json字符串，所以需要处理一下
					result=result.replace("\\r\\n","");  //删除换行回车
					result=result.replace("\\r","");  //删除换行
					result=result.replace("\\n","");  //删除回车
					result=result.replace("\\\"","\"");  //替换引号
					result=result.replace("\\'","'");  //替换单引号
					// Turns an escaped backslash back into one backslash.
					result=result.replace("\\\\","\\");  //替换反斜杠
					if(result.contains("goggeyehttp:")){
						webView.loadUrl(result.replace("goggeyehttp:",""));
					}else{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						    webView.loadDataWithBaseURL(null, buildHtmlPage(result), "text/html", "utf-8", null);
						} else {
							webView.loadData(URLEncoder.encode(buildHtmlPage(result)).replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
						}
					}
						
					// The cache is written only after the content has been shown; if the database
					// cannot be opened, the write is skipped without a message.
					SQLiteDatabase db = AppConfig.openDatabase(Page_Daganginfo.this);
			        if (db == null) {
						break;
					}
			        
			        // State 1 overwrites every row with this classid; state 2 adds a new row.
			        // State 0 never gets here because fetchPage was not called.
			        if(cacheState==1){
				        ContentValues cv = new ContentValues();
						cv.put("content", result);
						cv.put("title", title);
						db.update("dagang", cv, "classid=" + classId, null);
			        }else if(cacheState==2){
				        ContentValues cv = new ContentValues();
						cv.put("content", result);
						cv.put("title", title);
						cv.put("classid", classId);
						db.insert("dagang", null, cv);
			        }
			        
			        if (db != null) {
						db.close();
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Checking the repeat count makes a held back key finish the activity only once.
			if (event.getRepeatCount() == 0) {
				finish();	//关闭Activity后返回调用页面
				this.overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);	//平滑退出效果
			}
			break;
		}
		return false;
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // Paired with onPageStart in onResume under the same page name.
	    AnalyticsHelper.onPageEnd("Page_Webinfo");
	    AnalyticsHelper.onPause(this);
	}
	 
	@Override
	protected void onResume() {
	    super.onResume();
		AnalyticsHelper.onPageStart("Page_Webinfo");
	    AnalyticsHelper.onResume(this);
	}
}
