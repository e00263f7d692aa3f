/*
 * Lists class rows read from the local SQLite database and opens a topic screen for the row the
 * user taps. onCreateView takes the parent id from AppConfig.kemuId, fills the shared items list
 * through loadClasses using the stored area filter, and binds that list to an adapter that is
 * built once per fragment. showAreaPopup shows the rows of the area2 table in a drop-down. Picking
 * an area stores it, reloads items for that area in place and tells the adapter to redraw. The
 * area choice lives in static fields, so it carries over to later instances of this class.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import analytics.AnalyticsHelper;

import com.solnerel.data.FavoriteItem;

import java.util.ArrayList;
import java.util.List;

public class ClassListFragmentA extends Fragment {

	private View rootView;
	List<FavoriteItem> items;
	String caption;	//标题
	int classCount;
	
	String label;
	
	/**
	 * Parent class id used by the class query. It is overwritten from AppConfig.kemuId each time
	 * the view is created.
	 */
	int fatherClassId=1;
	Button areaButton;
	/**
	 * -1 means no area filter, so loadClasses returns rows for every area. Because the field is
	 * static, all instances of this class share one choice.
	 */
	static int selectedAreaId=-1;
	static String selectedAreaName="全国";
	ListView classListView;
	/**
	 * Kept across view re-creation, so the same adapter, still bound to the same items list, is
	 * attached to each new ListView.
	 */
	ChapterTitleAdapter adapter = null;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		rootView=inflater.inflate(R.layout.page_ke3, null);
		
		// Must be set before loadClasses below, because the query filters on this id.
		fatherClassId=AppConfig.kemuId;
		
		//更新数据
		// Made once: the kept adapter shares this list, which loadClasses clears and refills in
		// place when the view is created again.
		if(items==null)
			items=new ArrayList<FavoriteItem>();
		
		// Runs before the adapter is attached, so the first draw already shows the rows for the
		// stored area.
		loadClasses(selectedAreaId);
		
		classListView=(ListView) rootView.findViewById(R.id.itemlist);
		// A transparent selector means a tapped row shows no highlight.
		classListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The adapter is only built on the first view creation; if its constructor throws, the
		// trace is printed and adapter stays null.
		if(adapter==null){
			try {
				adapter =  new ChapterTitleAdapter(getActivity(), items);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		classListView.setAdapter(adapter);
		
		classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Example: a row with title "Unit" and id 12 sends chapterid 12, name "Unit" and
				// savetag "Unit12". The values mode 5 and fatherclass 2 are the same for every row
				// in this list.
				Intent intent=new Intent();
				intent.setClass(getActivity(), Page_Topic.class);
				Bundle bundle = new Bundle();
				bundle.putInt("mode",5);
				bundle.putInt("fatherclass",2);
				bundle.putInt("chapterid",items.get(position).getId());
				
				bundle.putString("name",items.get(position).getTitle());
				bundle.putString("savetag",items.get(position).getTitle()+items.get(position).getId());
				intent.putExtras(bundle);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		return rootView;

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	/**
	 * 地区选择对话框
	 * @param mContext
	 * @param parent
	 */
	public void showAreaPopup(Context mContext,View parent){
		
		LayoutInflater mLayoutInflater =(LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);//获取LayoutInflater实例
        final PopupWindow popupWindow;
      //通过resource Id 获得一个View
        View popView = mLayoutInflater.inflate(R.layout.popup_arealist, null, false);
        // The last argument makes the popup focusable, so it receives key events such as back.
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(parent, 0, 0);
        // Consumes every key whether or not it is back; only the back key dismisses the popup.
        popView.setOnKeyListener(new View.OnKeyListener(){
        	 @Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					popupWindow.dismiss();
		           	}
				 return true;
			}
        });
        
        ListView arealist=(ListView) popView.findViewById(R.id.arealist);
        //获得数据
        SQLiteDatabase db=AppConfig.openDatabase(getActivity());
  
        // The popup is already showing at this point, so with no database it stays open with an
        // empty list and no click handling.
        if(db==null){
        	Toast.makeText(getActivity(), "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
        	return;
        }
        final List<FavoriteItem> list=new ArrayList<FavoriteItem>();
  
        try {  
        	// Each area row becomes an item with areaname as its title and areacode as its id, in
        	// id order. A failing query is swallowed, leaving only the rows read before the
        	// failure.
        	String sql="select * from area2 order by id asc";
			Cursor mCursor = db.rawQuery(sql, null);   
			if (mCursor.moveToFirst()) {   
			    do {   
			    	FavoriteItem item=new FavoriteItem ();
			    	item.setTitle(mCursor.getString(mCursor.getColumnIndex("areaname")));
			   		item.setId(mCursor.getInt(mCursor.getColumnIndex("areacode")));
			   		list.add(item);
			    } while (mCursor.moveToNext());
			} 
			if (mCursor != null) {
				mCursor.close();
			}
			
		} catch (Exception e) {
		}
        
        // The list already holds plain items, so the database can be closed before the adapter is
        // built.
        if (db != null) {
			db.close();
		}
        final AreaAdapterA areaadp=new  AreaAdapterA(getActivity(),list);  
        arealist.setSelector(new ColorDrawable(Color.TRANSPARENT));
        arealist.setAdapter(areaadp);
        arealist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	 @Override   
             public void onItemClick(AdapterView<?> parent, View view, int position, long id){ 
        		// Stores the pick in the static fields, shows its name on the button, refills
        		// items in place, redraws the class list and then closes the popup.
        		selectedAreaId=list.get(position).getId();
        		selectedAreaName=list.get(position).getTitle();
        		areaButton.setText(selectedAreaName);
        		loadClasses(selectedAreaId);
        		adapter.notifyDataSetChanged();
    			popupWindow.dismiss();
        	 }
        });
     
	}
	/**
	 * Draws each area as one item_area row showing its title. Resource id 0 is passed because
	 * getView inflates the row itself.
	 */
	public class AreaAdapterA extends ArrayAdapter<FavoriteItem> {
		Activity activity;
		public AreaAdapterA(Activity activity, List<FavoriteItem> items) {
			super(activity, 0, items);
			this.activity = activity;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ItemHolderA holder;
			// A row is inflated only when no recycled view is offered; the holder kept in the tag
			// saves a findViewById each time a row is reused.
			if (convertView == null) {
				view = activity.getLayoutInflater().inflate(R.layout.item_area,null);
				holder = new ItemHolderA();
				holder.titleView = (TextView) view.findViewById(R.id.title);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ItemHolderA) view.getTag();
			}
			FavoriteItem item = getItem(position);
			holder.titleView.setText(item.getTitle());
			return view;
		}
	}
	
	static class ItemHolderA {
		TextView titleView;
	}
	
	//读取科目分类表
	void loadClasses(int areaId){
		
		// Replaces the contents of items in place with class rows for the current parent id, mode
		// 1 and the given area, ordered by sortid. A caller whose adapter is already attached must
		// call notifyDataSetChanged afterwards.
		SQLiteDatabase db=AppConfig.openDatabase(getActivity());
  
        // If the database cannot be opened, items is not cleared, so the rows already loaded stay
        // on screen.
        if(db==null){
        	Toast.makeText(getActivity(), "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
        	return;
        }
        items.clear();
  
        try {  
        	String sql;
        	// Example: areaId -1 with fatherClassId 4 selects every mode-1 row under parent 4. For
        	// areaId 11 the query also adds "and area=11".
        	if(areaId==-1){
        		sql="select * from zhenticlass where fatherclassid="+fatherClassId+" and mode=1 order by sortid asc";
        	}
        	else
        	{
        		sql="select * from zhenticlass where fatherclassid="+fatherClassId+" and mode=1 and area="+areaId+" order by sortid asc";
        	}
			// Errors are swallowed, so a failing query leaves items empty or holding only the rows
			// read before the failure.
			Cursor mCursor = db.rawQuery(sql, null);   
			if (mCursor.moveToFirst()) {   
			    do {   
			    	FavoriteItem item=new FavoriteItem();
			    	 item.setTitle(mCursor.getString(mCursor.getColumnIndex("title")));
			    	 item.setId(mCursor.getInt(mCursor.getColumnIndex("classid")));
			    	 item.setNum(mCursor.getInt(mCursor.getColumnIndex("num")));
			    	
			    	 items.add(item);
			    } while (mCursor.moveToNext());
			} 
			if (mCursor != null) {
				mCursor.close();
			}
			
		} catch (Exception e) {
		}
	        
        if (db != null) {
			db.close();
		}
	}
    /**
     * Paired with onPageStart in onResume under the same page name "ke2".
     */
    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.onPageEnd("ke2");
    }

    /**
     * Starts the "ke2" page timing and redraws the list so it shows items as they stand now.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.onPageStart("ke2");
        if(adapter!=null){
        	adapter.notifyDataSetChanged();
        }
    }
}
