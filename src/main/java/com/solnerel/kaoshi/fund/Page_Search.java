/*
 * Searches one table of the local question database for rows whose explan column contains the
 * keyword passed in the intent, and lists their question text in a pull-to-refresh list. The
 * fatherclass extra picks the table. Each query runs on a background thread and fetches one page
 * of pageSize rows. resultHandler then replaces or extends the shared results list that
 * SearchAdapter wraps. Pulling down resets to page 0 and pulling up advances pageIndex and
 * appends. Tapping a row opens Page_Topic with the keyword, category and row position.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.FavoriteItem;
import com.solnerel.xlv.XListView;

import analytics.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

public class Page_Search extends Activity implements XListView.OnListViewListener {
	XListView listView;
	TextView headerView;

	String title;
	/**
	 * Zero-based page number. The query skips pageIndex*pageSize rows, so page 2 with pageSize 100
	 * starts at row 200.
	 */
	int pageIndex;
	int pageSize;
	
	int category;
	String keyword;
	SearchAdapter adapter = null;
	/**
	 * SearchAdapter holds this same list instance, so the handler's clear/addAll followed by
	 * notifyDataSetChanged is what updates the screen. It is changed only inside handleMessage, on
	 * the main thread.
	 */
	List<FavoriteItem> results;
	Handler resultHandler;
	String tableName;
	
	private SQLiteDatabase database;
	
	/**
	 * These are defaults. onCreate overwrites category and tableName from the intent extras.
	 */
	public Page_Search() {
		adapter = null;
		canRefresh = true;
		tableName = "exam";
		category = 1;
		pageIndex = 0;
		pageSize = 100;		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_search);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		
	    // The starting intent must carry extras with "key". A missing fatherclass defaults to 0.
	    Bundle bd = this.getIntent().getExtras();	
		keyword = bd.getString("key");
		category = bd.getInt("fatherclass",0);
		// 1 selects exam, 2 selects zhenti, and any other value, including the default 0, selects
		// zhentimoni. tableName is concatenated into the SQL, so only these three fixed names ever
		// reach the query.
		if(category==1){
			tableName = "exam";
		}else if(category==2){
			tableName = "zhenti";
		}else{
			tableName = "zhentimoni";
		}		
		TextView ptext = (TextView) this.findViewById(R.id.class_name);
		ptext.setText("搜索："+keyword);
		
		database = AppConfig.openDatabase(this);
		if(database==null){
			Toast.makeText(this, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
			// finish() does not end onCreate. The return stops the list setup and loadResults from
			// running with a null database.
			finish();
			return;
		}
		
		results = new ArrayList<FavoriteItem>();			
		listView = (XListView) findViewById(R.id.itemlist);
		// A transparent selector, so pressed rows get no highlight.
		listView.setSelector(new ColorDrawable(0));
		
		adapter = new SearchAdapter(Page_Search.this,results);
		// Enables the pull-up footer, which calls onLoadMore.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent i = new Intent();
				i.setClass(Page_Search.this, Page_Topic.class);
				Bundle bd = new Bundle();
				bd.putInt("mode",6);
				// chapterid carries the number of loaded results. page is position - 1, which assumes
				// one header row before the first result, so the first result maps to 0.
				bd.putInt("chapterid",results.size());
				bd.putString("key", keyword);
				bd.putInt("fatherclass", category);
				bd.putString("name","搜索："+keyword);
				bd.putInt("page", position - 1);
				i.putExtras(bd);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		// Created in onCreate, so messages run on the main thread. what 0 replaces the list, 1
		// appends a page, and 10 means the query returned no rows (or failed: obj holds the error).
		resultHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				case 0:
					finishRefresh();
					if(msg.obj!=null){
						results.clear();
						results.addAll((List<FavoriteItem>)msg.obj);
						adapter.notifyDataSetChanged();
					}
					canRefresh = true;
					break;
				case 1:					
					finishRefresh();
					if(msg.obj!=null){
						results.addAll((List<FavoriteItem>)msg.obj);
						((List<FavoriteItem>)msg.obj).clear();
						adapter.notifyDataSetChanged();
					}
					canRefresh = true;
					break;
				case 10:
					finishRefresh();
					showToast(msg.obj==null?"没有更多数据！":"搜索失败！");
					canRefresh = true;
					break;
				default:
					break;
				}				
			}
		};	
		
		loadResults(0);
		
		// 返回
		ImageButton imgbtn = (ImageButton) findViewById(R.id.ImageButton_back);
		imgbtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
				finish();				
			}
		});
	}
	
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}	
	
	final int resultCode = 262;
	/**
	 * mode 0 replaces the list and mode 1 appends. The query runs off the main thread. Any
	 * exception is reported as what 10 with the exception as obj.
	 */
	private void loadResults(final int mode)
	{		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each call builds its own list, which is handed to the handler as msg.obj. In
				// mode 1 the handler empties it after copying.
				List<FavoriteItem> tempList = new ArrayList<FavoriteItem>();			
				
				Cursor cursor=null;
				// The keyword is bound as a parameter wrapped in % for a substring match, while
				// limit and offset come from ints. With pageIndex 1 and pageSize 100 this reads
				// "limit 100 offset 100".
				String sql = "select * from " + tableName + " where explan like ? order by id asc limit "+ pageSize +" offset "+pageIndex*pageSize;				
				try{
					cursor = database.rawQuery(sql, new String[]{"%" + keyword + "%"});
					// An empty page leaves tempList empty, which leads to what 10 with a null obj
					// and the "no more data" toast.
					if (cursor.moveToFirst()){
						do{
							FavoriteItem item = new FavoriteItem();
							item.setTitle(cursor.getString(cursor.getColumnIndex("question")));
							item.setId(cursor.getInt(cursor.getColumnIndex("id")));
							tempList.add(item);
						}while (cursor.moveToNext());
						
					}
				}
				catch(Exception e){
					// Returning here means only one message is sent per call. The finally block
					// still closes the cursor.
					resultHandler.sendMessage(resultHandler.obtainMessage(10,e));
					return;
			    }finally{
			    	try{
			    		if(cursor!=null) cursor.close();
			    	}
			    	catch(Exception e){
			    	}
			    }
				
				if(tempList.size() > 0)
				{
					if(mode == 1) {
						Message msgMe = new Message();
						msgMe.what = 1;	
						msgMe.obj = tempList;		
						resultHandler.sendMessage(msgMe);							
					} else {
						Message msgMe = new Message();
						msgMe.what = 0;	
						msgMe.obj = tempList;		
						resultHandler.sendMessage(msgMe);							
					} 
				} else {
					resultHandler.sendMessage(resultHandler.obtainMessage(10,null));
				}	
			}}).start();		
	}	
	
	/**
	 * Only onRefresh checks this flag. onLoadMore starts a query regardless of it.
	 */
	private boolean canRefresh;

	@Override
	public void onRefresh() {		
		// Ignores a pull-down while a refresh is pending. The handler sets canRefresh back to true
		// on what 0, 1 or 10.
		if(canRefresh)
		{
			canRefresh = false;	
			pageIndex = 0;
			loadResults(0);
		}
	}	

	/**
	 * Called for every handler outcome, so both the pull-down and pull-up indicators stop,
	 * whichever gesture started the load.
	 */
	private void finishRefresh()
	{
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime("更新数据中...");	
	}	
	
	@Override
	public void onLoadMore() {
		// Advances before querying, so the offset moves forward by one page. From page 0 the next
		// call reads rows 100 to 199.
		pageIndex ++;
		loadResults(1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {	
			if(database!=null)
			{
				// Closing and nulling the database here happens only for the hardware back key.
				database.close();
				database = null;
			}
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			return false;
	     }
	     return false; 
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    AnalyticsHelper.onPageEnd("Page_Search");
	    AnalyticsHelper.onPause(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    AnalyticsHelper.onPageStart("Page_Search");
	    AnalyticsHelper.onResume(this);
	}	
	
	/**
	 * Caches a row's two TextViews in its tag, so recycled views skip findViewById.
	 */
	static class ItemHolder {
		TextView title,num;
	}	
	
	public class SearchAdapter extends ArrayAdapter<FavoriteItem>{
		Activity activity;
		public SearchAdapter(Activity context,List<FavoriteItem> list) {
			// Resource id 0 is passed because getView inflates item_fav itself.
			super(context,0,list);
			this.activity = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ItemHolder holder;
			if(convertView==null)
			{
				view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_fav,null);
				holder=new ItemHolder();
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.num = (TextView) view.findViewById(R.id.num);
				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ItemHolder) view.getTag();
			}
			FavoriteItem item = getItem(position);
			// The question text is parsed as HTML, so markup in it renders as formatting.
			holder.title.setText(Html.fromHtml(item.getTitle()));	
			// Shows a 1-based row number: position 0 displays "1".
			holder.num.setText(""+(position+1));			
				
			return view;
		}
		
		/**
		 * Scales width and height independently, so the aspect ratio is not kept. A 200x100 bitmap
		 * with newWidth 100 and newHeight 50 gets 0.5 on both axes. Height comes before width in
		 * the parameters. If createBitmap returns null, the input bitmap is returned.
		 */
		public Bitmap scaleBitmap(Bitmap bitmap,           
		int newHeight,int newWidth) {                      
                        
		// 获得图片的宽高       
		int width = bitmap.getWidth();               
		int height = bitmap.getHeight();             
		// 计算缩放比例        
		float scaleWidth = ((float) newWidth) / width;          
		float scaleHeight = ((float) newHeight) / height;          
		// 取得想要缩放的matrix参数 
		Matrix matrix = new Matrix();                   
		matrix.postScale(scaleWidth, scaleHeight);              
		// 得到新的图片 
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,               
		height, matrix,true);             
                        
		if (newBitmap != null) {                       
			return newBitmap;            
		}                                         
		return bitmap;               
		}       
	}
}
