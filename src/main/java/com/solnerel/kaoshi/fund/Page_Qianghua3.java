/*
 * Shows the chapters of the qianghua3 table that belong to the current subject and opens the
 * chosen one. onCreate queries the table on the UI thread, closes the database right after, and
 * builds a QianghuaAdapter over the loaded items. Each item's id holds the chapter number and its
 * num holds the question count. A row tap sends chapters larger than AppConfig.pageSize to
 * Page_ShunXuSub and the rest straight to Page_Topic, both with fatherclass 1.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.FavoriteItem;

import java.util.ArrayList;
import java.util.List;

public class Page_Qianghua3 extends Activity {
	//定义数据库
    private SQLiteDatabase database;
    //定义适配器
    QianghuaAdapter adapter=null;
	//定义ListView
	ListView listView;
	List<FavoriteItem> items;
	
	int chapterCount;
	String title;
	String subtitle;
	
	  @Override
	  public void onCreate(Bundle savedInstanceState) {

  		super.onCreate(savedInstanceState);
  		setContentView(R.layout.page_qianghua);
  		// 设置屏幕方向为竖屏
  		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  		//获取记忆数据
  		@SuppressWarnings("unused")
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
  		//获取控件
  		TextView timestext = (TextView) findViewById(R.id.class_name);
  		timestext.setText("强化练习");
  	    //加载数据库
  	    database = AppConfig.openDatabase(this);
  		if(database==null){
  			Toast.makeText(this, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
  			finish();
  			return;
  		}
  	  
  		items=new ArrayList<FavoriteItem>();
  		Cursor cursor = null;
  		try {
			// Only chapters of AppConfig.kemuId with a nonzero sizes value are loaded, ordered by
			// chapter. There is no catch, so a query failure propagates out of onCreate after the
			// finally block closes the cursor.
			cursor = database
					.rawQuery("select * from qianghua3" + " where classid="
							+ AppConfig.kemuId + " and sizes<>0" + " order by chapter asc",
							null);
			if (cursor.moveToFirst()) {
				do {
					FavoriteItem item = new FavoriteItem();
					item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					item.setId(cursor.getInt(cursor.getColumnIndex("chapter")));
					item.setNum(cursor.getInt(cursor.getColumnIndex("sizes")));
					items.add(item);
				} while (cursor.moveToNext());
			}
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			} catch (Exception e) {
			}
		}  		
  	    // Nothing else in this activity reads the database, so it is closed as soon as the items
  	    // are copied out.
  	    if(database!=null){
  			database.close();
  			database=null;
  	    } 
 		// An empty result leaves the list empty and replaces the title with a not-found message.
 		if(items.size()==0){
			timestext.setText("未找到相关内容！");
 		}
  		//定义列表
		listView = (ListView) findViewById(R.id.itemlist);
	    listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		if (adapter == null) {
				try {
					adapter = new QianghuaAdapter(Page_Qianghua3.this, items );
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		listView.setAdapter(adapter);
		// The ListView keeps its own reference to the adapter; only the field is cleared.
		adapter=null;
		listView.setOnItemClickListener(new OnItemClickListener() {  
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,  
					int position, long arg3) {
				// Falls back to the first subject name when kemuId is not in subjectIds.
				String subjectName=AppConfig.subjectNames[0];
				for(int i=0;i<AppConfig.subjectIds.length;i++){
					if(AppConfig.kemuId == AppConfig.subjectIds[i]){
						subjectName=AppConfig.subjectNames[i];
						break;
					}
				}
				// More than pageSize questions opens Page_ShunXuSub, and equal or fewer opens
				// Page_Topic directly: with a pageSize of 100, a chapter of 250 goes to the first
				// and one of 100 to the second.
				if(items.get(position).getNum() > AppConfig.pageSize){
					Intent intent = new Intent();
					intent.setClass(Page_Qianghua3.this, Page_ShunXuSub.class);
					Bundle bundle = new Bundle();
					bundle.putInt("mode", items.get(position).getId());
					bundle.putInt("size", items.get(position).getNum());
					bundle.putInt("fatherclass", 1);
					// This path puts the subject name in front of the title, while the direct path
					// below passes the plain title.
					bundle.putString("name", subjectName+items.get(position).getTitle());
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					Intent intent = new Intent();
					intent.setClass(Page_Qianghua3.this, Page_Topic.class);
					Bundle bundle = new Bundle();
					bundle.putInt("mode", items.get(position).getId());
					bundle.putInt("fatherclass", 1);
					bundle.putInt("chapterid", 0);
					bundle.putString("name", items.get(position).getTitle());
					// savetag joins the title and the chapter id, so a chapter titled "Basics"
					// with id 3 gives "Basics3".
					bundle.putString("savetag", items.get(position).getTitle()+items.get(position).getId());
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				}

			}  
		});  
    	
  	    ((ImageButton) findViewById(R.id.ImageButton_back))
  				.setOnClickListener(new ImageButton.OnClickListener() {
  					public void onClick(View arg0) {
  						overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
  						finish();
  					}
  				});
	  }
	

    
    
    public void showToast(String content) {
    	Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// The activity finishes first and then the transition is set, so the slide applies to
			// this exit; held-key repeats are ignored.
			finish();/*结束掉当前activity*/
			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			return false;
		}
		return false;
	}

	@Override
	public void onPause() {
	  // Reports page end and pause under the same page name that onResume starts.
	  super.onPause();
	  analytics.AnalyticsHelper.onPageEnd("Page_Qianghua3");
	  analytics.AnalyticsHelper.onPause(this);
	}

	@Override
	protected void onResume() {
	  super.onResume();
	  analytics.AnalyticsHelper.onPageStart("Page_Qianghua3");
	  analytics.AnalyticsHelper.onResume(this);
	}

	
}
