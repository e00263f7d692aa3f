/*
 * Runs a timed exam of questions drawn from the local exam database, or, when mode is 999, replays
 * a saved answer sheet in the same pager. onCreate opens the database and starts a loader thread
 * that fills questions and questionCount. That thread then posts msgLoadDone to the main-thread
 * handler, which starts the countdown and builds the ViewPager. Most control goes through that
 * handler as message codes: countdown ticks, time-up, submission, delayed next-question and
 * WebView reloads. The loader, countdown and UI share questions, questionCount, submitted,
 * startTime and remainingMillis. Pager navigation, theme and font changes rely on setupPager
 * having run.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.Question;
import analytics.AnalyticsHelper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class Page_Exam3 extends FragmentActivity 
{

	/**
	 * Holds the loading spinner; hidden once the loader reports msgLoadDone.
	 */
	private LinearLayout progressLayout;
	private AnimationDrawable loadingAnimation;
	android.os.Handler handler;
	private SQLiteDatabase database;
	/**
	 * Message codes dispatched in handleMessage; only their distinctness from each other, from 1,
	 * msgLoadDone and msgReload matters.
	 */
	final int msgTick = 1929;
	final int msgSubmit = 1928;
	final int msgTimeUp = 1927;
	final int msgTooManyErrors = 1926;
	boolean loaded = false;
	QuestionPagerAdapter pagerAdapter;  
	private ViewPager viewPager;
	/**
	 * Page count for the adapter and bounds for navigation; written by the loader thread and 0
	 * until it finishes.
	 */
	private int questionCount = 0;
	/**
	 * Link id of the shared question stem now shown in the WebView; starting at -1 makes the first
	 * linked question always load its stem.
	 */
	private int currentQuestionId = -1;
	/**
	 * Pager position, kept current by PageChangeListener and read by nextQuestion and
	 * previousQuestion.
	 */
	int currentIndex = 0;
	int maxErrors = 3;
	List<Question> questions;
	/**
	 * SQL fragment restricting exam rows to the chosen subject and its child classes, built on the
	 * loader thread.
	 */
	private String classWhereClause;
	WebView questionWebView;
	RelativeLayout itemLayout;
	TextView pageLabel;
	TextView timerView;
	TextView titleView;
	/**
	 * Set when loading finishes; both the countdown display and the elapsed time on submission are
	 * measured from it.
	 */
	long startTime = 0;
	/**
	 * Starts positive so the countdown loop runs at least until the first tick recomputes it; the
	 * thread stops once it reaches 0 or less.
	 */
	long remainingMillis = 10000;
	/**
	 * Set by time-up, too-many-errors, submission, exit and review mode; it ends the countdown
	 * loop and is passed to each new fragment.
	 */
	boolean submitted = false;
	final int msgLoadDone = 0x106;
	final int msgReload = 0x108;
	/**
	 * Two hours in milliseconds (2 × 3600 × 1000).
	 */
	long examDuration = 7200000;
	/**
	 * 999 selects review of a saved answer sheet; any other value builds a new exam.
	 */
	int mode;	
	/**
	 * Saved sheet in the form "id,answer|id,answer", read only in mode 999.
	 */
	String examData = null;
	ImageButton scaleButton;

	@SuppressLint({"HandlerLeak", "NewApi"})
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		MainApplication.getInstance().addActivity(this);
		setContentView(R.layout.page_exam3);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		applyTheme(AppConfig.nightMode);
		// With no database the activity shows a toast and finishes before any view or thread is
		// set up.
		database = AppConfig.openDatabase(this);
		if (database == null) 
		{
			Toast.makeText(this, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		examDuration = 7200000;
		itemLayout = (RelativeLayout) findViewById(R.id.item);
		questionWebView = (WebView) findViewById(R.id.topquestion); 
		questionWebView.getSettings().setDefaultTextEncodingName("utf-8");
		// TEXT_AUTOSIZING exists only from API 19, so older devices use NORMAL.
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			questionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}
		else {
			questionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		}
		progressLayout = (LinearLayout) findViewById(R.id.progress);
		View animatorView = findViewById(R.id.pb);
		animatorView.setVisibility(View.VISIBLE);		
		// The background of the pb view must be an AnimationDrawable, or this cast throws.
		loadingAnimation = (AnimationDrawable) animatorView.getBackground();
		loadingAnimation.start();
		
		Bundle bundle = this.getIntent().getExtras();
		// The starting intent must carry extras; getExtras returns null otherwise and the next
		// call throws.
		mode = bundle.getInt("mode", 1);
		examData = bundle.getString("data");
		questions = new ArrayList<Question>();
		classWhereClause = "";
		
		// A reviewed sheet cannot be submitted again, so the submit button is hidden.
		if (mode == 999) {
			Button jiaoquan = (Button) findViewById(R.id.jiaoquan);
			jiaoquan.setVisibility(View.GONE);
		}
		
		// Created on the main thread, so every message below is handled there even when sent from
		// the loader or countdown threads.
		handler = new android.os.Handler() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void handleMessage(android.os.Message msg) {
				// Code 1 comes from scheduleNext, 500 ms after it is called.
				if (msg.what == 1) {
					nextQuestion();					
				}
				else if (msg.what == msgReload) {
					questionWebView.reload();					
				}
				else if (msg.what == msgLoadDone) {					
					if (questions == null) return; // the exam was left while it loaded
					// Order matters: startTime is set before the countdown thread starts, and
					// pageLabel is found before setupPager calls showQuestion.
					loadingAnimation.stop();
					progressLayout.setVisibility(View.GONE);				
					timerView = (TextView) findViewById(R.id.fenlei_name);
					startTime = System.currentTimeMillis();
					new CountdownThread().start();
					pageLabel = (TextView) findViewById(R.id.pages);
					setupPager(0);	
				}
				else if (msg.what == msgTimeUp) {
					// Dialog mode 2 hides the back button; its OK button posts msgSubmit.
					submitted = true;
					showConfirmDialog(Page_Exam3.this, findViewById(R.id.btn_pages), "您已经用完了考试时间，请交卷！", 2);
				}
				else if (msg.what == msgTooManyErrors) {
					submitted = true;
					showConfirmDialog(Page_Exam3.this, findViewById(R.id.btn_pages), "你已经错了6道题，考试不及格！！！", 2);
				}
				else if (msg.what == msgSubmit) {
					submitted = true;
					//计算成绩
					long elapsedTime = (System.currentTimeMillis() - startTime) / 1000;
					long secondsCounter = elapsedTime % (24 * 3600);
					long hours = secondsCounter / 3600;
					secondsCounter %= 3600;
					long minutes = secondsCounter / 60;
					secondsCounter %= 60;
					long seconds = secondsCounter;
					String times = hours + ":" + padTwo(String.valueOf(minutes)) + ":" + padTwo(String.valueOf(seconds));	
					float score = 0;
					String data = "";
					// A question scores its own points only when the stored user answer equals the
					// correct answer. Each question also adds "id,answer" to data, joined by '|',
					// e.g. ids 12 and 40 answered 1 and -1 give "12,1|40,-1", the layout the mode
					// 999 loader splits.
					for (int i = 0; i < questions.size(); i++)
					{
						if (questions.get(i).getAnswer() == questions.get(i).getUserAnswer())
						{
							score += questions.get(i).getScore();
						}
						if (i == 0) {
							data += questions.get(i).getId() + "," + questions.get(i).getUserAnswer();
						}
						else {
							data += "|" + questions.get(i).getId() + "," + questions.get(i).getUserAnswer();
						}
						
					}
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");    
					String date = sDateFormat.format(new java.util.Date(System.currentTimeMillis()));
					// Score and time are stored as text, keyed by AppConfig.kemuId.
					saveResult(""+AppConfig.kemuId, ""+score, ""+times, date, data);          
					// This activity is not finished here, so onResume runs again when the result
					// page closes.
					Intent intent = new Intent();
					intent.setClass(Page_Exam3.this, Page_ExamResult.class);
					Bundle bundle = new Bundle();
					bundle.putFloat("score", score);
					bundle.putInt("mode", mode);
					bundle.putCharSequence("times", times);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				else if (msg.what == msgTick) {
					// Remaining time is the duration minus elapsed time, e.g. 7,200,000 − 65,000 =
					// 7,135,000 ms, shown as "1:58:55"; at zero or below the label keeps its last
					// value.
					remainingMillis = System.currentTimeMillis();
					remainingMillis = examDuration - (remainingMillis - startTime);
					if (remainingMillis > 0) {
						long secondsCounter = remainingMillis / 1000 % (24 * 3600);
						long hours = secondsCounter / 3600;
						secondsCounter %= 3600;
						long minutes = secondsCounter / 60;
						secondsCounter %= 60;
						long seconds = secondsCounter;
						String minuteText = padTwo(String.valueOf(minutes));
						String secondText = padTwo(String.valueOf(seconds));
						String times = hours + ":" + minuteText + ":" + secondText;
						timerView.setText(times);
					}
				}
			}
		};
		Runnable runnable;
		// Runs on its own thread; it must not touch views and reports back only through
		// msgLoadDone.
		runnable = new Runnable() {
			@Override
			public void run() {  
				Cursor myCursor = null;
				if (mode == 999) {
					// Marking the sheet as submitted makes fragments open in submitted state and
					// ends the countdown after its first tick without a time-up message.
					submitted = true;
					String ids = "";
					// examData must be non-null and each '|' entry must hold a comma, or the split
					// indexing throws on this thread.
					String[] values = examData.split("\\|");
					String[] questionIds = new String[values.length];
					String[] answers = new String[values.length];
					for (int i = 0; i < values.length; i++) 
					{
						questionIds[i] = values[i].split(",")[0];
						answers[i] = values[i].split(",")[1];
						if (i == 0) {
							ids += questionIds[i];
						}
						else {
							ids += "," + questionIds[i];
						}
					}
					List<Question> list = new ArrayList<Question>();
					try
					{
						//把题目ID加载到列表list
						myCursor = database.rawQuery("select * from exam where id in(" + ids + ")", null);
						// Counts matched rows; sheet ids missing from the table reduce it, so
						// trailing sheet entries are then skipped.
						questionCount = myCursor.getCount();
						if (myCursor.moveToFirst()) {
							for (int i = 0; i < questionCount; i++)
							{
								Question q = new Question();	
								q.setId(myCursor.getInt(myCursor.getColumnIndex("id")));
								q.setQuesId(myCursor.getInt(myCursor.getColumnIndex("quesid")));      
								q.setMode(myCursor.getInt(myCursor.getColumnIndex("mode")));
								q.setModeName(myCursor.getString(myCursor.getColumnIndex("modename")));
								q.setTopQuestion(myCursor.getString(myCursor.getColumnIndex("topquestion")));
								q.setQuestion(myCursor.getString(myCursor.getColumnIndex("question"))); 
								q.setAnswer(myCursor.getInt(myCursor.getColumnIndex("answer")));
								q.setChapter(myCursor.getInt(myCursor.getColumnIndex("zhangjie")));
								q.setExplain(myCursor.getString(myCursor.getColumnIndex("explan")));
								q.setQuesId(myCursor.getInt(myCursor.getColumnIndex("quesid")));
								// Null option columns become empty strings, then every opening or
								// closing p tag becomes a break, e.g. "<p>A</p>" → "<br>A<br>".
								String qa = myCursor.getString(myCursor.getColumnIndex("qa")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qa"));	
								String qb = myCursor.getString(myCursor.getColumnIndex("qb")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qb"));       
								String qc = myCursor.getString(myCursor.getColumnIndex("qc")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qc"));
								String qd = myCursor.getString(myCursor.getColumnIndex("qd")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qd"));
								String qe = myCursor.getString(myCursor.getColumnIndex("qe")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qe"));
								String reg = "</?p[^>]*>";
								qa = qa.replaceAll(reg, "<br>");
								qb = qb.replaceAll(reg, "<br>");
								qc = qc.replaceAll(reg, "<br>");
								qd = qd.replaceAll(reg, "<br>");
								qe = qe.replaceAll(reg, "<br>");
								q.setOptionA(qa);
								q.setOptionB(qb);
								q.setOptionC(qc);	
								q.setOptionD(qd);
								q.setOptionE(qe);
								q.setScore(1.0f);
								q.setUserAnswer(-1);
								q.setLinkId(myCursor.getInt(myCursor.getColumnIndex("linkid")));
								// Rows with an answer value above 10 and a mode below 3 are shown
								// as mode 3 with the multiple-choice label.
								if (myCursor.getInt(myCursor.getColumnIndex("answer")) > 10 && myCursor.getInt(myCursor.getColumnIndex("mode"))<3) {
									q.setMode(3);
									q.setModeName("多项选择题");		
								}
								list.add(q);
								myCursor.moveToNext();
							}
						}
					}catch(Exception e) {}
	    			finally {
	    				if(myCursor!=null) {try{myCursor.close();}catch(Exception e){}}
	    			}
					//根据列表list显示试题
					if (questions == null) return; // the exam was left while it loaded
					// For each sheet position in order, finds the row with that id, restores its
					// saved answer and appends it, so questions follows the sheet order.
					for (int i = 0; i < questionCount; i++){
						for (int x = 0; x < questionCount; x++){
							if (list.get(x).getId() == Integer.valueOf(questionIds[i]).intValue()){
								list.get(x).setUserAnswer(Integer.valueOf(answers[i]).intValue());
								//设置题目答案
								Question q = list.get(x);
								questions.add(q);
							}
						}
					}
				}
				else {
					
					// Maps each subject id to its rule string: comma-separated
					// "mode|count|score|name" entries, here 100 mode-1 questions at 1 point each.
					Map<String, String> map = new HashMap<String, String>();
					map.put(""+AppConfig.subjectIds[0], "1|100|1|单选题");   
					map.put(""+AppConfig.subjectIds[1], "1|100|1|单选题");   
					map.put(""+AppConfig.subjectIds[2], "1|100|1|单选题");
					
					// kemuId must be one of the three keys above. Any other key gives null here,
					// and the split throws on the loader thread.
					String[] rule = map.get(""+AppConfig.kemuId).split(",");
					
					//得到科目ID树并加载到classWhereClause中
					try
					{
						// Sets classWhereClause to "fatherid in(<kemuId>,<child ids>) "; with no child
						// row it is "fatherid in(<kemuId>) ".
						classWhereClause = "fatherid in(" + AppConfig.kemuId + ") ";
						myCursor = database.rawQuery("select * from class where fatherclassid ="+AppConfig.kemuId+" order by ID asc", null);
						if (myCursor.moveToFirst()) {
							classWhereClause = "fatherid in(" + AppConfig.kemuId;
			                // E.g. kemuId 5 with child classids 7 and 9 gives "fatherid in(5,7,9)
			                // ".
			                for (int i = 0; i < myCursor.getCount(); i++) {
								classWhereClause += "," + myCursor.getInt(myCursor.getColumnIndex("classid"));
								myCursor.moveToNext();
			                }
			                classWhereClause += ") ";
			            }
					}catch(Exception e) {}
	    			finally {
	    				if(myCursor!=null) {try{myCursor.close();}catch(Exception e){}}
	    			}
					
					//得到生成规则，并设置试题
	        		for(int i=0; i<rule.length; i++)
	                {
	        			// These parses sit outside the try, so a rule with fewer than four '|'
	        			// fields or a non-number ends the loader thread.
	        			int quesmode = Integer.valueOf(rule[i].split("\\|")[0]).intValue();
				        int quescount = Integer.valueOf(rule[i].split("\\|")[1]).intValue();//各题型的个数
						float quesscore = Float.parseFloat(rule[i].split("\\|")[2]);
						String quesmodename = rule[i].split("\\|")[3];
	        			try
						{
	        				// Rule mode 999 draws groups of linked questions rather than
	        				// standalone ones.
	        				if (quesmode == 999)
							{
	                			String sqlwhere="1=1";
		    					String sqli="";
								//获取符合条件的linkid
								sqli="select quesid from exam where linkid<>-1 and  linkid=quesid and "+classWhereClause+" order BY RANDOM()";
								myCursor = database.rawQuery(sqli, null);
								if (myCursor.moveToFirst()) {
									String linkIds = "linkid in(0";
									int count = 0;
									while(true)
									{
										int linkId = myCursor.getInt(myCursor.getColumnIndex("quesid"));
										//判断本组的小题数groupSize
										Cursor countCursor = database.rawQuery("select count(id) from exam where linkid="+linkId+" order BY quesid asc", null);
										int groupSize = 0;
										if (countCursor.moveToFirst()) {
											groupSize = countCursor.getInt(0);
											if (groupSize==quescount/3) {
												linkIds += "," + linkId;
												count ++;
											}
						                }
										countCursor.close();
										if(!myCursor.moveToNext() || count>=3) {
											sqlwhere = linkIds + ") ";
											break ;
										}
									}
			                }
								if(myCursor!=null)myCursor.close();

		    					
		    					//得到符合条件的题目ID
		    					sqli="select * from exam where " + sqlwhere + " order BY quesid asc";
		    	                myCursor = database.rawQuery(sqli, null);
		    					if (myCursor.moveToFirst())
		    					{
		                			//从ID列表里将题目分别加到列表questions
		    						for(int x=0;x<myCursor.getCount();x++)
		    	                	{ 
		    							Question q = new Question();
		    							q.setId(myCursor.getInt(myCursor.getColumnIndex("id")));
		    							q.setQuesId(myCursor.getInt(myCursor.getColumnIndex("quesid")));      
		    							q.setMode(myCursor.getInt(myCursor.getColumnIndex("mode")));
		    							q.setModeName(myCursor.getString(myCursor.getColumnIndex("modename")));
		    							q.setTopQuestion(myCursor.getString(myCursor.getColumnIndex("topquestion")));
		    							q.setQuestion(myCursor.getString(myCursor.getColumnIndex("question"))); 
		    							q.setAnswer(myCursor.getInt(myCursor.getColumnIndex("answer")));
		    							q.setChapter(myCursor.getInt(myCursor.getColumnIndex("zhangjie")));
		    							q.setExplain(myCursor.getString(myCursor.getColumnIndex("explan")));
		    							q.setQuesId(myCursor.getInt(myCursor.getColumnIndex("quesid")));
		    							String qa = myCursor.getString(myCursor.getColumnIndex("qa")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qa"));	
		    							String qb = myCursor.getString(myCursor.getColumnIndex("qb")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qb"));       
		    							String qc = myCursor.getString(myCursor.getColumnIndex("qc")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qc"));
		    							String qd = myCursor.getString(myCursor.getColumnIndex("qd")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qd"));
		    							String qe = myCursor.getString(myCursor.getColumnIndex("qe")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qe"));
		    							String reg = "</?p[^>]*>";
		    							qa = qa.replaceAll(reg, "<br>");
		    							qb = qb.replaceAll(reg, "<br>");
		    							qc = qc.replaceAll(reg, "<br>");
		    							qd = qd.replaceAll(reg, "<br>");
		    							qe = qe.replaceAll(reg, "<br>");
		    							q.setOptionA(qa);
		    							q.setOptionB(qb);
		    							q.setOptionC(qc);	
		    							q.setOptionD(qd);
		    							q.setOptionE(qe);
		    							q.setScore(quesscore);
		    							q.setUserAnswer(-1);//恢复设置用户结果默认
		    							q.setLinkId(myCursor.getInt(myCursor.getColumnIndex("linkid")));
		    							if (myCursor.getInt(myCursor.getColumnIndex("answer")) > 10 && myCursor.getInt(myCursor.getColumnIndex("mode"))<3) {
		    								q.setMode(3);
		    								q.setModeName("多项选择题");		
		    							}					
		    							questions.add(q); 
		    							myCursor.moveToNext();
		    	                	}
		    					}
		    				if(myCursor!=null)myCursor.close();										
							}
	        				else
	        				{
	        					//得到符合条件的题目ID
	        					myCursor = database.rawQuery("select * from exam where "+classWhereClause+" and mode="+quesmode+" and linkid=-1 order BY RANDOM() LIMIT "+quescount, null);
	        					//从ID列表里将题目分别加到列表questions
	    						if (myCursor.moveToFirst())
	    						{
	    							for(int x=0;x<myCursor.getCount();x++)
	        	                	{ 
	        							Question q = new Question();
	        							q.setId(myCursor.getInt(myCursor.getColumnIndex("id")));
	        							q.setQuesId(myCursor.getInt(myCursor.getColumnIndex("quesid")));      
	        							q.setMode(myCursor.getInt(myCursor.getColumnIndex("mode")));
	        							q.setModeName(myCursor.getString(myCursor.getColumnIndex("modename")));
	        							q.setTopQuestion(myCursor.getString(myCursor.getColumnIndex("topquestion")));
	        							q.setQuestion(myCursor.getString(myCursor.getColumnIndex("question"))); 
	        							q.setAnswer(myCursor.getInt(myCursor.getColumnIndex("answer")));
	        							q.setChapter(myCursor.getInt(myCursor.getColumnIndex("zhangjie")));
	        							q.setExplain(myCursor.getString(myCursor.getColumnIndex("explan")));
	        							q.setQuesId(myCursor.getInt(myCursor.getColumnIndex("quesid")));
	        							String qa = myCursor.getString(myCursor.getColumnIndex("qa")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qa"));	
	        							String qb = myCursor.getString(myCursor.getColumnIndex("qb")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qb"));       
	        							String qc = myCursor.getString(myCursor.getColumnIndex("qc")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qc"));
	        							String qd = myCursor.getString(myCursor.getColumnIndex("qd")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qd"));
	        							String qe = myCursor.getString(myCursor.getColumnIndex("qe")) == null ? "" : myCursor.getString(myCursor.getColumnIndex("qe"));
	        							String reg = "</?p[^>]*>";
	        							qa = qa.replaceAll(reg, "<br>");
	        							qb = qb.replaceAll(reg, "<br>");
	        							qc = qc.replaceAll(reg, "<br>");
	        							qd = qd.replaceAll(reg, "<br>");
	        							qe = qe.replaceAll(reg, "<br>");
	        							q.setOptionA(qa);
	        							q.setOptionB(qb);
	        							q.setOptionC(qc);	
	        							q.setOptionD(qd);
	        							q.setOptionE(qe);
	        							q.setScore(quesscore);
	        							q.setUserAnswer(-1);//恢复设置用户结果默认
	        							q.setLinkId(myCursor.getInt(myCursor.getColumnIndex("linkid")));
	        							if (myCursor.getInt(myCursor.getColumnIndex("answer")) > 10 && myCursor.getInt(myCursor.getColumnIndex("mode"))<3) {
	        								q.setMode(3);
	        								q.setModeName("多项选择题");		
	        							}			
	        							questions.add(q); 
	        							myCursor.moveToNext();
	        	                	}
	    						}
	    						if(myCursor!=null)myCursor.close();
	        				}
						}catch (Exception e) {}
	                }
		    		
					if (questions == null) return; // the exam was left while it loaded
					// Set only after all rules, since the pager must not see a partial count.
					questionCount = questions.size();
				}
				
				
				//加载到Application
				((MainApplication) getApplication()).setQuestions(questions);
				
				// msgLoadDone is posted after a 50 ms delay, and only if the exam was not left
				// during loading.
				android.os.Message msg = new android.os.Message();
		    	msg.what = msgLoadDone;
		    	handler.sendMessageDelayed(msg, 50);
			}  
	    };  
	    new Thread(runnable).start(); 	    	    	
		LinearLayout btn_Prev = (LinearLayout) findViewById(R.id.btn_pre);
		LinearLayout btn_Next = (LinearLayout) findViewById(R.id.btn_next); 
		LinearLayout btn_Pages = (LinearLayout) findViewById(R.id.btn_pages);
		btn_Prev.setClickable(true);
		btn_Next.setClickable(true);
		btn_Pages.setClickable(true);
		// Before loading finishes questionCount and currentIndex are both 0, so both buttons take
		// their toast branch and never reach the unset viewPager.
		btn_Prev.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				previousQuestion();
			} 
		});
		btn_Next.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				nextQuestion();
			} 
		});
		btn_Pages.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (questions == null || questions.size() == 0)
					return;
				showAnswerCardPopup(Page_Exam3.this, findViewById(R.id.btn_pages));
			} 
		});
		Button btn_Jiaoquan = (Button) findViewById(R.id.jiaoquan);
		btn_Jiaoquan.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Counts questions still at -1; before loading the list is empty, so the count is
				// 0.
				int cnt = 0;
				for (Question q : questions){
					if (q.getUserAnswer() == -1) {
						cnt += 1;
					}
				}
				if (cnt == 0){
					showConfirmDialog(Page_Exam3.this, findViewById(R.id.btn_pages), "时间尚未结束，是否交卷？", 1);
				}
				else {
					showConfirmDialog(Page_Exam3.this, findViewById(R.id.btn_pages), "您还有"+cnt+"道题未做，是否交卷？", 1);
				}
			} 
		});
		ImageButton btn_Night = (ImageButton) findViewById(R.id.nightmode);
		btn_Night.setOnClickListener(new Button.OnClickListener() {
			@Override			
			public void onClick(View v) { 
				// Ignored until questions exist, since pagerAdapter is created only by setupPager.
				if (questions == null || questions.size() == 0)
					return;
				SharedPreferences sp = getSharedPreferences("myflag",MODE_PRIVATE);
				SharedPreferences.Editor e = sp.edit();
				// The new state is saved under "nightmode" in "myflag" and mirrored in
				// AppConfig.nightMode before notifyDataSetChanged() is called on the adapter.
				if (AppConfig.nightMode == true){
					applyTheme(false);
					e.putBoolean("nightmode", false);
					AppConfig.nightMode = false;
					((ImageButton) v).setImageResource(R.drawable.ico_day_moon);
				}
				else {
					applyTheme(true);
					e.putBoolean("nightmode", true);
					AppConfig.nightMode = true;
					((ImageButton) v).setImageResource(R.drawable.ico_day_sun);
				}
				e.commit();
				pagerAdapter.notifyDataSetChanged();
			} 
		});
		ImageButton btn_fontSize = (ImageButton) findViewById(R.id.fontmode);
		btn_fontSize.setOnClickListener(new Button.OnClickListener() {
			@Override			
			public void onClick(View v) {
				// Same guard as the night button: setFontSize refreshes pagerAdapter, which exists
				// only after loading.
				if (questions == null || questions.size() == 0)
					return;
				showFontSizePopup(Page_Exam3.this, findViewById(R.id.fontmode));
			} 
		});
		scaleButton = (ImageButton) findViewById(R.id.btn_scale);
		scaleButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Toggles the stem panel between 60 dp and 4/7 of the screen, e.g. density 2 gives
				// 120 px, and screenHeight 1920 gives 1920/7*4 = 1096 px (integer division first).
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) itemLayout.getLayoutParams(); 
				if (layout.height > (int)(AppConfig.density*60))
				{
					layout.height = (int)(AppConfig.density*60);
					((ImageButton) v).setImageResource(R.drawable.ico_dropbig);
				}
				else
				{
					layout.height = AppConfig.screenHeight/7*4;
					((ImageButton) v).setImageResource(R.drawable.ico_dropsmall);
				}
				
				itemLayout.setLayoutParams(layout);
			} 
		});
	}
	
	/**
	 * Sets the night icon and page background, then redraws any loaded stem HTML in the matching
	 * colour.
	 */
	private void applyTheme(boolean isNight){
		if (isNight == true){
			((ImageButton) findViewById(R.id.nightmode)).setImageResource(R.drawable.ico_day_sun);
			((RelativeLayout) findViewById(R.id.page)).setBackgroundColor(getResources().getColor(R.color.bg_page_night)); 
		}
		else {			
			((ImageButton) findViewById(R.id.nightmode)).setImageResource(R.drawable.ico_day_moon);
			((RelativeLayout) findViewById(R.id.page)).setBackgroundColor(getResources().getColor(R.color.bg_page_sunny));
		}	
		// From onCreate questionWebView is still unassigned, so only the icon and background
		// change there.
		if (questionWebView != null && htmlContent.equals("") == false)
		{
			String backColor = "#ffffff";//默认是白天的		
			if (isNight == true){
				backColor = "#0076a9";
			}
	         
		   if (android.os.Build.VERSION.SDK_INT >= 13) {   
				// From API 13 the HTML goes in unencoded, '+' and all.
				String dataString = buildHtml(htmlContent, backColor);
				questionWebView.loadDataWithBaseURL(null, dataString, "text/html", "utf-8", null);
			   }
		   else {			
				// URLEncoder writes spaces as '+', so each '+' is turned back into a space before
				// loadData.
				String dataString = URLEncoder.encode(buildHtml(htmlContent, backColor));
				dataString = dataString.replaceAll("\\+", " ");
				questionWebView.loadData(dataString, "text/html; charset=utf-8", "utf-8");
			   }
		   // The page is reloaded once more 200 ms later through msgReload.
		   scheduleWebReload();
		}
	}
	
	/**
	 * Last stem HTML loaded, without the wrapper; stays empty until a linked question is shown.
	 */
	private String htmlContent = "";
	
	@Override
	protected void onResume()
	{
		super.onResume();			
        // Returning from the result page after a submission (outside review mode) goes back to the
        // first question and hides the submit button. It then calls notifyDataSetChanged() on the adapter, the same
        // call used after theme and font changes.
        if (submitted && mode != 999)
        {
        	viewPager.setCurrentItem(0);
        	Button btn_Jiaoquan = (Button) findViewById(R.id.jiaoquan);
        	btn_Jiaoquan.setVisibility(View.GONE);
        	pagerAdapter.notifyDataSetChanged();
        }
        // Analytics page tracking is paired with onPageEnd in onPause.
        AnalyticsHelper.onPageStart("Page_Exam3");   
		AnalyticsHelper.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		AnalyticsHelper.onPageEnd("Page_Exam3");   
        AnalyticsHelper.onPause(this);
	}
	
	/**
	 * Creates the adapter and listener. A fresh pager already sits at 0, so choosing 0 raises no
	 * page change and the first question is shown directly.
	 */
	private void setupPager(int ind)
	{
		viewPager = (ViewPager) findViewById(R.id.vPager);
		pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(ind);	        
        if (ind == 0){
        	showQuestion(ind);
        }
	}

	/**
	 * Updates the "n/total" label, e.g. "3/100". Standalone questions (link id -1) hide the stem
	 * panel. A linked question reloads the WebView only when its link id differs from the one
	 * shown, so sub-questions of one group share one load.
	 */
	private void showQuestion(int ind)
	{	
		pageLabel.setText((ind+1) + "/" + questionCount);//页数标签
        if (questions.get(ind).getLinkId() == -1)
        {
        	itemLayout.setVisibility(View.GONE);
        }
        else
        {
        	itemLayout.setVisibility(View.VISIBLE);
        	if (currentQuestionId != questions.get(ind).getLinkId())
            {
            	currentQuestionId = questions.get(ind).getLinkId();
            	Cursor myCursor = null;
        		String topques = "";
        		try
        		{
        			// The stem is the row whose quesid equals the link id; a failed query leaves
        			// topques empty.
        			myCursor = database.rawQuery("select topquestion from  exam  where quesid ="+ currentQuestionId, null);

    				if (myCursor.moveToFirst()) {
    					topques = myCursor.getString(myCursor.getColumnIndex("topquestion"));                                    
                    }
        		}catch(Exception e) {}
    			finally {
    				if(myCursor!=null) {try{myCursor.close();}catch(Exception e){}}
    			}

    			String replaceString = AppConfig.baseUrl;
    			replaceString = replaceString.replace("http://", "http://img3.");
    			// Also strips the fixed numbering span and adds trailing breaks below the stem.
    			htmlContent = topques.replace("<span style=\"color:#000000; \"> 1、</span>", "").replace("http://examsite.example/", replaceString) + "<br><br><br>";
    			String backColor = "#ffffff";//默认是白天的		
				if (AppConfig.nightMode){
					backColor = "#0076a9";
				}

				   if (android.os.Build.VERSION.SDK_INT >= 13) {   
					   String dataString = buildHtml(htmlContent, backColor);
						questionWebView.loadDataWithBaseURL(null, dataString, "text/html", "utf-8", null);
				   }
				   else {			
					   String dataString = URLEncoder.encode(buildHtml(htmlContent, backColor));
						dataString = dataString.replaceAll("\\+", " ");
						questionWebView.loadData(dataString, "text/html; charset=utf-8", "utf-8");
				   }
				   scheduleWebReload();
            }
        }
	}
	
	/**
	 * Posts msgReload after 200 ms; the handler then reloads questionWebView.
	 */
	public void scheduleWebReload()
	{
		android.os.Message msg = new android.os.Message();
    	msg.what = msgReload;
    	handler.sendMessageDelayed(msg, 200);
	}
	
	/**
	 * Wraps body HTML with a no-zoom viewport, images capped to the screen width, and the given
	 * background on the body.
	 */
	private String buildHtml(String innerhtml, String bgcolor)
	{
		String head = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}.bak{line-height:1.5; background-color:"+bgcolor+"}</style></head>";
		return "<html>"+head+"<body class=\"bak\">"+innerhtml+"</body></html>";
	}
	
	@SuppressLint("NewApi")
	public void nextQuestion()
	{
		// At the last page it only shows a toast; also reached through message code 1.
		if (currentIndex < questionCount - 1)
		{
			viewPager.setCurrentItem(currentIndex + 1);
		}
		else
		{
			showToast("这是最后一题！");
		}
	}
	public void previousQuestion()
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
	 * Sends a tick every second; the loop test reads remainingMillis as set by an earlier tick on
	 * the main thread, so it may run one tick past zero.
	 */
	public class CountdownThread extends Thread
	{
		@Override
		public void run()
		{
			do {
				try {
					Thread.sleep(1000);

					Message msg = new Message();
					msg.what = msgTick;
					handler.sendMessage(msg);
				}
				catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			} while (remainingMillis > 0 &&  ! submitted);
			//首先判断是否已经交卷，如果交卷了，肯定是客户手动点击交卷按钮，否则就是时间到
			if (!submitted) {
				Message msg = new Message();
				msg.what = msgTimeUp;
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Posts message code 1 after 500 ms, which the handler turns into nextQuestion.
	 */
	public void scheduleNext()
	{
		
		android.os.Message msg = new android.os.Message();
    	msg.what = 1;
    	handler.sendMessageDelayed(msg, 500);
	}
	
	/**
	 * Keeps currentIndex in step with the pager and refreshes the label and stem for the new page.
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageSelected(int position) {
			currentIndex = position;
			showQuestion(currentIndex);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * Each fragment gets the submitted flag at creation time. QuestionFragment pages report
	 * POSITION_NONE, so notifyDataSetChanged rebuilds them; that is how theme, font and submission
	 * changes reach open pages.
	 */
	public class QuestionPagerAdapter extends FragmentStatePagerAdapter
	{
		public QuestionPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int index)
		{
			return QuestionFragment.newInstance(index, submitted);
		}

		@Override
		public int getCount()
		{
			return questionCount;
		}
		
		@Override
		public int getItemPosition(Object object)
		{
		    if (object.getClass().getName().equals(QuestionFragment.class.getName())) {
		        return POSITION_NONE;
		    } else {
		        return super.getItemPosition(object); 
		    }
		}
	}
	
	/**
	 * Scales width and height independently to the target size, ignoring aspect ratio, e.g.
	 * 200×100 to 400×400 scales by 2 and 4; falls back to the input if createBitmap returns null.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int screenHeight, int screenWidth)
	{
		Bitmap bp = bitmap;
		int srcWidth = bp.getWidth();
		int srcHeight = bp.getHeight();
		Matrix matrix = new Matrix();
		
		float hfloat = (float) screenWidth / srcWidth;
		float vfloat = (float) screenHeight / srcHeight;
		matrix.postScale(hfloat, vfloat); // 长和宽放大缩小的比例
		bp = Bitmap.createBitmap(bp, 0, 0, srcWidth, srcHeight, matrix, true);
		if (null != bp)
			return bp;
		else
			return bitmap;
	}
	public void showToast(String s)
	{
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Full-screen answer card: a 7-column grid over questions. Tapping a cell dismisses it and
	 * jumps the pager to that question. A touch elsewhere or the back key also dismisses it, and
	 * the key listener consumes every key.
	 */
	public void showAnswerCardPopup(Context context, View parent) 
	{
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_exam, null, false);
		
		final PopupWindow popup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		
		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		GridView exlist = (GridView) view.findViewById(R.id.examitem); 
		exlist.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    exlist.setNumColumns(7);	    
		ExamItemAdapter examItemAdapter = new ExamItemAdapter(this, questions);
		exlist.setAdapter(examItemAdapter);	
		exlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				popup.dismiss();
				viewPager.setCurrentItem(position);
			}
		});
		
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				popup.dismiss();
				return false;
			}
		});

		view.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					popup.dismiss();
				}
				return true;
			}
		});
	}
	/**
	 * The mode parameter shadows the field. The OK button always posts msgSubmit; mode 1 shows the
	 * back button and mode 2 hides it. A touch on the root or the cancel icon still closes the
	 * popup without submitting.
	 */
	public void showConfirmDialog(Context context, View parent, String msg, int mode) 
	{
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_dialog, null, false);		
		final PopupWindow popup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				popup.dismiss();
				return false;
			}
		});
		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		Button btn_Ok = (Button) view.findViewById(R.id.btnOk);
		
		btn_Ok.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = msgSubmit;
				handler.sendMessage(msg);
				popup.dismiss();
			}
		});
		Button btn_Back = (Button) view.findViewById(R.id.btnBack);
		btn_Back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		ImageView btn_Cancel = (ImageView) view.findViewById(R.id.ivCancel);
		btn_Cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		TextView tvMsg = (TextView) view.findViewById(R.id.content);
		tvMsg.setText(msg);
		if (mode == 1)
		{
			btn_Back.setVisibility(View.VISIBLE);
		}
		else if (mode == 2)
		{
			btn_Back.setVisibility(View.GONE);
		}
	}
	/**
	 * Offers four text sizes (14, 16, 18 and 22), each applied by setFontSize before the popup
	 * closes.
	 */
	public void showFontSizePopup(Context context, View parent) 
	{
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_fontmode, null, false);		
		final PopupWindow popup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		view.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					popup.dismiss();
				}
				return true;
			}
		});
		Button btn_Small = (Button) view.findViewById(R.id.btn_small);
		Button btn_Middle = (Button) view.findViewById(R.id.btn_middle);
		Button btn_Big = (Button) view.findViewById(R.id.btn_big);
		Button btn_Huge = (Button) view.findViewById(R.id.btn_huge);
		btn_Small.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setFontSize(14);
				popup.dismiss();
			} });
		btn_Middle.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setFontSize(16);
				popup.dismiss();
			} });
		btn_Big.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setFontSize(18);
				popup.dismiss();
			} });
		btn_Huge.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setFontSize(22); 
				popup.dismiss();
			} });	
	}
	
	/**
	 * Stores score and time as text and returns the new row id, or -1 if SQLiteDatabase.insert
	 * fails.
	 */
	public long saveResult(String cls, String score, String times, String datetime, String data)
	{
		ContentValues cv = new ContentValues();
		cv.put("class", cls);
		cv.put("score", score);
		cv.put("time", times);
		cv.put("datetime", datetime);
		cv.put("data", data);
		return database.insert("examresult3", null, cv);
	}
	/**
	 * Saves the size in AppConfig and in "fontsize" under "myflag", then rebuilds the pages.
	 */
	private void setFontSize(float size)
	{
		AppConfig.fontSize = size;
		SharedPreferences sp = getSharedPreferences("myflag",MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putFloat("fontsize",size);
		e.commit(); 		
		pagerAdapter.notifyDataSetChanged();	
	}	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back press of a key repeat opens the dialog; false is returned for every
		// key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			confirmExit();
		}
		return false;

	}
	
	public void confirmExit()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("提示");
		b.setMessage("确定要退出考试吗？");
		b.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// submitted stops the countdown, and nulling questions makes a loader still
				// running return early without posting msgLoadDone.
				submitted = true;
				if (database != null) {
					database.close();
					database = null;
				}
				if (questions != null) {
					questions.clear();
			    	questions = null;
				}
				finish();
			}
		});
		b.setNegativeButton("取消", null);
		b.show();
	}
	
	/**
	 * Pads a single digit, e.g. "5" → "05"; longer strings are unchanged.
	 */
	private String padTwo(String s)
	{
		return s.length() == 1 ? "0" + s : s;
	}
}
