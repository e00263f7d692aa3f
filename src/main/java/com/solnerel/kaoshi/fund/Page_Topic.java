/*
 * Shows a pageable list of exam questions read from a local SQLite database, with a free-question
 * limit, favorites, night mode, font size and a panel for a shared question stem. onCreate reads
 * intent extras to choose a table, a free limit and a query mode. A background thread then fills
 * the questions list and posts MSG_LOAD_DONE or MSG_EMPTY to a main-thread handler, which builds
 * the ViewPager. Each page change goes through PageChangeListener, which saves the index under
 * "pagenow_"+saveTag and calls showQuestion to refresh the favorite icon, the page label and the
 * stem WebView. Most toolbar buttons return early until pagerAdapter exists, and the answer, night
 * and font toggles rebuild the fragments with notifyDataSetChanged.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.ContentHelper;
import com.solnerel.data.JNIUtils;
import com.solnerel.data.Question;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.pay.PayConfig;

import analytics.AnalyticsHelper;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fields are shared between the loader thread started in onCreate and the main thread. The loader
 * writes questions and questionCount before it posts MSG_LOAD_DONE, and the main thread builds the
 * pager only after that message arrives.
 */
@SuppressLint("InflateParams")
public class Page_Topic extends FragmentActivity 
{
	/**
	 * Panel holding the stem WebView. It is shown only for questions whose linkId is not -1, and
	 * scaleButton switches its height between a collapsed and an expanded size.
	 */
	RelativeLayout itemLayout;
	/**
	 * applyNightMode is first called before findViewById assigns this field, which is why that
	 * method checks it for null.
	 */
	private WebView webView=null;
	TextView pageLabel;
	ImageButton scaleButton;
	
    /**
     * Appended to only by the loader thread and handed to MainApplication.setQuestions once
     * loading ends. Confirming exit clears it and sets it to null, so the button handlers test it
     * for null.
     */
    List<Question> questions;  
	/**
	 * Answered count stored when the free limit was reached, persisted under tableName+"payflag".
	 * The answer button locks answers only when this is strictly greater than freeLimit.
	 */
	public int payFlag;
      
    /**
     * Stays null until MSG_LOAD_DONE runs setupPager, so the button handlers use it as their
     * "loaded" test.
     */
    QuestionPagerAdapter pagerAdapter; 
	private ViewPager viewPager;
	private LinearLayout progressLayout;
	private AnimationDrawable loadingAnimation;
	/**
	 * Opened in onCreate. Confirming exit closes it and sets it to null.
	 */
	private SQLiteDatabase database;
	Bundle extras;
	/**
	 * mode selects the query in the loader. chapterId is a chapter or parent id, a page number in
	 * the paged modes, or the row limit in search mode 6. startPage is the page to open.
	 */
	int mode, chapterId, startPage;
	/**
	 * searchKey is the LIKE text in mode 6 and a comma-separated list of quesid values in mode 9.
	 */
	String title, searchKey;
	/**
	 * Created inside onCreate on the main thread, so every message posted from the loader thread
	 * is handled on the UI thread.
	 */
	Handler handler;
	/**
	 * Handler message codes. The limit check posted by scheduleLimitCheck uses the separate
	 * literal 1.
	 */
	final int MSG_LOAD_DONE=262;
	final int MSG_EMPTY=263;
	final int MSG_RELOAD=264;
	ContentHelper contentHelper=new ContentHelper();
	/**
	 * Suffix for the "pagenow_" and "donenum_" preference keys, taken from the "savetag" extra.
	 */
	private String saveTag="";
	/**
	 * Default only. onCreate always overwrites it with 150, 50 or 80, chosen by the "fatherclass"
	 * extra.
	 */
	public int freeLimit=10;
    

	/**
	 * Returns the same handle that the exit popup closes, so this gives null after exit is
	 * confirmed.
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}

	public void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}
	

	@SuppressLint({ "HandlerLeak", "NewApi" })
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        // setContentView has to run before any findViewById below, including the lookups inside
        // applyNightMode.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_topic3);   
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          
        // htmlContent is still empty here, so only colors and icons change and no HTML is loaded.
        applyNightMode(AppConfig.nightMode);
        
        // While PayConfig.payPlans still equals its default, the static configuration counts as
        // not yet set up. kemuId and payPlans are then reloaded from the "myflag" preferences and
        // the screen is measured again.
        if(PayConfig.payPlans.equals(PayConfig.defaultPayPlans))
        {
	        SharedPreferences mysharedpreferences =getSharedPreferences("myflag", Activity.MODE_PRIVATE);	
	        AppConfig.kemuId=mysharedpreferences.getInt("OursKemuID", AppConfig.kemuId);
	    	PayConfig.payPlans=mysharedpreferences.getString("priceinfo", PayConfig.payPlans);
			
	        DisplayMetrics metrics = new DisplayMetrics();   
	        getWindowManager().getDefaultDisplay().getMetrics(metrics); 
			// min and max keep these values in portrait terms whatever the current rotation. A
			// 1920x1080 reading gives screenWidth 1080 and screenHeight 1920.
			AppConfig.screenWidth = Math.min(metrics.heightPixels, metrics.widthPixels);
			AppConfig.screenHeight = Math.max(metrics.heightPixels, metrics.widthPixels);
			AppConfig.density=metrics.density;
        }

		// On a null database the activity shows a long toast and finishes. The return is needed
		// because every later step touches the database or the views.
		database=AppConfig.openDatabase(this);
        if(database==null)
        {
        	Toast.makeText(this, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
            finish();
        	return;
        }
        
        itemLayout = (RelativeLayout) findViewById(R.id.item);
        webView = (WebView) findViewById(R.id.topquestion);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // From API 19 text is auto-sized to the screen, and below that the normal layout is used.
        if (Build.VERSION.SDK_INT >= 19) {
        	webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
        	webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
        }
		progressLayout=(LinearLayout)findViewById(R.id.progress);
        View loadingView = findViewById(R.id.pb);
        loadingView.setVisibility(View.VISIBLE);
        // The view's background must be an AnimationDrawable or this cast fails. Both the
        // load-done and the empty paths stop it.
        loadingAnimation = (AnimationDrawable) loadingView.getBackground();
        loadingAnimation.start();
        
        pageLabel = (TextView) this.findViewById(R.id.pages);
        
        //接收生成Bundle时放进去的数据
        Intent intent = this.getIntent();
        // extras is used below without a null check, so callers must always put extras on the
        // intent.
        extras=intent.getExtras();
        
        // Defaults when a key is missing: mode 1, chapterid 0, fatherclass 0, page 0. The string
        // extras come back null when missing.
        mode=extras.getInt("mode", 1);
    	chapterId=extras.getInt("chapterid", 0);
    	int fatherid=extras.getInt("fatherclass",0);
    	title = extras.getString("name");
    	searchKey = extras.getString("key");
    	startPage=extras.getInt("page",0);
    	saveTag=extras.getString("savetag");
    	
        TextView contenttitle = (TextView) this.findViewById(R.id.fenlei_name);
        contenttitle.setText(title);
                
        // fatherclass chooses the table and the free-question cap: 1 gives exam and 150, 2 gives
        // zhenti and 50, and any other value gives zhentimoni and 80.
        if(fatherid==1)
        {
        	tableName="exam";
            freeLimit = 150;
        }
        else if(fatherid==2)
        {
        	tableName="zhenti";
            freeLimit = 50;
        }
        else
        {
        	tableName="zhentimoni";
            freeLimit = 80;
        }
        
        // Runs before any handler reads "payapp", so a subscription whose expiry has passed is
        // already cleared.
        checkPayExpiry();
        // getPreferences uses a file private to this activity, not the shared "myflag" file, so
        // payFlag is kept per table in that file.
        payFlag = this.getPreferences(Context.MODE_PRIVATE).getInt(tableName+"payflag", 0);
  
        questions=new ArrayList<Question>();
        
		handler = new Handler() 
		{
	         public void handleMessage(Message msg) 
	         {
	              switch (msg.what) 
	              {
                      // arg1 carries the start page, which the loader has already clamped. The
                      // range check still keeps setupPager from getting an index outside
                      // 0..questionCount-1.
                      case MSG_LOAD_DONE:
            			loadingAnimation.stop();
 						progressLayout.setVisibility(View.GONE);
        				int page=msg.arg1;
        				if(page>=0&&page<questionCount)
    						setupPager(page);
                        break;
                      // The dialog's only button finishes the activity, so an empty selection
                      // always ends here.
                      case MSG_EMPTY:
              			loadingAnimation.stop();
  						progressLayout.setVisibility(View.GONE);
  				        new AlertDialog.Builder(Page_Topic.this)
  				        	.setTitle("提示")
  				        	.setMessage("本版块没有题目！")
  				        	.setPositiveButton("退出",new DialogInterface.OnClickListener() {
  				        				//添加按钮
  				        				public void onClick(DialogInterface   dialog,int which)
  				        				{ 
  				        		        	finish();
  				        				} 
  				        	}).create().show();
                          break;
                      // Posted by scheduleWebReload 200 ms after new HTML is loaded into the stem
                      // WebView.
                      case MSG_RELOAD:
                    	   webView.reload();
                           break;
                      // This case handles the message posted by scheduleLimitCheck. Free builds
                      // (payMode%10==0) and paid users always advance. Everyone else advances
                      // only while the count of answered rows in tableName is below freeLimit.
                      case 1:
                    	  boolean payApp=Page_Topic.this.getSharedPreferences("myflag",Activity.MODE_PRIVATE).getBoolean("payapp", false);
                    	  if(AppConfig.payMode%10==0||payApp)
                    	  {
                      		  nextPage();
                    	  }
                    	  else
                    	  {
                        	  int count=0; 
                            	Cursor cursor = null;
	      		           	try
	      		           	{
	      		           		// Counts answered rows in the whole table, not just the loaded
	      		           		// list. If the query throws, count stays 0 and the page still
	      		           		// advances.
	      		           		cursor= database.rawQuery("select id from " + tableName+" where myanswer<>-1", null);
	   		          		    count = cursor.getCount();
	      		           	}
	      		           	catch(Exception ex)
	      		           	{
	      		           		
	      		           	}
	      		           	finally
	      		           	{
	      		           		if(cursor != null) 
	      		           		{
	      		           			cursor.close();
	      		           		}
	      		           	}
                    		  
                   		  if(count<freeLimit)
	                		  {
	                    		  nextPage();
	                		  }
	                		  else
	                		  {
	                      		   showPayPopup(Page_Topic.this,Page_Topic.this.findViewById(R.id.topbanner),
	                      				   "本栏您已经做超过"+freeLimit+"道题，继续做题查看答案解析需要开通VIP权限.<br>开启权限后将解除所有限制！<br><br><font color=#cb3725>"+PayConfig.orderNo+"</font>"); 
			        	    			   
	                    		   // payFlag becomes the count, which is at least freeLimit. With
	                    		   // freeLimit 50 and count 50 it stores 50, which is not greater
	                    		   // than 50, so the answer button stays unlocked until a later
	                    		   // check stores a count above 50.
	                    		   payFlag=count;
	                    		   SharedPreferences.Editor sharedata = getPreferences(Context.MODE_PRIVATE).edit();
	        			        	sharedata.putInt(tableName+"payflag",payFlag);		      										         
	        			     		sharedata.commit();
	                		  }
                    	  }
                    	  
                          break;
	              }
	         }
	    };  
			
		// Questions load off the main thread. The list is appended only here before MSG_LOAD_DONE,
		// and the buttons wait for the pager that MSG_LOAD_DONE builds.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				Cursor cursor=null;
				// Modes -1, 7, 9 and 30 are handled by the branches below that read all three
				// tables. Every other mode runs a single query on one table.
				if(mode!=-1&&mode!=7&&mode!=9&&mode!=30)
				{
					String classCondition=" 1=1 ";
					// A mode%100 above 10, or equal to 3, limits rows to the classes under the
					// current kemuId. The list opens with -1 so it is never empty: class ids 5 and
					// 6 give " fatherid in(-1,5,6) ". With no class rows, or on a query error,
					// classCondition stays " 1=1 ".
					if(mode%100>10||mode%100==3)
					{
						//按科目下的分类组成查询条件
						Cursor classCursor=null;
						try
						{
							// Collects the class rows whose fatherclassid equals the current
							// AppConfig.kemuId, in ID order.
							classCursor = database.rawQuery("select * from class where fatherclassid ="+AppConfig.kemuId+" order by ID asc", null);
							if(classCursor.moveToFirst())
							{
								classCondition=" fatherid in(-1";
								do
								{
									classCondition=classCondition+","+classCursor.getInt(classCursor.getColumnIndex("classid"));
								}while(classCursor.moveToNext());
								// The leading and trailing spaces matter: the queries below append
								// classCondition straight after "and" with no space between.
								classCondition=classCondition+") ";
							}
						}
						catch(Exception ex)
						{
							
						}
						finally
						{
							if(classCursor != null) 
							{
								try
								{
									classCursor.close();
								}
								catch(Exception e)
								{
									
								}
							}
						}
					}
		
			    	try
		           	{
			    		if (mode % 100 == 12) 
						{
			    			// Paged modes read pageSize rows starting at pageSize*(chapterId%100).
			    			// With pageSize 50 and chapterId 3 that is rows 151 to 200. Mode 12
			    			// always reads exam, whatever tableName holds.
			    			cursor= database.rawQuery("select * from exam where "+classCondition+"  order by zhangjie,quesid asc limit "+AppConfig.pageSize+" offset "+AppConfig.pageSize*(chapterId % 100), null);
						}
						else if (mode % 100 == 13) 
						{
			    			// Modes 13, 14, 18, 19 and 20 filter on the mode column values 1 to 5
			    			// respectively, under the class condition built above.
			    			cursor= database.rawQuery("select * from " + tableName+ " where mode=1 and"+classCondition+" order by zhangjie,quesid asc limit "+AppConfig.pageSize+" offset "+AppConfig.pageSize*(chapterId % 100), null);
						}
						else if (mode % 100 == 14) 
						{
			    			cursor= database.rawQuery("select * from " + tableName+ " where mode=2 and"+classCondition+" order by zhangjie,quesid asc limit "+AppConfig.pageSize+" offset "+AppConfig.pageSize*(chapterId % 100), null);
						}
						else if (mode % 100 == 18) 
						{
			    			cursor= database.rawQuery("select * from " + tableName+ " where mode=3 and"+classCondition+" order by zhangjie,quesid asc limit "+AppConfig.pageSize+" offset "+AppConfig.pageSize*(chapterId % 100), null);
						}
						else if (mode % 100 == 19) 
						{
			    			cursor= database.rawQuery("select * from " + tableName+ " where mode=4 and"+classCondition+" order by zhangjie,quesid asc limit "+AppConfig.pageSize+" offset "+AppConfig.pageSize*(chapterId % 100), null);
						}
						else if (mode % 100 == 20) 
						{
			    			cursor= database.rawQuery("select * from " + tableName+ " where mode=5 and"+classCondition+" order by zhangjie,quesid asc limit "+AppConfig.pageSize+" offset "+AppConfig.pageSize*(chapterId % 100), null);
						}
						else if (mode % 100 == 21) 
						{
			    			// Mode 21 keeps only questions that point to a shared stem.
			    			cursor= database.rawQuery("select * from " + tableName+ " where linkid<>-1 and"+classCondition+" order by zhangjie,quesid asc limit "+AppConfig.pageSize+" offset "+AppConfig.pageSize*(chapterId % 100), null);
						}
			    		else if (mode % 100 == 22)
			    		{
			    			// Modes 22 and 23 narrow mode 1 rows further by their modename text.
			    			cursor = database.rawQuery("select * from " + tableName+ " where mode=1 and modename='单项选择题' and"+classCondition+" order by zhangjie,quesid asc limit "+AppConfig.pageSize+" offset "+AppConfig.pageSize*(chapterId % 100), null);
			    		}
			    		else if (mode % 100 == 23)
			    		{
			    			cursor = database.rawQuery("select * from " + tableName+ " where mode=1 and modename='组合选择题' and"+classCondition+" order by zhangjie,quesid asc limit "+AppConfig.pageSize+" offset "+AppConfig.pageSize*(chapterId % 100), null);
			    		}
			        	else if (mode % 100 == 2) 
						{
		    	    		// Mode 2 reads one chapter, mode 8 one parent class, and mode 5 one
		    	    		// chapter in id order. None of the three is paged.
		    	    		cursor= database.rawQuery("select * from " + tableName+ " where zhangjie=" + chapterId+ " order by quesid asc", null);
						}
			        	else if (mode % 100 == 8) 
						{
		    	    		cursor= database.rawQuery("select * from " + tableName+ " where fatherid=" + chapterId+ " order by zhangjie,quesid asc", null);
						}
					    else if(mode%100==3)
					    {
					    	// Mode 3 draws 30 random rows under the class condition, so each visit
					    	// gives a different set.
					    	cursor= database.rawQuery("select * from " + tableName+ " where "+classCondition+"  order BY RANDOM() limit 30", null);
						}
					    else if(mode%100==5)
					    {
					    	cursor= database.rawQuery("select * from " + tableName+ " where zhangjie="+ chapterId + " order by id asc", null);
					    }
					    else if(mode%100==6)
					    {
					    	// Mode 6 searches the explanation column with a bound LIKE pattern
					    	// wrapped in % on both sides, and chapterId serves as the row limit.
					    	cursor= database.rawQuery("select * from " + tableName + " where explan like ? order by id asc limit "+chapterId, new String[]{"%"+searchKey+"%"});
					    }
					    else if(mode%100==-1)
					    {
					    	cursor= database.rawQuery("select * from exam"+" where answer<>myanswer AND  myanswer<>-1 order by zhangjie asc", null);       	
					    }
					    else if(mode%100==7)
					    {
					    	cursor= database.rawQuery("select * from exam"+" where fav=1  order by id asc", null);       	
					    }
					    
					    // A mode that matches no branch leaves cursor null. This call then throws,
					    // the catch below swallows the error, the list stays empty and the empty
					    // dialog is shown.
					    if(cursor.moveToFirst())
					    {
					    	// Numbering starts at 1 for each query.
					    	int index=0;
					    	do
					    	{
					    		index++;
			              	    Question question=new Question();
			              	    
				          	    // The shown number is the running index, but when mode is above 10
				          	    // it adds pageSize*chapterId. With pageSize 50 and chapterId 3,
				          	    // the third row shows as 153.
				          	    question.setId(cursor.getInt(cursor.getColumnIndex("id")));
				          	    //分页模式下题号加上分页偏移
				          	    if(mode>10)
				        		   question.setIndex(AppConfig.pageSize*chapterId+index);
				          	    else
				        		   question.setIndex(index);
				          	    question.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
				          	    question.setModeName(cursor.getString(cursor.getColumnIndex("modename")));
				          	    question.setTopQuestion(cursor.getString(cursor.getColumnIndex("topquestion"))); 
				          	    question.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
				          	    question.setAnswer(cursor.getInt(cursor.getColumnIndex("answer")));
				          	    question.setChapter(cursor.getInt(cursor.getColumnIndex("zhangjie")));
				          	    question.setExplain(cursor.getString(cursor.getColumnIndex("explan")));
				          	    question.setQuesId(cursor.getInt(cursor.getColumnIndex("quesid")));
				          	   
				          	    // Null option columns become "", so the replaceAll calls below
				          	    // always have a string to work on.
				          	    String strQa =cursor.getString(cursor.getColumnIndex("qa"))==null?"":cursor.getString(cursor.getColumnIndex("qa"));
				          	    String strQb = cursor.getString(cursor.getColumnIndex("qb"))==null?"":cursor.getString(cursor.getColumnIndex("qb"));
				          	    String strQc =cursor.getString(cursor.getColumnIndex("qc"))==null?"":cursor.getString(cursor.getColumnIndex("qc"));
				          	    String strQd = cursor.getString(cursor.getColumnIndex("qd"))==null?"":cursor.getString(cursor.getColumnIndex("qd"));
				          	    String strQe = cursor.getString(cursor.getColumnIndex("qe"))==null?"":cursor.getString(cursor.getColumnIndex("qe"));

				          	    // Every opening or closing p tag, including its attributes,
				          	    // becomes <br>. "<p class=x>A</p>" turns into "<br>A<br>".
				          	    strQa=strQa.replaceAll("</?p[^>]*>", "<br>");
				          	    strQb=strQb.replaceAll("</?p[^>]*>", "<br>");
				          	    strQc=strQc.replaceAll("</?p[^>]*>", "<br>");
				          	    strQd=strQd.replaceAll("</?p[^>]*>", "<br>");
				          	    strQe=strQe.replaceAll("</?p[^>]*>", "<br>");
				          	  
				          	    question.setOptionA(strQa);
				          	    question.setOptionB(strQb);
				          	    question.setOptionC(strQc);
				          	    question.setOptionD(strQd);
				          	    question.setOptionE(strQe);
						   	    question.setUserAnswer(cursor.getInt(cursor.getColumnIndex("myanswer")));
						   	    question.setFav(cursor.getInt(cursor.getColumnIndex("fav")));
						   	    question.setLinkId(cursor.getInt(cursor.getColumnIndex("linkid")));
						   	    // tableName records where the row came from, so favorite updates
						   	    // and stem lookups later hit the same table.
						   	    question.selected=0;
						   	    question.answered=false;
						   	    question.tableName=tableName;
						   	   // A mode 1 or 2 row whose answer value is above 10 is treated as
						   	   // mode 3 with the multiple-choice name.
						   	   if(cursor.getInt(cursor.getColumnIndex("answer"))>10&&cursor.getInt(cursor.getColumnIndex("mode"))<3)
					   	    	{
					   	    		question.setMode(3);
					   	    		question.setModeName("多项选择题");
					   	    	}
						   	    
					     	      questions.add(question);
				     	    }while(cursor.moveToNext());
					      
					    }
					 }
				    catch(Exception ex)
				    { 
		
				    }
				    finally
				    {
				    	if (cursor != null) 
				    	{
				    		try
				    		{
				    			cursor.close();
				    		}
				    		catch(Exception e)
				    		{
				    			
				    		}
				    	}
				    }
				}
				else if(mode==9)
				{
					// Mode 9 looks up specific quesid values in all three tables and shows them
					// with answers visible.
					String[] tables={"exam","zhenti","zhentimoni"};
					String condition="";
					// Each comma-separated piece is trimmed, and pieces that do not parse as a
					// number are skipped. "12, x,40" gives "quesid in(12,40)".
					String[] idlist=searchKey.split(",");
					for(int i=0;i<idlist.length;i++)
					{
						long quesId;
						try
						{
							quesId=Long.parseLong(idlist[i].trim());
						}
						catch(NumberFormatException e)
						{
							continue;
						}
						if(condition.length()==0)
							condition=condition+quesId;
						else
							condition=condition+","+quesId;	
					}
					condition="quesid in("+condition+")";
					// Set before the pager exists, so every fragment is created with its answer
					// already shown.
					showAnswer=true;

					// The index is shared across the tables, so numbering keeps counting from one
					// table into the next.
					int index=0;
					Cursor cursor1=null;
					for(int i=0;i<tables.length;i++)
					{
						try
						{
								// Unlike the default branch, nothing is removed here: a quesid
								// found in two tables is added twice.
								cursor1 = database.rawQuery("select * from " + tables[i]+" where "+condition+"  order by quesid asc", null);
								if (cursor1.moveToFirst()) 
								{
							    	do
									{
							    		index++;
							    	    Question question=new Question();
							    	    
							      	    question.setId(cursor1.getInt(cursor1.getColumnIndex("id")));
							    	    question.setIndex(index);
							    	    question.setMode(cursor1.getInt(cursor1.getColumnIndex("mode")));
							    	    question.setModeName(cursor1.getString(cursor1.getColumnIndex("modename")));
							    	    question.setTopQuestion(cursor1.getString(cursor1.getColumnIndex("topquestion")));
							    	    question.setQuestion(cursor1.getString(cursor1.getColumnIndex("question")));
							    	    question.setAnswer(cursor1.getInt(cursor1.getColumnIndex("answer")));
							   	    	question.setChapter(cursor1.getInt(cursor1.getColumnIndex("zhangjie")));
							      	    question.setExplain(cursor1.getString(cursor1.getColumnIndex("explan")));
							      	    question.setQuesId(cursor1.getInt(cursor1.getColumnIndex("quesid")));
							      	   
							      	    String strQa =cursor1.getString(cursor1.getColumnIndex("qa"))==null?"":cursor1.getString(cursor1.getColumnIndex("qa"));
							      	    String strQb = cursor1.getString(cursor1.getColumnIndex("qb"))==null?"":cursor1.getString(cursor1.getColumnIndex("qb"));
							      	    String strQc =cursor1.getString(cursor1.getColumnIndex("qc"))==null?"":cursor1.getString(cursor1.getColumnIndex("qc"));
							      	    String strQd = cursor1.getString(cursor1.getColumnIndex("qd"))==null?"":cursor1.getString(cursor1.getColumnIndex("qd"));
							      	    String strQe = cursor1.getString(cursor1.getColumnIndex("qe"))==null?"":cursor1.getString(cursor1.getColumnIndex("qe"));
							     	        
							      	    strQa=strQa.replaceAll("</?p[^>]*>", "<br>");
							      	    strQb=strQb.replaceAll("</?p[^>]*>", "<br>");
							      	    strQc=strQc.replaceAll("</?p[^>]*>", "<br>");
							      	    strQd=strQd.replaceAll("</?p[^>]*>", "<br>");
							      	    strQe=strQe.replaceAll("</?p[^>]*>", "<br>");
								      	  
							      	    question.setOptionA(strQa);
							      	    question.setOptionB(strQb);
							      	    question.setOptionC(strQc);
							      	    question.setOptionD(strQd);
							   	    	question.setOptionE(strQe);
							   	    	
							   	    	question.setUserAnswer(cursor1.getInt(cursor1.getColumnIndex("myanswer")));
							   	    	question.setFav(cursor1.getInt(cursor1.getColumnIndex("fav")));
							   	    	question.setLinkId(cursor1.getInt(cursor1.getColumnIndex("linkid")));
							   	    	question.selected=0;
							   	    	question.answered=false;
							   	    	question.tableName=tables[i];
							   	    	
							   	    	if(cursor1.getInt(cursor1.getColumnIndex("answer"))>10&&cursor1.getInt(cursor1.getColumnIndex("mode"))<3)
							   	    	{
							   	    		question.setMode(3);
							   	    		question.setModeName("多项选择题");
							   	    	}
							   	    	
							   	    	questions.add(question);
						     	    }while(cursor1.moveToNext());
						     	      
							    }
							}
							catch(Exception ex)
							{
								
							}
							finally
							{
								if(cursor1 != null) 
								{
									try
									{
										cursor1.close();
										// Set to null after closing, so if the next table's
										// rawQuery throws, that finally block does not close this
										// cursor a second time.
										cursor1 = null;
									}
									catch(Exception e)
									{
										
									}
								}
							}	
					 
					}
						
				}
				else
			    {
					String[] tables={"exam","zhenti","zhentimoni"};
					// The default condition selects answered questions whose stored answer differs
					// from the correct one. Mode -1 keeps it, 7 switches to favorites and 30 to
					// rows with exe=99.
					String condition="answer<>myanswer AND  myanswer<>-1";
					if(mode%100==-1)
					{
						condition="answer<>myanswer AND  myanswer<>-1";
					}
					else if(mode%100==7)
					{
						condition="fav=1";
					}
					else if(mode%100==30)
					{
						condition="exe=99";
					}

					// bindex counts every row read, kept or not. If quesid 7 is in exam and in
					// zhenti, the zhenti copy takes index 2 and is dropped, so the next kept row
					// shows as 3.
					int bindex=0;
					// Removes duplicates by quesid with a linear contains scan. Because the tables
					// are read in the order exam, zhenti, zhentimoni, the first table that holds a
					// quesid wins.
					List<String> bookList=new ArrayList<String>();
					Cursor cursor1=null;
					for(int i=0;i<tables.length;i++)
					{
						try
						{
								cursor1 = database.rawQuery("select * from " + tables[i]+" where "+condition+"  order by id asc", null);
								if (cursor1.moveToFirst()) 
								{
							    	do
									{
							    		bindex++;
							    	    Question question=new Question();
							    	    
							      	    question.setId(cursor1.getInt(cursor1.getColumnIndex("id")));
							    	    question.setIndex(bindex);
							    	    question.setMode(cursor1.getInt(cursor1.getColumnIndex("mode")));
							    	    question.setModeName(cursor1.getString(cursor1.getColumnIndex("modename")));
							    	    question.setTopQuestion(cursor1.getString(cursor1.getColumnIndex("topquestion")));
							    	    question.setQuestion(cursor1.getString(cursor1.getColumnIndex("question")));
							    	    question.setAnswer(cursor1.getInt(cursor1.getColumnIndex("answer")));
							   	    	question.setChapter(cursor1.getInt(cursor1.getColumnIndex("zhangjie")));
							      	    question.setExplain(cursor1.getString(cursor1.getColumnIndex("explan")));
							      	    question.setQuesId(cursor1.getInt(cursor1.getColumnIndex("quesid")));
							      	   
							      	    String strQa =cursor1.getString(cursor1.getColumnIndex("qa"))==null?"":cursor1.getString(cursor1.getColumnIndex("qa"));
							      	    String strQb = cursor1.getString(cursor1.getColumnIndex("qb"))==null?"":cursor1.getString(cursor1.getColumnIndex("qb"));
							      	    String strQc =cursor1.getString(cursor1.getColumnIndex("qc"))==null?"":cursor1.getString(cursor1.getColumnIndex("qc"));
							      	    String strQd = cursor1.getString(cursor1.getColumnIndex("qd"))==null?"":cursor1.getString(cursor1.getColumnIndex("qd"));
							      	    String strQe = cursor1.getString(cursor1.getColumnIndex("qe"))==null?"":cursor1.getString(cursor1.getColumnIndex("qe"));
							     	        
							      	    strQa=strQa.replaceAll("</?p[^>]*>", "<br>");
							      	    strQb=strQb.replaceAll("</?p[^>]*>", "<br>");
							      	    strQc=strQc.replaceAll("</?p[^>]*>", "<br>");
							      	    strQd=strQd.replaceAll("</?p[^>]*>", "<br>");
							      	    strQe=strQe.replaceAll("</?p[^>]*>", "<br>");
								      	  
							      	    question.setOptionA(strQa);
							      	    question.setOptionB(strQb);
							      	    question.setOptionC(strQc);
							      	    question.setOptionD(strQd);
							   	    	question.setOptionE(strQe);
							   	    	
							   	    	question.setUserAnswer(cursor1.getInt(cursor1.getColumnIndex("myanswer")));
							   	    	question.setFav(cursor1.getInt(cursor1.getColumnIndex("fav")));
							   	    	question.setLinkId(cursor1.getInt(cursor1.getColumnIndex("linkid")));
							   	    	question.selected=0;
							   	    	question.answered=false;
							   	    	question.tableName=tables[i];
							   	    	
							   	    	if(cursor1.getInt(cursor1.getColumnIndex("answer"))>10&&cursor1.getInt(cursor1.getColumnIndex("mode"))<3)
							   	    	{
							   	    		question.setMode(3);
							   	    		question.setModeName("多项选择题");
							   	    	}
							   	    	
							   	    	//按题号去重
							   	    	if(!bookList.contains(""+question.getQuesId()))
							   	    	{
							   	    		bookList.add(""+question.getQuesId());
							   	    		questions.add(question);
							   	    	}
						     	    }while(cursor1.moveToNext());
						     	      
							    }
							}
							catch(Exception ex)
							{
								
							}
							finally
							{
								if(cursor1 != null) 
								{
									try
									{
										cursor1.close();
										cursor1 = null;
									}
									catch(Exception e)
									{
										
									}
								}
							}	
					 
					}
			     }
				 
		        // An exit confirmed while loading ends the load here.
		        if(isFinishing())
		        	return;
		        ((MainApplication)getApplication()).setQuestions(questions);         
		        // Written on the loader thread. The pager's getCount reads it only after
		        // MSG_LOAD_DONE has been handled.
		        questionCount=questions.size(); 
		        
		        // An empty list posts MSG_EMPTY after 50 ms and skips the page restore below.
		        if(questionCount<=0)
		        {
	    			Message message=new Message();
				    message.what =  MSG_EMPTY;
				    handler.sendMessageDelayed(message,50); 
				    return;
		        }
		        
		        // These tests use the full mode value, not mode%100. For the listed modes
		        // startPage keeps the "page" extra, and every other mode restores the index saved
		        // under "pagenow_"+saveTag.
		        if(mode==6||mode==-1||mode==7||mode==9||mode==3||mode==30)
		        {
		        	 
		        }
		        else
		        {
		        	  //获取上次答完的索引
				      SharedPreferences mysharedpreferences =getSharedPreferences("myflag", Activity.MODE_PRIVATE);
				      startPage = mysharedpreferences.getInt("pagenow_"+saveTag, 0);        	
		        }
		        
	        	// A saved index past the end falls back to the first page. A saved 40 with 30
	        	// questions loaded opens page 0.
	        	if(startPage>questionCount-1)
	        		startPage=0;
	        	
				// The pager is built only after this message, on the main thread.
				Message message=new Message();
			    message.what =  MSG_LOAD_DONE;
			    message.arg1=startPage;
			    handler.sendMessageDelayed(message,50); 
			}
		}).start();

    
  
        // Buttons are wired right after the loader starts, so they can be tapped before loading
        // ends, hence the pagerAdapter checks inside them.
        LinearLayout prevButton = (LinearLayout) findViewById(R.id.btn_pre);
		LinearLayout nextButton = (LinearLayout) findViewById(R.id.btn_next);
		LinearLayout answerButton = (LinearLayout) findViewById(R.id.btn_answer);
		LinearLayout favButton = (LinearLayout) findViewById(R.id.btn_fav);
		LinearLayout pagesButton = (LinearLayout) findViewById(R.id.btn_pages);

		prevButton.setClickable(true);
		nextButton.setClickable(true);
		answerButton.setClickable(true);
		favButton.setClickable(true);
		pagesButton.setClickable(true);
		
		prevButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				// There is no readiness check here: currentIndex is 0 until the pager exists, so
				// an early tap only shows the first-question toast.
				previousPage();							
			}
		});

		nextButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// nextPage calls viewPager.setCurrentItem, and viewPager is assigned only in
				// setupPager.
				if(pagerAdapter!=null)
					nextPage();

			}
			
		});	
	
		answerButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {

				if(questions==null||questions.size()==0||pagerAdapter==null)
					return;
				
				boolean payApp=Page_Topic.this.getSharedPreferences("myflag",Activity.MODE_PRIVATE).getBoolean("payapp", false);
      		  
				// Answers are locked when payFlag is past freeLimit, or when the current question
				// has mode 5. This happens only when the app is unpaid and payMode%10 is 1.
				if((payFlag>freeLimit||questions.get(currentIndex).getMode()==5)&&!payApp&&AppConfig.payMode%10==1)
				{
              		   showPayPopup(Page_Topic.this,Page_Topic.this.findViewById(R.id.topbanner),
              				   "查看答案解析需要开通VIP权限.<br>开启权限后将解除所有限制！<br><br><font color=#cb3725>"+PayConfig.orderNo+"</font>"); 
					return;
				}
				
				// Flips showAnswer and its icon. The rebuild below recreates each visible fragment
				// with the new value.
				if(showAnswer)
				{
					showAnswer = false;
		    		((ImageView)findViewById(R.id.imageview_answer)).setImageResource(R.drawable.tab_icon1);
				}
				else
				{
					showAnswer = true;
		        	((ImageView)findViewById(R.id.imageview_answer)).setImageResource(R.drawable.tab_icon1_p);
				}
				JNIUtils.a(Page_Topic.this);
				// getItemPosition returns POSITION_NONE for QuestionFragment2, so this recreates
				// every live fragment instead of keeping the old ones.
				pagerAdapter.notifyDataSetChanged();
	
			}
			
		});
		
		favButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {

				if(questions==null||questions.size()==0||pagerAdapter==null)
					return;
				
				// Updates the row in the question's own source table by id, then the in-memory
				// flag and the icon, so both stay in step.
				if(questions.get(currentIndex).getFav()==0)
				{
					updateFavorite(questions.get(currentIndex).tableName, 1, questions.get(currentIndex).getId());
		        	questions.get(currentIndex).setFav(1);
		        	((ImageView)findViewById(R.id.imageview_fav)).setImageResource(R.drawable.tab_icon0_p);
		        	showToast("已经加入收藏！");
				}
				else
				{
					updateFavorite(questions.get(currentIndex).tableName, 0, questions.get(currentIndex).getId());
		        	questions.get(currentIndex).setFav(0);
		        	((ImageView)findViewById(R.id.imageview_fav)).setImageResource(R.drawable.tab_icon0);
		        	showToast("已经取消收藏！");        	
				}			
			}		
		});
		
		pagesButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(questions==null||questions.size()==0||pagerAdapter==null)
					return;				
				// Opens the answer grid anchored to the pages button.
				showQuestionGrid(Page_Topic.this,findViewById(R.id.btn_pages));
			}
		});
		//退出
		ImageButton sbtn = (ImageButton) this.findViewById(R.id.ImageButton_back);
		sbtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{				
				// Back also leads here through onKeyDown, so both exits share the same confirm
				// popup.
				showExitPopup(Page_Topic.this,findViewById(R.id.topbanner));
			}
		});
		
		
		//夜间模式
		ImageButton btn_night = (ImageButton) this.findViewById(R.id.nightmode);
		btn_night.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if(questions==null||questions.size()==0||pagerAdapter==null)
					return;
				// Applies the colors, saves "nightmode" in "myflag" and updates
				// AppConfig.nightMode, then rebuilds the fragments so they are drawn again.
				SharedPreferences.Editor sharedata = getSharedPreferences("myflag", 0).edit();
				if(AppConfig.nightMode)
				{
					applyNightMode(false);
					sharedata.putBoolean("nightmode",false);
					AppConfig.nightMode=false;
					ImageButton article_btn_mode = (ImageButton) view;
					article_btn_mode.setImageResource(R.drawable.btn_night);
				}
				else
				{
					applyNightMode(true);
				    sharedata.putBoolean("nightmode",true);
				    AppConfig.nightMode=true;
				    ImageButton article_btn_mode = (ImageButton) view;
				    article_btn_mode.setImageResource(R.drawable.btn_sun);
				}
				sharedata.commit();
				pagerAdapter.notifyDataSetChanged();
			}
		});
		
		//字体
		ImageButton btn_font = (ImageButton) this.findViewById(R.id.fontmode);
		btn_font.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(questions==null||questions.size()==0||pagerAdapter==null)
					return;
				
				showFontPopup(Page_Topic.this,findViewById(R.id.fontmode));
			}
		});
		
		scaleButton = (ImageButton) findViewById(R.id.btn_scale);
		scaleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) 
			{
				// Collapsed height is 60 dp and expanded height is 4/7 of screenHeight. With
				// density 2 the panel collapses to 120 px, and with screenHeight 1920 it expands
				// to 1920/7*4 = 274*4 = 1096 px, because the integer division runs first.
				RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)itemLayout.getLayoutParams();
				if(p.height>(int)(AppConfig.density*60f))
				{
					p.height = (int)(AppConfig.density*60f);
					((ImageButton) view).setImageResource(R.drawable.ico_dropbig);
				}
				else
				{
					p.height=AppConfig.screenHeight/7*4;
					((ImageButton) view).setImageResource(R.drawable.ico_dropsmall);
				}
				itemLayout.setLayoutParams(p);
			}
		});
		
    }
	
	
	/**
	 * Sets the page and banner colors and the icons for the chosen theme. If a stem is already
	 * loaded, it reloads it with the matching body color.
	 */
	private void applyNightMode(boolean dark)
	{
		String bg="#ffffff";
		if(dark)
		{
			RelativeLayout v=(RelativeLayout)findViewById(R.id.page);						
			v.setBackgroundColor(getResources().getColor(R.color.bg_page_night)); 
			
			LinearLayout t=(LinearLayout)findViewById(R.id.topbanner);
			t.setBackgroundColor(getResources().getColor(R.color.topbanner_night));
			
			((ImageButton)findViewById(R.id.fontmode)).setImageResource(R.drawable.btn_font_night);
			((ImageButton)findViewById(R.id.nightmode)).setImageResource(R.drawable.btn_sun);
			
			((LinearLayout)findViewById(R.id.botbanner)).setBackgroundColor(getResources().getColor(R.color.topbanner_night));
			((LinearLayout)findViewById(R.id.btn_pages)).setBackgroundResource(R.drawable.ico_imgbgr_night); 
			((TextView)findViewById(R.id.pages)).setTextColor(getResources().getColor(R.color.color_wihte2));
			
			bg="#00618b";
		}
		else
		{
			RelativeLayout v=(RelativeLayout)findViewById(R.id.page);
			v.setBackgroundColor(getResources().getColor(R.color.bg_page_sunny));
			
			LinearLayout t=(LinearLayout)findViewById(R.id.topbanner);
			t.setBackgroundColor(getResources().getColor(R.color.topbanner));
			
			((ImageButton)findViewById(R.id.fontmode)).setImageResource(R.drawable.btn_font);
			((ImageButton)findViewById(R.id.nightmode)).setImageResource(R.drawable.btn_night);
			((LinearLayout)findViewById(R.id.botbanner)).setBackgroundResource(R.drawable.bg_corner_all_white);
			((LinearLayout)findViewById(R.id.btn_pages)).setBackgroundResource(R.drawable.ico_imgbgr); 
			((TextView)findViewById(R.id.pages)).setTextColor(getResources().getColor(R.color.color_gray));
			
			bg="#ffffff";
		}

		// htmlContent stays empty until showQuestion loads a stem, so the first call from onCreate
		// skips the WebView.
		if(webView!=null&&!htmlContent.equals(""))
		{
		    if (Build.VERSION.SDK_INT >= 13) 
		    {
			    webView.loadDataWithBaseURL(null, buildHtml(htmlContent,bg), "text/html", "utf-8", null);
		    }
		    else
		    {
			    webView.loadData(URLEncoder.encode(buildHtml(htmlContent,bg)).replaceAll("\\+", " ") , "text/html; charset=utf-8", "utf-8");
		    }
		    // After loading new HTML, a reload is queued 200 ms later through MSG_RELOAD.
		    scheduleWebReload();
		}
	}
	
	/**
	 * Creates a new adapter on every call. setCurrentItem fires onPageSelected only when the item
	 * changes, so page 0 needs the direct showQuestion call while other pages get it from the
	 * listener.
	 */
	private void setupPager(int id) 
	{	
		viewPager = (ViewPager) findViewById(R.id.vPager);
		pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager()); 
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		viewPager.setCurrentItem(id);   
		if(id==0)
				showQuestion(id);
	}
	
	/**
	 * tableName is replaced in onCreate. currentIndex follows onPageSelected, and showAnswer is
	 * passed into each new fragment.
	 */
	String tableName="exam";
	private int questionCount=0;
	int currentIndex=0;
	int maxAttempts=3;
	boolean showAnswer=false;

	/**
	 * Supplies one fragment per loaded question.
	 */
	public  class QuestionPagerAdapter extends FragmentStatePagerAdapter 
    {   
		 public QuestionPagerAdapter(FragmentManager fm) 
         {   
			 super(fm);   
         }   

	     @Override
	     public Fragment getItem(int position) 
	     {
	    	 // Each fragment gets its position and the current showAnswer value at the moment it
	    	 // is created.
	    	 return QuestionFragment2.newInstance(position, showAnswer);
	     }
	     
         @Override   
         public int getCount() 
         {
        		 // Reads the count the loader stored, so it is 0 until loading finishes.
        		 return questionCount;   
         } 
         
         /**
          * Returning POSITION_NONE for QuestionFragment2 makes notifyDataSetChanged drop and
          * recreate those fragments. Other types keep the default handling.
          */
         @Override
         public int getItemPosition(Object object) 
         {
             String name = object.getClass().getName();
             if(name.equals(QuestionFragment2.class.getName()))
             {
                 return POSITION_NONE;
             }
             else if(name.equals(QuestionFragment2.class.getName()))
             {
                 return POSITION_NONE;
             }
             else
             {
                 return super.getItemPosition(object);
             }
         }
     }

	
	public class PageChangeListener implements OnPageChangeListener
	{   
		   
        @Override   
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
        { 
          
        }   
  
        @Override   
        public void onPageScrollStateChanged(int state) 
        {   
          
        }   
  
        @Override   
        public void onPageSelected(int position) 
        {   
        		// Saves the position under "pagenow_"+saveTag first, so reopening the same tag in
        		// a restoring mode lands on this page.
        		currentIndex=position;
        		savePageIndex(saveTag,currentIndex);
        		showQuestion(currentIndex);     
        }   
	} 
	
	/**
	 * htmlContent is the last stem body loaded. lastQuesId is the linkId of the stem now shown, so
	 * consecutive questions that share a stem do not reload it.
	 */
	private String htmlContent="";
	private int lastQuesId=-1;
	/**
	 * Refreshes the favorite icon and the page label, then shows, loads or hides the stem panel
	 * for the question at quesindex.
	 */
	private void showQuestion(int quesindex) 
	{
		if(questions.get(quesindex).getFav()==1)
    		((ImageView)findViewById(R.id.imageview_fav)).setImageResource(R.drawable.tab_icon0_p);
		else
    		((ImageView)findViewById(R.id.imageview_fav)).setImageResource(R.drawable.tab_icon0);
		
		// The label is 1-based: index 4 of 30 shows "5/30".
		pageLabel.setText((quesindex+1) + "/" + questionCount);
		
		if(questions.get(quesindex).getLinkId()!=-1)
		{
			itemLayout.setVisibility(View.VISIBLE);
			// Questions linked to 120, 120 and then 121 load the stem twice, once for 120 and once
			// for 121.
			if(lastQuesId!=questions.get(quesindex).getLinkId())
			{
				lastQuesId=questions.get(quesindex).getLinkId();
				String stem="";
				Cursor cursor=null;
		    	try 
		        {
		    		// The stem is the topquestion text of the row in the same table whose quesid
		    		// equals the linkId.
		    		cursor= database.rawQuery("select topquestion from  " + questions.get(quesindex).tableName+ "  where quesid ="+lastQuesId, null);
		    		if(cursor.moveToFirst())
		    		{
		    	   		stem=cursor.getString(cursor.getColumnIndex("topquestion"));
				    	
				    }
				} 
		        catch(Exception ex) 
		        {

				}
			    finally
			    {
				   	if (cursor != null) 
				   	{
				   		try
				   		{
				   			cursor.close();
				   		}
				   		catch(Exception e)
				   		{
				   			
				   		}
			    	}
			    }
		    	// A missing row or a null column leaves stem empty, and the panel shows an empty
		    	// page.
		    	if(stem==null)
		    		stem="";
		    	
		    	// An image base is built from AppConfig.baseUrl by adding a host prefix after the
		    	// scheme, and it replaces a fixed image prefix in the stem. A fixed numbering span
		    	// is removed, and three <br> pad the end.
		    	String imageBaseUrl=AppConfig.baseUrl.replace("http://", "http://img3.");
		    	stem=stem.replace("<span style=\"color:#000000; \"> 1、</span>","");
		        htmlContent=stem.replace("http://questions.example/",
		        		imageBaseUrl)+"<br><br><br>";
		        
		        // The body color follows the current night setting, matching what applyNightMode
		        // uses.
		        String bg="#ffffff";
				if(AppConfig.nightMode)
				{
					bg="#00618b";
				}
				else
				{
					bg="#ffffff";
				}
		      
		        // From API 13 the raw HTML is loaded as it is; below that it is URL-encoded first and
		        // replaceAll turns the encoder's '+' back into spaces (a literal '+' is %2B).
		        if (Build.VERSION.SDK_INT >= 13) 
		        {
					webView.loadDataWithBaseURL(null, buildHtml(htmlContent,bg), "text/html", "utf-8", null);
		        }
		        else
		        {
					webView.loadData(URLEncoder.encode(buildHtml(htmlContent,bg)).replaceAll("\\+", " ") , "text/html; charset=utf-8", "utf-8");
		        }
		        
				scheduleWebReload();
			}
		}
		else
		{
			// lastQuesId is kept while the panel is hidden, so returning to a question with the
			// same stem reuses what the WebView already holds.
			itemLayout.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Queues MSG_RELOAD after 200 ms. The handler then reloads the stem WebView.
	 */
	public void scheduleWebReload()
	{
		Message message=new Message();
	    message.what =  MSG_RELOAD;
		handler.sendMessageDelayed(message,200);
	}
	
	
	/**
	 * Wraps the body in a page with a fixed-width, non-zoomable viewport, images capped at 100%
	 * width, line height 1.5 and the given background color.
	 */
	private String buildHtml(String contentPost,String bg)
	{
		String head="<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> "+
				"<style>img{max-width: 100%; width:auto; height:auto;}" +
		        ".bak{line-height:1.5; background-color:"+bg+"}</style></head>";
		contentPost = "<html>"+head+"<body class=\"bak\">" + contentPost + "</body></html>";
		
		return contentPost;
	}
	
	/**
	 * JNIUtils.a is called when currentIndex is 1, 4, 7 and so on. On the last question it only
	 * shows a toast.
	 */
	public void nextPage()
	{
		if(currentIndex % 3==1)
		{
        	 JNIUtils.a(this);
		}
		
  	  	if (currentIndex < questionCount - 1) 
  	  	{
  	  		viewPager.setCurrentItem(currentIndex + 1);
  	  	} 
  	  	else
  	  	{
  	  		showToast("这是最后一题！");
  	  	}
	}
	
	/**
	 * On the first question it only shows a toast. Otherwise the pager moves back and
	 * onPageSelected does the rest.
	 */
	public void previousPage()
	{
	  	if (currentIndex > 0) 
	  	{
	  		viewPager.setCurrentItem(currentIndex - 1);
	  	} 
	  	else
	  	{
			showToast("这是第一题！");
		}		
	}
		
	/**
	 * Posts message 1 after 500 ms. Handler case 1 then decides between nextPage and the pay
	 * popup.
	 */
	public void scheduleLimitCheck()
	{
		Message message=new Message();
	    message.what =  1;
		handler.sendMessageDelayed(message,500); 
	}
	
	public void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	//显示是否购买
	public void showPayPopup(final Context context, View parent,String content)
	{  
	   // Full-screen, focusable popup showing the given HTML text, with a continue button, a
	   // button that opens the payment screen and a close icon.
	   LayoutInflater layoutInflater =   
	    (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);   
	   View popupView = layoutInflater.inflate(R.layout.popup_pay, null ,false);
	   
       // The non-null background lets the popup take touches outside it and the back key on older
       // platform versions.
       final PopupWindow popmarket = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
	   
	   // Touches that no child button takes reach this listener and dismiss the popup. Returning
	   // false leaves the event unconsumed.
	   popupView.setOnTouchListener(new OnTouchListener() 
	    {  
		   @Override  
		   public boolean onTouch(View v, MotionEvent event)   
		   {  
			   popmarket.dismiss();    
			   return false;  
		   }   
	   }); 
	  
	   popmarket.setAnimationStyle(R.style.PopupAnimation_alpha); 
	   popmarket.setBackgroundDrawable(new BitmapDrawable());
	   popmarket.showAtLocation(parent,Gravity.CENTER,0, 0);
	   
	   Button btnOk = (Button)popupView.findViewById(R.id.btnOk);
	   // Continue still calls nextPage, so this popup does not itself stop the move to the next
	   // question.
	   btnOk.setText("继续做题");
       btnOk.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {       
		    	nextPage();
		    	popmarket.dismiss();
		     }
		    }); 
       
	   Button btnBack = (Button)popupView.findViewById(R.id.btnBack);
	   // Opens PayActivityV2 and leaves the popup showing.
	   btnBack.setText("开启权限");
       btnBack.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {       
		    	Intent intent = new Intent();
		        intent.setClass(Page_Topic.this, PayActivityV2.class);
		    	startActivity(intent);

		     }
		    }); 
       
	   RelativeLayout outside=(RelativeLayout)popupView.findViewById(R.id.out);
	   // Dismisses only on the back key's down event, and returns false so the event is not
	   // consumed.
	   outside.setOnKeyListener(new OnKeyListener() {
		   @Override
		   public boolean onKey(View v, int keyCode, KeyEvent event) {

		    if (event.getAction() == KeyEvent.ACTION_DOWN) {

			    if (keyCode == KeyEvent.KEYCODE_BACK) {
			    	popmarket.dismiss();
			    }
		    }
		    return false;
		   }
		   });
	   
       ImageView ivCancel = (ImageView)popupView.findViewById(R.id.ivCancel);
       ivCancel.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {       
		    	popmarket.dismiss();
		     }
		    }); 

       TextView tv = (TextView) popupView.findViewById(R.id.content);
       // The text is parsed as HTML, so the <br> and font tags in the callers' messages are
       // rendered.
       tv.setText(Html.fromHtml(content));
	}
			
	//显示答题的卡的选项
	public void showQuestionGrid(final Context context,View parent)
	{    
	   // Answer-card popup: a grid of the loaded questions that jumps to the one tapped.
	   LayoutInflater layoutInflater =   
	    (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);   
	   View popupView = layoutInflater.inflate(R.layout.popup_exam, null ,false);
	   
       final PopupWindow popmarket = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
	   
	   popmarket.setAnimationStyle(R.style.PopupAnimation_alpha); 
	   popmarket.setBackgroundDrawable(new BitmapDrawable());
	   popmarket.showAtLocation(parent,Gravity.BOTTOM,0, 0);
	    
	   GridView itemlist = (GridView)popupView.findViewById(R.id.examitem);
	   itemlist.setSelector(new ColorDrawable(Color.TRANSPARENT));
	   
	   // Eight columns, built on the same questions list the pager uses.
	   itemlist.setNumColumns(8);
	   QuestionGridAdapter itemlistAdapter = new QuestionGridAdapter(this,questions);
	   itemlist.setAdapter(itemlistAdapter);
	   
	   // Scrolls the grid so the current question is in view.
	   itemlist.setSelection(currentIndex);
	
	   itemlist.setOnItemClickListener(new OnItemClickListener() 
	   {
		   @Override
		   public void onItemClick(AdapterView<?> parentView, View view, int position, long id) 
		   {  
			   popmarket.dismiss();
		   	   // setCurrentItem fires onPageSelected, which saves the index and refreshes the
		   	   // page.
		   	   viewPager.setCurrentItem(position);
		   } 
	   }); 
	   
	   popupView.setOnTouchListener(new OnTouchListener()
	     {
	      @Override
	      public boolean onTouch(View v, MotionEvent event) {
	       popmarket.dismiss();
	       return false;
	      }
	     });
	   // Returns true for every key, so all keys are consumed while the grid has focus, and back
	   // also dismisses it.
	   popupView.setOnKeyListener(new OnKeyListener() {
		   @Override
		   public boolean onKey(View v, int keyCode, KeyEvent event) {

		    if (keyCode ==KeyEvent.KEYCODE_BACK) {
		    	popmarket.dismiss();
		    }
		    return true;
		   }
		   });

	   
       
	   ImageButton ibtnexit = (ImageButton)popupView.findViewById(R.id.exit);
	   ibtnexit.setOnClickListener(new OnClickListener() {   
		    public void onClick(View v) {  
		    	popmarket.dismiss();
		    }
	   });
       
	}
	
	
	/**
	 * Callers pass saveTag, so the key is "pagenow_"+saveTag in the "myflag" file.
	 */
	public void savePageIndex(String tableName,int pageIndex)
	{
		SharedPreferences.Editor sharedata = 
    			getSharedPreferences("myflag", 0).edit();
		sharedata.putInt("pagenow_"+tableName, pageIndex);		      										         
 		sharedata.commit();
	}
	
	/**
	 * Saves the answered count under "donenum_"+the given tag in "myflag".
	 */
	public void saveDoneCount(String tableName,int pageIndex)
	{
		SharedPreferences.Editor sharedata = 
    			getSharedPreferences("myflag", 0).edit();
		sharedata.putInt("donenum_"+tableName, pageIndex);		      										         
 		sharedata.commit();
	}
	
	 /**
	  * Sets fav on the row with this id. It returns true when at least one row changed, and the
	  * favorite button ignores the result.
	  */
	 public boolean updateFavorite(String table,int fav,int id) 
	 {
	        ContentValues args = new ContentValues();       
	        args.put("fav",fav);
	        
	        return this.database.update(table, args,"id="+id, null)>0;
	 }

	 
	//字体大小窗口
	@SuppressLint("InflateParams")
	public void showFontPopup(final Context context,View parent)
	{  
	   // Small popup offering four font sizes. Each choice applies the size and then dismisses.
	   LayoutInflater layoutInflater =(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);   
	   View popupView = layoutInflater.inflate(R.layout.popup_fontmode, null ,false);
	   
       final PopupWindow popmarket = new PopupWindow(popupView, 
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,true);
	   
	   popmarket.setAnimationStyle(R.style.PopupAnimation_alpha); 
	   popmarket.setBackgroundDrawable(new BitmapDrawable());
	   popmarket.showAtLocation(parent,Gravity.CENTER,0, 0);
	   popupView.setOnKeyListener(new OnKeyListener() {
		   @Override
		   public boolean onKey(View v, int keyCode, KeyEvent event) {

		    if (keyCode ==KeyEvent.KEYCODE_BACK) {
		    	popmarket.dismiss();
		    }
		    // Consumes every key while the popup has focus, and back also dismisses it.
		    return true;
		   }
		   });
	   
	   Button btnlittle = (Button)popupView.findViewById(R.id.btn_small);
	   Button btnmiddle = (Button)popupView.findViewById(R.id.btn_middle);
	   Button btnbig = (Button)popupView.findViewById(R.id.btn_big);
	   Button btnmore =(Button)popupView.findViewById(R.id.btn_huge);
	
	   btnlittle.setOnClickListener(new OnClickListener() {
		   public void onClick(View v) {

				// The four buttons map to 14, 16, 18 and 22.
				setFontSize(14);
				popmarket.dismiss();
		    } 
	   });
	   btnmiddle.setOnClickListener(new OnClickListener() {
		   public void onClick(View v) {
			   
				setFontSize(16);
				popmarket.dismiss();
		    } 
	   });
	   btnbig.setOnClickListener(new OnClickListener() {
		   public void onClick(View v) {
			   
				setFontSize(18);
				popmarket.dismiss();
		    } 
	   });
	   btnmore.setOnClickListener(new OnClickListener() {
		   public void onClick(View v) {
			   
				setFontSize(22);
				popmarket.dismiss();
		    } 
	   });

	}
	
	/**
	 * Stores the size in AppConfig and in "myflag" under "fontsize", then rebuilds the fragments.
	 * The font button's check means pagerAdapter is set when this runs.
	 */
	@SuppressLint("InflateParams")
	private void setFontSize(float size) 
	{
		AppConfig.fontSize=size;
	    SharedPreferences.Editor sharedata = getSharedPreferences("myflag", 0).edit();
		sharedata.putFloat("fontsize",size);		      										         
 		sharedata.commit();
 		
		pagerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Full-screen confirm popup. Confirming saves progress and closes the screen, and the back
	 * button only closes the popup.
	 */
	public void showExitPopup(final Context context, View parent)
	{  
	   LayoutInflater layoutInflater =   
	    (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);   
	   View popupView = layoutInflater.inflate(R.layout.popup_exit, null ,false);
	   
       final PopupWindow popmarket = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
	   
	   popupView.setOnTouchListener(new OnTouchListener() 
	    {  
		   @Override  
		   public boolean onTouch(View v, MotionEvent event)   
		   {  
		    // 如果点击了popupwindow的外部，popupwindow也会消失
			   popmarket.dismiss();    
			   return false;  
		   }   
	   }); 
	   
	   popmarket.setAnimationStyle(R.style.PopupAnimation_alpha); 
	   popmarket.setBackgroundDrawable(new BitmapDrawable());
	   popmarket.showAtLocation(parent,Gravity.CENTER,0, 0);
	   
	   Button btnOk = (Button)popupView.findViewById(R.id.btnOk);
       btnOk.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {       
		    	// finish() only schedules teardown, so the code below still runs. The answered
		    	// count is taken before the list is cleared, and the list is then set to null;
		    	// while the loader thread still fills it (no pager yet) it is left alone.
		    	finish();
		    	popmarket.dismiss();
		    	
		    	if(database!=null)
		    	{
		    		database.close();
		    		database=null;
		    	}
		    	
		        if(questions!=null&&pagerAdapter!=null)
		        {
		      	  int count=0;
		      	  // Counts questions whose userAnswer is not -1 in the loaded list. With 30 loaded
		      	  // and 12 answered it stores 12 under "donenum_"+saveTag.
		      	  for(int i=0;i<questionCount;i++)
		      	  {
			      	  if(questions.get(i).getUserAnswer()!=-1)
			      	      count++;
		      	  }
		      	  saveDoneCount(saveTag,count);
	          	  
			      questions.clear();
			      questions=null;
		      }
		     }
		    }); 
       
	   Button btnBack = (Button)popupView.findViewById(R.id.btnBack);
       btnBack.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {       
		    	// Cancel just closes the popup and the activity keeps running.
		    	popmarket.dismiss();
		     }
		    }); 
	}
	
	/**
	 * When "payapp" is set, it compares the "qixiandate" expiry, in yyyy-MM-dd form, with today.
	 * An expiry three days in the past gives -3 and clears the pay keys, while an expiry of today
	 * gives 0 and keeps them. A ParseException leaves the value at 0, so nothing is cleared.
	 */
	private void checkPayExpiry()
	{
	    //检查是否到期
        SharedPreferences mysharedpreferences =getSharedPreferences("myflag", Activity.MODE_PRIVATE);
        String qixian=mysharedpreferences.getString("qixiandate", null);
        boolean payApp=mysharedpreferences.getBoolean("payapp", false);
        if(payApp)
        {
            int dayeExpire=0;
        	try{
        		SimpleDateFormat mdate=new SimpleDateFormat("yyyy-MM-dd");
        		Date firstDate=mdate.parse(qixian);
        		Date lastDate=new Date();
        		dayeExpire=daysBetween(lastDate,firstDate);
        		}
        	catch(ParseException ex)
        		{
        		   System.out.println(ex.getMessage());
        		}
        		
        		if(dayeExpire<0)
        		{
					SharedPreferences.Editor sharedata = mysharedpreferences.edit();
					sharedata.putBoolean("payapp",false);
					sharedata.putString("qixiandate",null);
					sharedata.putString("WXOutTradNo",null);
					sharedata.putString("ZFBOutTradNo",null);		      										         
					sharedata.commit();
        		}
        }
	}
	
	/**
	 * Truncates both dates to local midnight and divides the millisecond difference by 86,400,000.
	 * The result is positive when lastDate is later: today 18:00 to tomorrow 01:00 gives 1.
	 */
	int daysBetween(Date firstDate,Date lastDate)         
	{
		Calendar firstcal=Calendar.getInstance();
		firstcal.setTime(firstDate);
		firstcal.set(Calendar.HOUR_OF_DAY, 0);
		firstcal.set(Calendar.MINUTE, 0);
		firstcal.set(Calendar.SECOND, 0);
		firstcal.set(Calendar.MILLISECOND, 0);
		
		Calendar lastcal=Calendar.getInstance();
		lastcal.setTime(lastDate);
		lastcal.set(Calendar.HOUR_OF_DAY, 0);
		lastcal.set(Calendar.MINUTE, 0);
		lastcal.set(Calendar.SECOND, 0);
		lastcal.set(Calendar.MILLISECOND, 0);
		return (int) ((lastcal.getTime().getTime()-firstcal.getTime().getTime())/86400000);
	}

	/**
	 * Reports the page start and the resume to the analytics helper after the base onResume.
	 */
	@Override
    protected void onResume() 
	{
        super.onResume();
        AnalyticsHelper.onPageStart("Page_Topic");
        AnalyticsHelper.onResume(this);
    }
    
    /**
     * The first back press, with repeat count 0, opens the exit popup. The base handler is not
     * called for any key, and false is returned in every case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        { 
        	showExitPopup(this,this.findViewById(R.id.topbanner));  
        	return false;
        } 

        return false;
    }

	/**
	 * Reports the page end and the pause to the analytics helper after the base onPause.
	 */
	@Override
    public void onPause() 
	{
        super.onPause();
        AnalyticsHelper.onPageEnd("Page_Topic");
        AnalyticsHelper.onPause(this);
    }

}
