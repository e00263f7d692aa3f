/*
 * Lists every question marked as favourite across the exam, zhenti and zhentimoni tables, and lets
 * the user open one or clear them all. onCreate opens the database and starts a worker thread that
 * fills questions. That thread then posts loadedMessage to handler, which on the UI thread sets
 * the count title, creates FavoriteAdapter and sends row clicks to Page_Topic. The clear button
 * writes fav=0 back through updateFav, using each item's table and id. The database stays open
 * until closeAndFinish or onRestart closes it; the class also carries static DES and hex helpers.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.FavoriteItem;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Page_Fav3 extends Activity {
	//定义数据库
    private SQLiteDatabase database;
    //定义适配器
	FavoriteAdapter adapter=null;
	//定义ListView
	ListView listView;
	List<FavoriteItem> questions;
	TextView titleView;
	boolean pending=false;
	
	int chapterCount;
	String title;
	int classId;
	String subtitle;
	
    /**
     * Static eight-byte initialization vector for decryptDes; DES in CBC mode needs an IV of
     * exactly one 8-byte block.
     */
    private static byte[] iv = {1,2,3,4,5,6,7,8};
  	
	  @SuppressLint({ "HandlerLeak", "HandlerLeak" })
	  @Override
	  public void onCreate(Bundle savedInstanceState) {

  		super.onCreate(savedInstanceState);
  		setContentView(R.layout.page_fav);
  		// 设置屏幕方向为竖屏
  		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  		
  		Bundle bundle = getIntent().getExtras();
  		classId = bundle.getInt("id", 0);
  		
  		//获取控件
  		titleView = (TextView) findViewById(R.id.class_name);
  	    Button delall = (Button) findViewById(R.id.delall);     
  	    

  	    //加载数据库
  	    database = AppConfig.openDatabase(this);
  		// Without a database the activity shows a toast and finishes before any worker is started,
  		// so handler never runs.
  		if(database==null){
  			Toast.makeText(this, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
  			finish();
  			return;
  		} 
  		questions=new ArrayList<FavoriteItem>();
  		
  		
  		//在子线程中加载收藏题目
  		new Thread(new Runnable() {
			@Override
			public void run() {
	  			Cursor cursor = null;
    			//判断表中所有题目 循环赋值
    			String[] tables = { "exam", "zhenti", "zhentimoni" };
    			for (int i = 0; i < tables.length; i++) {
    				try {
    					// Each table is queried for fav=1 in ascending id order, and results are
    					// appended table by table, so the list holds exam rows, then zhenti rows,
    					// then zhentimoni rows. A query that throws is swallowed and the loop
    					// moves on to the next table.
    					cursor = database.rawQuery("select * from "
    							+ tables[i] + " where fav=1 " + " order by id asc",
    							null);
    					if (cursor.moveToFirst()) {
    						do {				
    							FavoriteItem favItem=new FavoriteItem();
    							favItem.setTitle(cursor.getString(cursor.getColumnIndex("question")));
    							favItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
    							// updateFav needs both the table and the id to reset this row
    							// later.
    							favItem.setTable(tables[i]);
    							questions.add(favItem);
    						} while (cursor.moveToNext());
    					}
    				} catch (Exception e) {
    				} finally {
    					try {
    						if (cursor != null) {
    							cursor.close();
    							cursor = null;
    						}
    					} catch (Exception e) {
    					}
    				}
    			}
    			
    			// The message is posted even when nothing was found or every query failed, so the
    			// title then shows a count of zero.
    			Message message=new Message();  
                message.what = loadedMessage; 
                handler.sendMessageDelayed(message, 50);
			}
      	}).start();
  		

  	    ((ImageButton) findViewById(R.id.ImageButton_back))
  				.setOnClickListener(new ImageButton.OnClickListener() {
  					public void onClick(View arg0) {
  						closeAndFinish();
  					}
  				});
  	    
  	  //清空
  	  delall.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View arg0) {
				// Until the handler has built the adapter the worker thread is still filling the list.
				if(adapter==null)
					return;
				// 初始化收藏,其实就是批量update
  				//清空题库记录。
  				for(int j=0;j<questions.size();j++){
  					updateFav(questions.get(j).getTable(),0,questions.get(j).getId());
  				}
  				questions.clear();
  				adapter.notifyDataSetChanged();
				titleView.setText("所有内容已经清空！");

			}
		});
	    

 		
	  }
  	//加载完毕后发送的消息标识
	final int loadedMessage=0x0106;
  	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){  
        public void handleMessage(Message message) {  
            if (message.what == loadedMessage){ 	   
            	titleView.setText("共收藏"+questions.size() +"题");
              	//定义列表
        		listView = (ListView) findViewById(R.id.itemlist);
  		      
        		// The adapter is built only once. If its constructor throws, adapter stays null,
        		// the list gets no adapter and the clear button keeps returning early.
        		if (adapter == null) {
  					try {
  						adapter = new FavoriteAdapter(Page_Fav3.this, questions );
  					} catch (Exception e) {
  						e.printStackTrace();
  					}
  				}
        		listView.setAdapter(adapter);
        		listView.setOnItemClickListener(new OnItemClickListener() {  
        			@Override
        			public void onItemClick(AdapterView<?> arg0, View arg1,  
        					int position, long arg3) {
        				Intent intent = new Intent();
						intent.setClass(Page_Fav3.this, Page_Topic.class);
						Bundle bundle = new Bundle();
						// Only the row position is passed as page with mode 7, not the table or
						// id, so it depends on the list order built by the worker.
						bundle.putInt("mode", 7);
						bundle.putString("name", "收藏题目");
						bundle.putInt("page",position);
						intent.putExtras(bundle);
						startActivity(intent);
						overridePendingTransition(R.anim.popup_enter_right,
								R.anim.popup_exit_left);
        			}  
        		});
           }  
      }
    };
	
	
	
    /**
     * Sets the fav column for one row and reports whether any row changed; for example,
     * updateFav("exam", 0, 12) updates the exam row where id=12.
     */
    public boolean updateFav(String table,int fav,int id) {
		ContentValues args = new ContentValues();
		args.put("fav", fav);
		return (database.update(table, args, "id" +"="+ id, null) > 0);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeAndFinish();
			return false;
		}
		return false;
	}
	/**
	 * Closes the database and finishes only while database is set, so a second back press does
	 * nothing.
	 */
	private void closeAndFinish(){
		if(database!=null){
			database.close();
			database=null;
			finish(); 
		}
	}
	
  	//解密函数 
    public static String decryptDes(String xmlinfo,String deskey) throws Exception {
    	// Hex-decodes the ciphertext and keys DES with the bytes of deskey in the platform default
    	// charset. It then decrypts in CBC mode with PKCS5 padding and the static iv, and decodes
    	// the plaintext with the default charset.
    	byte []  rawKeyData = fromHex(xmlinfo);
        IvParameterSpec ivSpec = new IvParameterSpec(iv); 
        // 创建密钥
        SecretKeySpec key = new SecretKeySpec(deskey.getBytes(), "DES");
        Cipher  cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key,ivSpec);
        // 正式执行解密操作 
        byte[] dec = cipher.doFinal(rawKeyData);
        return new String(dec);            
    }
	//byte[]转换为16进制字符串方法 
	public static String toHex(byte[] buf) { 
		StringBuffer result = new StringBuffer(2*buf.length); 
		for (int i = 0; i < buf.length; i++) { 
			// Each byte is masked with 0xff so that negative values print as two hex digits
			// instead of a sign-extended int: byte -1 gives "ff", and 5 gives "5", which is padded
			// to "05".
			String hex = Integer.toHexString(buf[i] & 0xff);
			if (hex.length() == 1) {
				result.append("0" + hex);
			} else {
				result.append(hex);
			}
		} 
		return result.toString(); 
	} //16进制字符串转换为byte[] 
	
	public static byte[] fromHex(String hex) { 
		// Odd-length input yields null rather than an exception.
		if(hex.length() % 2 == 1) 
			return null; 
		byte[] buf = new byte[hex.length()/2]; 
		for (int i = 0; i < hex.length(); i += 2) { 
			// Each pair is parsed as a positive int and then narrowed, so "ff" becomes 255 and
			// then the byte -1; a non-hex pair throws NumberFormatException.
			int b = Integer.decode("0x" + hex.substring(i, i+2)); 
			buf[i/2] = (byte) b; 
		} 
		return buf; 
	}

	@Override
	public void onPause() {
	  super.onPause();
	  analytics.AnalyticsHelper.onPageEnd("Page_Fav3");
	  analytics.AnalyticsHelper.onPause(this);
	}
	@Override
	protected void onResume() {
	  super.onResume();
	  analytics.AnalyticsHelper.onPageStart("Page_Fav3");
	  analytics.AnalyticsHelper.onResume(this);
	}
	// 从题目页返回时收藏可能已变（在题目页取消了收藏）：重新加载列表，行号才对得上题目页的顺序
	@Override
	protected void onRestart() {
	  super.onRestart();
	  // The handle is closed before recreate because the new instance opens its own in onCreate.
	  if(database!=null){
		  database.close();
		  database=null;
	  }
	  recreate();
	}



}
