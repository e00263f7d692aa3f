/*
 * Shows the replies to one forum question in a pull-to-refresh list, loads them page by page from
 * the server, and lets a logged-in user post a new reply. Each load runs on a new worker thread.
 * The thread fetches a JSON page, turns it into Reply items with friendly timestamps and posts a
 * result message. The handler on the UI thread then appends to or replaces the shared replies list
 * and refreshes the adapter. The isReady flag keeps loads one at a time: it is cleared before a
 * request and set again only when the handler sees the outcome, so refresh and load-more are
 * ignored while a request is in flight.
 */
package com.solnerel.bbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.Reply;
import com.solnerel.kaoshi.fund.AppConfig;
import com.solnerel.kaoshi.fund.ReplyAdapter;
import com.solnerel.kaoshi.fund.R;
import com.solnerel.xlv.XListView;

import analytics.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class Page_BBSReply extends Activity implements XListView.OnListViewListener{
	/**
	 * Built in the instance initializer at the bottom, which runs before onCreate, so it exists
	 * before the first worker thread needs it. It is bound to the thread that constructs the
	 * activity, so its messages are handled on the UI thread.
	 */
	private Handler handler;
	
	XListView listView;
	
	/**
	 * Result codes the handler switches on; the worker also sends the literal 0 for a replacing
	 * load and the literal 10 for an empty page.
	 */
	final int msgNoMoreData =256;
	final int msgMoreLoaded =258;
	final int msgLoadAborted =259;
	final int msgLoadFailed =260;
	
	ProgressDialog progressDialog=null;
	ProgressDialog waitDialog=null;
	
	boolean isFirstLoad =true;
	boolean isPullEnabled=true;
	
	private ReplyAdapter adapter=null;
	private List<Reply> replies=null;
	/**
	 * Zero-based page number sent as pageid; load-more increments it before requesting, and the
	 * handler steps it back when that page comes back empty or fails.
	 */
	int pageIndex=0;
	int itemCount;
	int itemsPerPage=12;
	int loadedCount=0;
	boolean isReady=false; // the first load starts in onCreate
	
	int questionId;
	int replyCount;
	ProgressBar progressBar;
	String pendingText;
	Date currentDate;
	EditText contentEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_bbsreply);

		Bundle bundle = getIntent().getExtras();
		// The "quesid" and "title" extras are read without a null check, so the starting intent
		// must carry them.
		questionId= bundle.getInt("quesid");
		String topicName=bundle.getString("title");

		TextView titleView = (TextView) findViewById(R.id.class_name);
		titleView.setText(topicName);
		
		
		replies = new ArrayList<Reply>();
		listView = (XListView) findViewById(R.id.itemlist);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new ReplyAdapter(this, replies);
		listView.setAdapter(adapter);
		
		// Mode 1 with pageIndex 0 appends page 0 to the still-empty list, and the result of that
		// first load is what sets isReady and enables pulls.
		loadReplies(1);
		
		ImageButton submitBtn=(ImageButton)findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Anonymous users must log in before replying
				if (AppConfig.cookie!=null&&AppConfig.isLogin&&!AppConfig.userName.equals("匿名用户")){
					contentEdit = (EditText) findViewById(R.id.contentTxt);
					String content=contentEdit.getText().toString();
					if (content==null || content.length()<1){
						showToast("回复内容不能为空！");
						return ;
					}

					// Task parameters are the endpoint, the question id as text and the reply
					// body, in that order.
					String[] param={ AppConfig.baseUrl+"api/PostReply", questionId+"", content};
					ReplySubmitTask submitTask=new ReplySubmitTask(
							Page_BBSReply.this,new ReplySubmitTask.SubmitCallback(){
						@Override
						public void onSubmitted(){
							pageIndex=0;
							isReady=false;
							loadReplies(0);}});
					submitTask.execute(param);
					// Cleared after execute; the text was already read into content and placed in
					// param.
					contentEdit.setText(null);
				}else{
					// Not logged in, or signed in under the anonymous name, so the login page
					// opens instead of posting.
					Intent intent = new Intent();
					intent.setClass(Page_BBSReply.this, Page_Login.class);
					startActivity(intent);					
				}
			}
		});	

		ImageButton backBtn=(ImageButton)findViewById(R.id.ImageButton_back);
    	backBtn.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    	    		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);	
    	    		finish(); 
    		}
    	});	
    	
	}
	
	public void showToast(String content) {
		Toast.makeText(Page_BBSReply.this, content, Toast.LENGTH_SHORT).show();
	}	
	
	// mode 1 appends the loaded page, any other mode replaces the list
	private void loadReplies(final int mode){
		final Thread thread = new Thread(new Runnable() {
        	@Override
			public void run() {
				List<Reply> currentReplies = new ArrayList<Reply>();
	    			// Built from pageIndex and itemsPerPage as they are when the thread runs, so
	    			// callers must set pageIndex before calling loadReplies.
	    			String url = AppConfig.baseUrl+"api/GetReplyData?pageid="+pageIndex+"&itemnum="+itemsPerPage+"&appid=45&quesid="+questionId;
		    			StringBuffer sb = new StringBuffer();
		    			HttpURLConnection connection = null;
		    			try {  
		    				URL urlConn=new URL(url);
		    				connection = (HttpURLConnection) urlConn.openConnection();
		    				connection.setRequestMethod("GET");
		    				connection.setRequestProperty("Connection", "Keep-Alive");  
		    				connection.setRequestProperty("Charset", "UTF-8");    
		    				connection.setRequestProperty("imei", AppConfig.getDeviceId(Page_BBSReply.this));
		    				connection.setRequestProperty("userid", AppConfig.userId+"");
		    				InputStream in = connection.getInputStream();  
		    				BufferedReader reader = new BufferedReader(new InputStreamReader(in)); 
		    				String line;
		    				while ((line = reader.readLine()) != null) {  
		    					sb.append(line);  
		    				}  
		    				reader.close();
		    				// The body must be a JSON array. Every field is read as a string and
		    				// the numeric ones go through Integer.valueOf, so one missing or
		    				// non-numeric field, or an unparseable RTime, throws and the whole
		    				// page is reported as failed.
		    				JSONArray jsonArray=new JSONArray(sb.toString());
		    				if (jsonArray.length()>0){
		    					for (int i = 0; i < jsonArray.length(); i++) {
		    						Reply item=new Reply();
		    						item.setId(Integer.valueOf(jsonArray.getJSONObject(i).getString("RID")));
		    						item.setUserName(jsonArray.getJSONObject(i).getString("RUName"));
		    						item.setUserId(Integer.valueOf(jsonArray.getJSONObject(i).getString("RUID")));
		    						item.setContent(jsonArray.getJSONObject(i).getString("RContent"));
		    						item.setGrade(Integer.valueOf(jsonArray.getJSONObject(i).getString("Ugrade")));
		    						item.setSex(Integer.valueOf(jsonArray.getJSONObject(i).getString("Sex")));
		    	    				Date currentDate=new Date();
		    	    				Date interDate=new Date();
		    	    			    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    						interDate=df.parse(jsonArray.getJSONObject(i).getString("RTime"));
		    						String rtime=formatDate(interDate,"M月d日 HH:mm");
		    						// Example: an RTime of 23:50 yesterday read at 00:10 today
		    						// gives daysBetween 1, so the label is "昨天 23:50"; two or more
		    						// days keeps the month-day format.
		    						if (daysBetween(interDate,currentDate)==0){
		    							rtime="今天 "+formatDate(interDate,"HH:mm");
		    						}else if(daysBetween(interDate,currentDate)==1){
		    							rtime="昨天 "+formatDate(interDate,"HH:mm");
		    						}
		    						item.setTime(rtime);
		    						currentReplies.add(item);
		    					}
		    				}
		    				// An empty page in either mode sends code 10, so the handler shows the
		    				// no-more-data toast.
		    				if (currentReplies.size()>0){
			    				if (mode==1){
			    					Message msg =new Message();
			    					msg.what=msgMoreLoaded;
			    					msg.obj=currentReplies;
			    					handler.sendMessage(msg);
			    				}else{
			    					Message msg =new Message();
			    					msg.what=0;
			    					msg.obj=currentReplies;
			    					handler.sendMessage(msg);
			    				}
		    				}else{
		    					handler.sendMessage(handler.obtainMessage(10, null));
		    				}
		    			} catch (Exception e1) {
   					        // Any failure (network, JSON, number or date parse) ends here, and no
   					        // partial list is delivered.
   					        handler.sendMessage(handler.obtainMessage(msgLoadFailed,null));
		    			} finally {
		    				if (connection != null)
		    					connection.disconnect();
		    			}
			}

        });
		thread.start();
	}
	
	    // Number of calendar days from earlyDate to lateDate, ignoring the time of day
	    public static int daysBetween(Date earlyDate, Date lateDate) {  
		
	        // Both dates are truncated to local midnight before subtracting, so 09:00 and 23:59 on
	        // the same day give 0. The division then counts whole 24-hour steps, and a later
	        // earlyDate gives a negative result.
	        Calendar cal = Calendar.getInstance();    
	        cal.setTime(earlyDate);    
	        cal.set(Calendar.HOUR_OF_DAY, 0);
	        cal.set(Calendar.MINUTE, 0);
	        cal.set(Calendar.SECOND, 0);
	        cal.set(Calendar.MILLISECOND, 0);
	        
	        Calendar cal2 = Calendar.getInstance();    
	        cal2.setTime(lateDate);
	        cal2.set(Calendar.HOUR_OF_DAY, 0);
	        cal2.set(Calendar.MINUTE, 0);
	        cal2.set(Calendar.SECOND, 0);
	        cal2.set(Calendar.MILLISECOND, 0);
	        long time1 = cal.getTime().getTime();    
	        long time2 = cal2.getTime().getTime();    
	        long between_days = (time2 - time1) / (1000 * 3600 * 24);  
	
	       return (int) between_days;           
	    }   	
	
	public static String formatDate(Date date, String format) {
		// Returned unchanged if the pattern is invalid or formatting throws.
		String time = "time wrong";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			time = sdf.format(date);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return time;
	}		

	@Override
	public void onRefresh() {
			// Ignored while a load is running; otherwise starts over at page 0 and replaces the
			// list.
			if (isReady) {
				isReady = false;
				pageIndex = 0;
				loadReplies(0);
			}
	}
	
	/**
	 * Called on every outcome so the list's refresh and load-more indicators are always stopped.
	 */
	private void finishListLoading(){
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("更新数据中...");	
	}
	
	@Override
	public void onLoadMore() {
			// Increments before loading so the request asks for the next page; the handler undoes
			// the increment on an empty or failed result.
			if (isReady) {
				isReady = false;
				pageIndex ++;
				loadReplies(1);				
			}
	}	

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.onPageEnd("Page_BBSReply");
        AnalyticsHelper.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.onPageStart("Page_BBSReply");
        AnalyticsHelper.onResume(this);
    }
    
	{
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
                   
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				switch (msg.what) {
				case 0:
					finishListLoading();
					if (msg.obj!=null){
						// Contents are swapped in place because the adapter was built on this same
						// list object, so the replies reference must never be reassigned.
						replies.clear();
						replies.addAll((List<Reply>) msg.obj);
						((List<Reply>)msg.obj).clear();			    		  
						adapter.notifyDataSetChanged();		
					}
		    		isReady = true;					
					break;
				case 10:
					showToast("没有更多数据了！");
					if (pageIndex > 0) pageIndex--; // the next load-more asks for this page again
					finishListLoading();
		    		isReady = true;
					break;
				case msgMoreLoaded:
					finishListLoading();
					if (msg.obj!=null){
						replies.addAll((List<Reply>)msg.obj);
						((List<Reply>)msg.obj).clear();			    		  
						adapter.notifyDataSetChanged();					
					}
		    		isReady = true;									
					break;	
				case msgLoadFailed:
					finishListLoading();
					showToast("加载失败，请检查网络！");
					// As in the empty case, the page advance is rolled back so a retry requests
					// the same page.
					if (pageIndex > 0) pageIndex--;
		    		isReady = true;
					break;						
				}
				super.handleMessage(msg);
			}
		};
	}	


}
