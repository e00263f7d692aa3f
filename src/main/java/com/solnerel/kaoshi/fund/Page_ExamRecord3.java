/*
 * Lists saved mock-exam results from the examresult3 table and opens a chosen one in Page_Exam3 in
 * record mode, or shows a pay popup when VIP access is required and not enabled. It can also
 * delete all records. When PayConfig still holds its default plans, it first reloads the subject
 * id, price info and screen metrics from the "myflag" preferences. The database field stays open
 * from onCreate so delete-all can use it, and exitPage closes it.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.ReplyItem;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.pay.PayConfig;

import analytics.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class Page_ExamRecord3 extends Activity {
	/**
	 * ReplyItem fields are reused for exam columns: id=class, sex=score, userName=time,
	 * content=datetime, time=data; the click handler reads userName and time back out.
	 */
	List<ReplyItem> records;     //考试记录列表
	int recordCount;
	ExamRecordAdapter adapter = null;   //自定义数据适配器 往ListView里添加Item的容器
	String selectedData;
	String selectedTime;	
	ListView listView;
	private SQLiteDatabase database;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_examrecord);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		//价格信息仍为默认值时，从本地配置恢复设置
		if(PayConfig.payPlans.equals(PayConfig.defaultPayPlans)){  
    		SharedPreferences readdata=getSharedPreferences("myflag", 0);   
    		AppConfig.kemuId = readdata.getInt("OursKemuID",AppConfig.kemuId);
    		PayConfig.payPlans=readdata.getString("priceinfo",PayConfig.payPlans);
    		DisplayMetrics dm = new DisplayMetrics();    //要调用屏幕的Density，单凭一个resolution是不行的。
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Width is the shorter side and height the longer, so 1920x1080 and 1080x1920 both
            // give width 1080 and height 1920.
            AppConfig.screenWidth = Math.min(dm.heightPixels, dm.widthPixels);
        	AppConfig.screenHeight = Math.max(dm.heightPixels, dm.widthPixels);
            AppConfig.density = dm.density;
    	}
		final TextView titleView = (TextView) findViewById(R.id.class_name);
		titleView.setText("考试记录");
		database = AppConfig.openDatabase(this);
		if (database == null) {
			Toast.makeText(
					this,
					"数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		//读取数据库
		records = new ArrayList<ReplyItem>();
		Cursor cursor=null;
		try {
			cursor = database.rawQuery("select * from examresult3",null);
			int rowCount = cursor.getCount();
			// With no rows, the dialog is shown but setup continues; the list stays empty and the
			// title changes below.
			if (rowCount <= 0) {
				new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("目前没有考试记录！")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exitPage();
					}
				}).create().show();
			}
			
			if (cursor.moveToFirst()) {
				// The loop runs once per row counted by getCount and advances the cursor at the
				// end of each pass.
				for (int i = 0; i < rowCount; i++) {
					ReplyItem item=new ReplyItem();
					item.setId(cursor.getInt(cursor.getColumnIndex("class")));
					item.setSex(cursor.getInt(cursor.getColumnIndex("score")));
					item.setUserName(cursor.getString(cursor.getColumnIndex("time")));
					item.setContent(cursor.getString(cursor.getColumnIndex("datetime")));
					item.setTime(cursor.getString(cursor.getColumnIndex("data")));
					records.add(item);
					cursor.moveToNext();
				}
			}	
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
    		
		if (records.size() == 0) {
			titleView.setText("未找到相关内容！");
		}
		listView = (ListView) findViewById(R.id.itemlist);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 不显示选中背景色

		// The field starts as null, so this builds the adapter on creation; if the constructor
		// throws, the list gets a null adapter.
		if (adapter == null) {
			try {
				adapter=new ExamRecordAdapter(Page_ExamRecord3.this, records);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SharedPreferences readdata=getSharedPreferences("myflag",0);
        		// 是否已开启vip权限
        		boolean payapp=readdata.getBoolean("payapp", false);
        		// A nonzero last digit of payMode means access is restricted: 21 gives 1 and shows
        		// the popup unless payapp is true, while 20 gives 0 and opens the record directly.
        		if (AppConfig.payMode%10!=0&&!payapp) {
        			showVipPopup(Page_ExamRecord3.this, findViewById(R.id.topbanner),"需要开启VIP权限后才能查看此次模拟考试的详细题目及解析。<br>开启权限后将解除所有限制！<br><br><font color=#cb3725>"+PayConfig.orderNo+"</font>");
    			} else {
    				Intent intent = new Intent();
    		 		intent.setClass(Page_ExamRecord3.this, Page_Exam3.class); // 跳到考试页面
    		 		Bundle bundle = new Bundle(); 
            		// Mode 999 makes Page_Exam3 show a stored record; "times" and "data" carry the
            		// time and data columns of the clicked row.
            		bundle.putInt("mode", 999);//考试记录模式为999
            		bundle.putCharSequence("times",records.get(position).getUserName()); 
            		bundle.putCharSequence("data",records.get(position).getTime()); 
            		intent.putExtras(bundle);
            		startActivity(intent);
           			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); //平滑渐变效果
    			}
			}
		});

	  	//返回
		ImageButton bnt_back=(ImageButton)findViewById(R.id.ImageButton_back);
		bnt_back.setOnClickListener(new Button.OnClickListener(){
 			public void onClick(View v) {
 				exitPage();
			}
 		});
		Button delall=(Button)findViewById(R.id.delall);
		delall.setOnClickListener(new Button.OnClickListener(){
 			public void onClick(View v) {
 				// Deletes every row at once without asking; the list is cleared and the adapter
 				// notified so the view empties too. It uses the field, which is still open until
 				// exitPage closes it.
 				database.delete("examresult3", null,null);
				records.clear();
				adapter.notifyDataSetChanged();
				titleView.setText("所有内容已经清空！");
			}
 		});
	}
	
	
	/**
	 * Shows a full-screen focusable popup whose content is parsed with Html.fromHtml, so the <br>
	 * and <font> tags in the message render; touching its view, "退出" or the cancel icon dismisses
	 * it, and "开启权限" opens PayActivityV2.
	 */
	public void showVipPopup(Context context, View rootView,String content) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupWindow_view = layoutInflater.inflate(R.layout.popup_pay, null, false);
        // 创建PopupWindow实例
        final PopupWindow popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // 点击窗口区域关闭窗口
        popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	popupWindow.dismiss();
                return false;
            }
        });
        // 设置动画
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        // 设置背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 居中显示
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        // 设置按钮的点击事件
        Button button = (Button) popupWindow_view.findViewById(R.id.btnOk);
        button.setText("退出");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	popupWindow.dismiss();
            }
        });
        
        // 设置按钮的点击事件
        Button btnBack = (Button) popupWindow_view.findViewById(R.id.btnBack);
        btnBack.setText("开启权限");
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent();
                intent.setClass(Page_ExamRecord3.this, PayActivityV2.class);
                startActivity(intent);
            	popupWindow.dismiss();
            }
        });
        
        ImageView ivcancel=(ImageView)popupWindow_view.findViewById(R.id.ivCancel);
        ivcancel.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
            	popupWindow.dismiss();
            }
        });
		TextView con=(TextView)popupWindow_view.findViewById(R.id.content);
		con.setText(Html.fromHtml(content));
    }
	
	public void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show(); // 显示详情
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getRepeatCount() == 0) {
				exitPage();
			}
			break;
		}
		return false;
	}
	/**
	 * Used by both the back button and the back key; it closes and clears the database before
	 * finishing, so delete-all cannot run afterwards.
	 */
	private void exitPage(){
		if (database != null) {
			database.close();
			database = null;
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right); // 平滑退出效果
		}
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // Paired with onPageStart in onResume under the same page name.
	    AnalyticsHelper.onPageEnd("Page_ExamRecord3");
	    AnalyticsHelper.onPause(this);
	}
	 
	@Override
	protected void onResume() {
	    super.onResume();
		AnalyticsHelper.onPageStart("Page_ExamRecord3");
	    AnalyticsHelper.onResume(this);
	}
}
