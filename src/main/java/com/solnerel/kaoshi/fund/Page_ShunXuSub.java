/*
 * Builds, in memory, a list of numbered question sections from the "size" extra and
 * AppConfig.pageSize. Each section is a FavoriteItem whose id is its zero-based index, whose title
 * gives the question range and whose num is its question count. Tapping a section opens Page_Topic
 * with the inherited mode and fatherclass, the section index as chapterid, and a savetag formed
 * from title plus index.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.FavoriteItem;

import analytics.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits totalCount questions into sections of AppConfig.pageSize and shows one row per
 * section.
 */
public class Page_ShunXuSub extends Activity {

	String title;
	String subtitle;
	String tag;
	int index;
	int sectionCount;
	ListView listView;
	ChapterTitleAdapter adapter = null;
	List<FavoriteItem> chapters;
	int parentClass;
	int mode;	
	
	/**
	 * Placeholder values. onCreate replaces both from the intent and AppConfig.
	 */
	int totalCount = 100;
	int pageSize = 500;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_qianghua);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		
		// AppConfig.pageSize must be nonzero, since it is the divisor below.
		pageSize = AppConfig.pageSize;

		Bundle bd = this.getIntent().getExtras();
		mode = bd.getInt("mode", 1);
		totalCount = bd.getInt("size", 100);
		parentClass = bd.getInt("fatherclass", 100);
		title = bd.getString("name");
		TextView ptext = (TextView) this.findViewById(R.id.class_name);
		ptext.setText(title);
		
		chapters = new ArrayList<FavoriteItem>();
		// Ceiling division. 1050 questions at 500 per section gives 3 sections, 1000 gives exactly
		// 2, and 0 gives none, which triggers the "not found" title.
		int clen = totalCount / pageSize + 1;
		if(totalCount % pageSize == 0){
			clen = totalCount / pageSize ;
		}
		for(int i=0; i<clen; i++){
			FavoriteItem item = new FavoriteItem();
			item.setId(i);
			// Only the last section can be partial. With 1050 and 500, section 2 is titled
			// "…1001-1050题" with num 50.
			if(i==clen-1&&totalCount%pageSize!=0){
				item.setTitle(title+(pageSize*i+1)+"-" + totalCount + "题");
				item.setNum(totalCount%pageSize);		
			}else{
				// Section i covers pageSize*i+1 through (i+1)*pageSize, so i=0 gives 1-500.
				item.setTitle(title+(pageSize*i+1)+"-" + (i+1)*pageSize +"题");
				item.setNum(pageSize);		
			}
			chapters.add(item);
		}	
		
		if(chapters.size()==0){
			ptext.setText("未找到相关内容！");
		}
		
		listView = (ListView) findViewById(R.id.itemlist);	
		listView.setSelector(new ColorDrawable(0));
		
		if (adapter == null) {
			try {
				// If the constructor throws, adapter stays null and setAdapter(null) leaves the
				// list empty.
				adapter = new ChapterTitleAdapter(this, chapters);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent();
				i.setClass(Page_ShunXuSub.this, Page_Topic.class);
				Bundle bd = new Bundle();
				bd.putInt("mode", mode);
				bd.putInt("fatherclass", parentClass);
				bd.putInt("chapterid", chapters.get(position).getId());
				bd.putString("name",chapters.get(position).getTitle());				
				// For example, the title "顺序1-500题" with id 0 gives "顺序1-500题0".
				bd.putString("savetag",chapters.get(position).getTitle()+chapters.get(position).getId());
				i.putExtras(bd);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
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

	@Override
	public void onPause() {
	    super.onPause();
	    AnalyticsHelper.onPageEnd("Page_ShunXuSub");
	    AnalyticsHelper.onPause(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    AnalyticsHelper.onPageStart("Page_ShunXuSub");
	    AnalyticsHelper.onResume(this);
	    // Redraws every row each time the screen returns to the foreground.
	    if(adapter!=null)
	    	adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {	
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			return false;
	     }
	     return false; 
	}	
}
