/*
 * Loads the exam chapter tree for the current subject from the SQLite question bank and shows it
 * as an animated expandable list below a header of practice, exam and search buttons. onCreateView
 * runs the whole setup: it reads top-level rows, then the child rows of each row flagged as having
 * children, and hands the resulting list to the inner adapter. Both read and write the same groups
 * list. The adapter reads progress counts from the "myflag" preferences each time a row is bound,
 * and onResume rebinds the rows. When the database is missing or empty, a dialog offers a repair
 * on a worker thread; the repair deletes the database file, reports through the handler and
 * relaunches the app.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.DagangItem;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.pay.PayConfig;
import com.idunnololz.widgets.AnimatedExpandableListView;
import analytics.AnalyticsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Every screen it opens is started with a fade transition. Each row tap and header button builds a
 * Bundle whose "mode" value selects what Page_Topic or the exam screens show.
 */
public class ChapterListFragment extends Fragment {

	/**
	 * Filled in onCreateView and shared by reference with the adapter, which reads it for counts
	 * and rows. The group click listener also writes each item's expanded flag here.
	 */
	List<DagangItem> groups;
	String title;
	String subtitle;
	int chapterId;
	AnimatedExpandableListView listView;
	ChapterTreeAdapter adapter=null;
	private View rootView;
	/**
	 * Replaced by AppConfig.kemuId at the start of onCreateView, so the initial 1 is used only
	 * before the view is created.
	 */
	int fatherClassId = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the fragment container does not supply layout params at this
		// point.
		rootView = inflater.inflate(R.layout.page_ke1, null);
		fatherClassId=AppConfig.kemuId;
		
		groups = new ArrayList<DagangItem>();

        // A null return takes the repair-dialog path below and skips the list setup entirely.
        SQLiteDatabase db=AppConfig.openDatabase(getActivity());
        if(db==null){

            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("检测到您最近使用第三方软件进行了手机清理操作，本软件的缓存数据已被清空，题库数据遭到破坏，需要修复题库后才能继续使用。")
                    .setPositiveButton("修复题库", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The repair deletes a file and then relaunches the app, so it runs on
                            // its own thread rather than in the dialog callback.
                            new Thread(new Runnable() {
                                public void run() {
                                    repairQuestionBank();
                                }
                            }).start();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create();
            dlg.show();
            // With no database, nothing below runs. listView and adapter stay null, and onResume() checks
            // adapter for null before using it.
            return rootView;
        }
        Cursor cursor = null;
        try{
            // Top-level chapters are the class rows whose fatherclassid equals the subject id,
            // ordered by sortid. The id is put into the SQL text directly.
            cursor = db.rawQuery("select * from class where fatherclassid="+ fatherClassId +" order by sortid asc", null);
            if(cursor.moveToFirst()){
                do{
                    DagangItem group = new DagangItem();
                    group.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    group.setClassId(cursor.getInt(cursor.getColumnIndex("classid")));
                    group.setNum(cursor.getInt(cursor.getColumnIndex("num")));
                    // Child rows are queried only when haschild is 1. A group with haschild 0
                    // never has setChildren called here.
                    if(cursor.getInt(cursor.getColumnIndex("haschild"))==1){
                        group.setHasChild(true);

                        List<DagangItem> children = new ArrayList<DagangItem>();
                        // Children use the same table and are found by fatherclassid equal to the
                        // group's classid, ordered by sortid, so the tree is exactly two levels
                        // deep.
                        Cursor childCursor = db.rawQuery("select * from class where fatherclassid="+ group.getClassId()+" order by sortid asc", null);
                        if (childCursor.moveToFirst()) {
                            do {
                                DagangItem child = new DagangItem();
                                child.setTitle(childCursor.getString(childCursor.getColumnIndex("title")));
                                child.setClassId(childCursor.getInt(childCursor.getColumnIndex("classid")));
                                child.setNum(childCursor.getInt(childCursor.getColumnIndex("num")));					
                                // A child with num 0 or below is dropped. This keeps every child's
                                // num positive, and getRealChildView divides by it.
                                if(childCursor.getInt(childCursor.getColumnIndex("num"))>0)
                                children.add(child);
                            } while (childCursor.moveToNext());
                        }
                        childCursor.close();
                        group.setChildren(children);					
                    }
                    else{
                        group.setHasChild(false);
                    }		
    
                    group.setExpanded(false);
                    groups.add(group);
                }while(cursor.moveToNext());
            }
        } catch(Exception e){
            // Any exception during the load discards every group read so far, so the list is
            // either complete or empty.
            groups.clear();
        } finally {
            if (cursor != null) {
    			cursor.close();
    		}		
        }
		
		// Reached when the query returned no top-level rows or threw (a load that threw part way
		// is cleared above). The same repair dialog is offered, but the list is still built, empty.
		if(groups.size()==0)
		{
			AlertDialog dlg = new AlertDialog.Builder(getActivity())
		    .setTitle("提示")
		    .setMessage("检测到您最近使用第三方软件进行了手机清理操作，本软件的缓存数据已被清空，题库数据遭到破坏，需要修复题库后才能继续使用。")
		    .setPositiveButton("修复题库", new DialogInterface.OnClickListener() {  
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	new Thread(new Runnable() { 
						   public void run() { 
						    	repairQuestionBank();
						   }
					}).start();
			    }  
		    })  
			.setNegativeButton("取消", null)
			.create();
			dlg.show();
		}

        // The database is closed once both queries are done. Rows are never read from it again,
        // because the adapter works only from the in-memory groups list.
        if (db != null) {
			db.close();
		}
		
		// With a transparent selector and no group indicator, the only expand/collapse cue is the
		// img_expand icon that the adapter and the group click listener set.
		listView = (AnimatedExpandableListView) rootView.findViewById(R.id.itemlist);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setGroupIndicator(null);

		//==============header===============
		View header = getActivity().getLayoutInflater().inflate(R.layout.header_ke1, null);
		listView.addHeaderView(header);
		TextView allnum =(TextView)header.findViewById(R.id.allnum);
        // subjectIds and subjectTotals are parallel arrays: the total at the index of the matching
        // subject id becomes the header count. If no id matches, allnum keeps its text from the
        // layout.
        for (int l = 0; l < AppConfig.subjectIds.length; l++) 
        { 
        	if( AppConfig.kemuId ==AppConfig.subjectIds[l])
        	{
        		allnum.setText(AppConfig.subjectTotals[l]);
        		break;
        	}
        }
		// The adapter gets the same list object, not a copy, so expanded flags set in the click
		// listener are visible when group views are bound.
		adapter = new ChapterTreeAdapter(getActivity());
		adapter.setGroups(groups);
		listView.setAdapter(adapter);
		
		// Set listeners
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			// The animated expand or collapse replaces the list's default toggle. The item's
			// expanded flag is updated first, so the icon stays correct when the row view is
			// recycled.
			public boolean onGroupClick(ExpandableListView lv, View v, int groupPosition, long id) {
				ImageView imageView = (ImageView) v.findViewById(R.id.img_expand);
				if (listView.isGroupExpanded(groupPosition)) {
					groups.get(groupPosition).setExpanded(false);
					listView.collapseGroupWithAnimation(groupPosition);
					imageView.setImageResource(R.drawable.ico_expand_open);
				} else {
					groups.get(groupPosition).setExpanded(true);
					listView.expandGroupWithAnimation(groupPosition);
					imageView.setImageResource(R.drawable.ico_expand_close);
				}
				// Returning true marks the click as handled, so the default expand/collapse does
				// not run on top of the animated one.
				return true;
			}
		});
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Mode 2 opens the practice screen for one child chapter. The chapter id and title
				// are taken from the loaded groups at the tapped group and child positions.
				Intent intent = new Intent();
			    intent.setClass(ChapterListFragment.this.getActivity(), Page_Topic.class);  
				Bundle bundle=new Bundle();
				bundle.putInt("mode", 2);
				bundle.putInt("fatherclass",1);//考试科一
				bundle.putInt("chapterid", groups.get(groupPosition).getChildren().get(childPosition).getClassId());
				bundle.putString("name", groups.get(groupPosition).getChildren().get(childPosition).getTitle());
				// The savetag is title followed by classid, for example "Signs" + 12 gives
				// "Signs12". That is the same string the adapter puts after "donenum_" when it
				// reads a chapter's progress.
				bundle.putString("savetag", groups.get(groupPosition).getChildren().get(childPosition).getTitle()+groups.get(groupPosition).getChildren().get(childPosition).getClassId());
				intent.putExtras(bundle);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				return true;
			}
		});
		
		//==============header===============
		LinearLayout qhButton =(LinearLayout)header.findViewById(R.id.btn_qianghua);
		LinearLayout wrongButton =(LinearLayout)header.findViewById(R.id.btn_mywrong);
		LinearLayout suijiButton =(LinearLayout)header.findViewById(R.id.btn_suiji);
		LinearLayout examButton =(LinearLayout)header.findViewById(R.id.exam);
		
		// All four header buttons share touchListener for the press animation and have their own
		// click listeners for navigation.
		wrongButton.setOnTouchListener(touchListener);
		suijiButton.setOnTouchListener(touchListener);
		qhButton.setOnTouchListener(touchListener);
		examButton.setOnTouchListener(touchListener);
		
		// The wrong-answer practice uses mode -1 with the fixed chapter id 21 and passes no
		// fatherclass extra.
		wrongButton.setOnClickListener(new OnClickListener(){     
    		@Override     
             public void onClick(View v) {
                 Intent intent = new Intent();
                 intent.setClass(ChapterListFragment.this.getActivity(), Page_Topic.class);  
     			 Bundle bundle=new Bundle();
     			 bundle.putInt("mode", -1);
     			 bundle.putInt("chapterid", 21);
     			 bundle.putString("name", "错题练习");
     			 intent.putExtras(bundle);
     			 startActivity(intent);
     			 getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
             }     
         });  
		
		// Random practice, mode 3, takes no chapter id, only the fatherclass and a display name.
		suijiButton.setOnClickListener(new OnClickListener(){     
    		@Override     
             public void onClick(View v) {
                 Intent intent = new Intent();
                 intent.setClass(ChapterListFragment.this.getActivity(), Page_Topic.class);  
     			 Bundle bundle=new Bundle();
     			 bundle.putInt("mode", 3);
     			 bundle.putInt("fatherclass",1);//考试科一
     			 bundle.putString("name", "随机练习");
     			 intent.putExtras(bundle);
     			 startActivity(intent);
     			 getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
             }     
         });
    		
    	// Intensive practice opens its own screen without any extras.
    	qhButton.setOnClickListener(new OnClickListener(){     
    		@Override     
            public void onClick(View v) {
    				Intent intent = new Intent();
     			    intent.setClass(getActivity(), Page_Qianghua3.class);  
     			    startActivity(intent);
     			    getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    		}     
        });
        
    	examButton.setOnClickListener(new OnClickListener(){     
    		@Override     
            public void onClick(View v) {
    				// kemuId is 1-based here, so subject 1 reads subjectNames[0].
    				String kstitle=AppConfig.subjectNames[AppConfig.kemuId-1];
    
    				// The exam summary is fixed HTML text: 100 points total, 60 to pass, 120
    				// minutes. Html.fromHtml renders it inside the popup.
    				String examInfo="<font color=#009946>考试总分：</font>100分<br>"
    						         +"<font color=#009946>及格分数：</font>60分<br>"
    						         +"<font color=#009946>考试时间：</font>120分钟";
    				showExamPopup(getActivity(), getActivity().findViewById(R.id.itemlist), kstitle, examInfo);
    		}     
        });
		
		// =====================================		
        ImageButton btnSearch = (ImageButton) header.findViewById(R.id.Button_search);    
        btnSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // The keyword is read from the EditText with id text in the root view. Length is
				 // counted in Java chars, so two Chinese characters are enough to pass the check.
				 String skey=((EditText)rootView.findViewById(R.id.text)).getText().toString();
				 if(skey.length()<2)
				 {
					 Toast.makeText(getActivity(),"关键词长度要求两个字以上！", Toast.LENGTH_LONG).show();	
				 }
				 else if(AppConfig.idSearchEnabled &&isNumeric(skey.substring(0,2)))
				 {
					  Intent intent = new Intent();
				      intent.setClass(getActivity(), Page_Topic.class);  
					  Bundle bundle=new Bundle();
					  bundle.putInt("mode", 9);
					  bundle.putString("key", skey);
					  bundle.putString("name","查找ID");
					  bundle.putInt("page",0);
						
		     		  intent.putExtras(bundle);
		     		  startActivity(intent);
		     		  getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				 }
				 else{
					 
						 //付费功能
						 SharedPreferences sp = getActivity().getSharedPreferences("myflag",Activity.MODE_PRIVATE);
						 // The "payapp" flag sits in the same "myflag" preferences file that the
						 // adapter reads progress counts from.
						 boolean payapp=sp.getBoolean("payapp", false);
						 // Keyword search opens without a check when payMode ends in decimal digit
						 // 0 or the payapp flag is set. For example, payMode 20 opens it, and
						 // payMode 21 without the flag shows the pay popup instead.
						 if(AppConfig.payMode%10==0||payapp)
					 	 {
							 Intent intent = new Intent();
						     intent.setClass(getActivity(), Page_Search.class);  
							 Bundle bundle=new Bundle();
							 bundle.putString("key", skey);
							 bundle.putInt("fatherclass",1);
							 intent.putExtras(bundle);
				     		 startActivity(intent);
				     		 getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
					 	 }
				         else {
				         // The list view serves only as an anchor for showing the popup. The order
				         // number is appended to the message in red.
				         View button = rootView.findViewById(R.id.itemlist);
				         String content="需要开启VIP权限后才能使用搜索题库功能。<br>VIP开启后可以使用本app所有功能！<br><br><font color=#cb3725>"+PayConfig.orderNo+"</font>";
				         showPayPopup(getActivity(), button, content);	
				         }					 
				 }
			}
		});
        //==========================================
        
		return rootView;
	}
	
    /**
     * Matches an optional leading sign followed by any number of digits. An empty string matches,
     * as do "12", "-5" and "+"; "1a" does not.
     */
    public static boolean isNumeric(String str){ 
         Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$"); 
         return pattern.matcher(str).matches(); 
    }
	
    /**
     * Shows a full-screen, focusable popup with a cancel control, a button that opens the payment
     * screen, a close icon and the HTML content text. It is shown before its buttons are wired, so
     * the listeners are attached to views that are already on screen.
     */
    public void showPayPopup(Context mContext, View parent, String content)
	{
     	
    	
     	 LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View contentView = layoutInflater.inflate(R.layout.popup_pay, null, false );
			
		 
	     // MATCH_PARENT in both directions makes the popup cover the whole window. The true
	     // argument makes it focusable.
	     final PopupWindow popupWindow = new PopupWindow(
	    		 contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
	     
	     // A touch that reaches the content view itself, rather than one of the buttons inside it,
	     // closes the popup. Returning false leaves the event unconsumed.
	     contentView.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	popupWindow.dismiss();
	                return false;
	            }
	        });
	     
	     popupWindow.setAnimationStyle( R.style.PopupAnimation_alpha );
	     popupWindow.setBackgroundDrawable(new BitmapDrawable());  
	    
	     popupWindow.showAtLocation(parent,Gravity.CENTER, 0, 0);
	     
	     
		// The view with id btnOk is relabelled as the cancel action and only dismisses the popup.
		Button cancel = (Button) contentView.findViewById(R.id.btnOk);    
        cancel.setText("取消");    
        cancel.setOnClickListener(new OnClickListener() {    
            @Override    
            public void onClick(View v) {    
                popupWindow.dismiss();  
            }    
        });
        
		// The view with id btnBack becomes the "open VIP" action: it starts the payment screen and
		// then dismisses the popup.
		Button ok = (Button) contentView.findViewById(R.id.btnBack);    
		ok.setText("开启权限");    
		ok.setOnClickListener(new OnClickListener() {    
            @Override    
            public void onClick(View v) {
            	  Intent intent = new Intent();
     		      intent.setClass(getActivity(), PayActivityV2.class); 
     		      startActivity(intent);
     		      popupWindow.dismiss();  
            }    
        });
		
		ImageView IvCancel = (ImageView) contentView.findViewById(R.id.ivCancel);
        IvCancel.setOnClickListener(new OnClickListener() {    
              
            @Override    
            public void onClick(View v) {    
                popupWindow.dismiss();  
            }    
        });
        
	    TextView tvContent = (TextView)contentView.findViewById(R.id.content);
	    tvContent.setText(Html.fromHtml(content));

	}
    
    /**
     * Shows a centred popup with the subject title, the exam rules and two actions: start a mock
     * exam or view past exam records.
     */
    public void showExamPopup(Context mContext, View parent, String title,String examInfo)
	{
     	
     	 LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View contentView = layoutInflater.inflate(R.layout.popup_examselect, null, false );
			
		 
	     // The popup is sized to its content, unlike the full-screen pay popup, and is focusable.
	     final PopupWindow popupWindow = new PopupWindow(
	    		 contentView, LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT, true);
	     
	     popupWindow.setAnimationStyle( R.style.PopupAnimation_menu );
	     popupWindow.setBackgroundDrawable(new BitmapDrawable());  
	    
	     popupWindow.showAtLocation(parent,Gravity.CENTER, 0, 0);
	     
		Button ok = (Button) contentView.findViewById(R.id.exam);    
        ok.setOnClickListener(new OnClickListener() {    
            @Override    
            public void onClick(View v) {
	              Intent intent = new Intent();
				  intent.setClass(getActivity(), Page_Exam3.class);  
				  Bundle bundle=new Bundle();
				  bundle.putInt("mode", 1);
				  intent.putExtras(bundle);
				  startActivity(intent);
				  getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				  popupWindow.dismiss();
            }    
        });
		// Opening the records slides in from the right. This button leaves the popup open behind
		// the new screen, while the start button dismisses it.
		Button record = (Button) contentView.findViewById(R.id.record);    
	        record.setOnClickListener(new OnClickListener() {    
	            @Override    
	            public void onClick(View v) {
	            	 Intent intent = new Intent();
				     intent.setClass(getActivity(), Page_ExamRecord3.class);
				     startActivity(intent);
				     getActivity().overridePendingTransition(R.anim.popup_enter_right,R.anim.popup_exit_left);
	            }    
	        });
		ImageView IvCancel = (ImageView) contentView.findViewById(R.id.ivCancel);
	        IvCancel.setOnClickListener(new OnClickListener() {    
	              
	            @Override    
	            public void onClick(View v) {    
	                popupWindow.dismiss();  
	            }    
	        });

	    TextView tvContent = (TextView)contentView.findViewById(R.id.content);
	    tvContent.setText(Html.fromHtml(examInfo));

	    TextView tvtitle = (TextView)contentView.findViewById(R.id.title);
	    tvtitle.setText(Html.fromHtml(title));
	    
	    ImageView imgs = (ImageView)contentView.findViewById(R.id.imgs);
	    imgs.setImageResource(R.drawable.kjj2);

	}
    
    /**
     * One instance is shared by all four header buttons and only animates on ACTION_DOWN.
     */
    View.OnTouchListener touchListener = new OnTouchListener() {
		 
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On press, the view shrinks to 90% around its centre over 200 ms, then plays back
            // once, about 400 ms in all. Returning false lets the click listener still fire.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
            	AnimationSet animationSet = new AnimationSet(true);
        		ScaleAnimation scaleAnim = new ScaleAnimation(1, 0.9f , 1 , 0.9f,ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        	    scaleAnim.setDuration(200);
        	    scaleAnim.setRepeatMode(Animation.REVERSE);//表示设置动画的重复模式. reverse表示倒序回放 
        	    scaleAnim.setRepeatCount( 1 );//动画重复的次数
        		animationSet.addAnimation(scaleAnim);
            	v.startAnimation(animationSet);
            }
 
            return false;
        }
    };
    
	/**
	 * Used for both group and child rows. Group rows fill questionButton and map iconView to
	 * img_expand. Child rows leave questionButton null and map iconView to the tree line image.
	 */
	static class ItemViewHolder {
		TextView titleView;
		ImageButton questionButton;
		ImageView iconView;
		TextView chapterNumsView;
		ProgressBar progressBar;

	}
	
	/**
	 * Builds the two-level rows from the shared groups list. Each row's done count is read from
	 * SharedPreferences at bind time, so progress is only as current as the last rebind.
	 */
	private class ChapterTreeAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
		private List<DagangItem> groups;

		/**
		 * Stores the reference it is given. setGroups must be called before the adapter is
		 * attached to the list, because every count method reads this field.
		 */
		public void setGroups(List<DagangItem> groups) {
			this.groups = groups;
		}

		private LayoutInflater inflater;
		private SharedPreferences prefs;
        private Context context;
		/**
		 * Progress counts come from the private "myflag" preferences file, opened once here for
		 * the adapter's lifetime.
		 */
		public ChapterTreeAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context=context;
			prefs=context.getSharedPreferences("myflag", Activity.MODE_PRIVATE);
		}

		@Override
		public DagangItem getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).getChildren().get(childPosition);
		}

		/**
		 * Child ids are just positions within their group, and group ids are group positions.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getRealChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			ItemViewHolder holder;
			final DagangItem item = getChild(groupPosition, childPosition);
			
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = inflater.inflate(R.layout.item_tree_sub, parent,false);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.chapterNumsView = (TextView) convertView.findViewById(R.id.chapternums);
				holder.iconView = (ImageView) convertView.findViewById(R.id.line);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.my_progress);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			holder.titleView.setText(item.getTitle());
			
			// The done count is stored under "donenum_" + title + classId, with 0 when nothing is
			// saved. The count is shown as done/total, with the done part in blue.
			int donenum=prefs.getInt("donenum_"+item.getTitle()+item.getClassId(),0);
			String strhtml="<font color=#00a1e0>"+donenum+"</font>/"+item.getNum();
			
			holder.chapterNumsView.setText(Html.fromHtml(strhtml));
			
			// The last child of a group gets the end-of-branch line image and every other child
			// gets the normal one. Because views are recycled, the image is set on both paths.
			if(childPosition==groups.get(groupPosition).getChildren().size()-1)
				holder.iconView.setImageResource(R.drawable.line_end);
			else
				holder.iconView.setImageResource(R.drawable.line_normal);
					
			// Integer percentage, truncated: 12 done of 40 gives 12*100/40 = 30. num is positive
			// here because children with num 0 were dropped during the load.
			int progress=donenum*100/item.getNum();
			holder.progressBar.setProgress(progress);
			
			return convertView;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			return groups.get(groupPosition).getChildren().size();
		}

		@Override
		public DagangItem getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			final DagangItem item = getGroup(groupPosition);
			
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = inflater.inflate(R.layout.item_tree_top, parent,false);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.chapterNumsView = (TextView) convertView.findViewById(R.id.chapternums);
				holder.questionButton=(ImageButton)convertView.findViewById(R.id.doques);
				holder.iconView=(ImageView)convertView.findViewById(R.id.img_expand);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.my_progress);

				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			holder.titleView.setText(item.getTitle());
			
			// Sums the done counts of all children. For example, children with 5 and 3 done give
			// 8.
			int donenum=0;
			
			for(int i=0;i<item.getChildren().size();i++)
			{
				donenum +=prefs.getInt("donenum_"+item.getChildren().get(i).getTitle()+item.getChildren().get(i).getClassId(), 0);
			}
			// The group's own stored count is replaced by the children's sum when it is smaller. A
			// stored 6 with children summing to 8 shows 8, and a stored 10 stays 10.
			int groupDoneNum=prefs.getInt("donenum_"+item.getTitle()+item.getClassId(), 0);
			if(groupDoneNum < donenum )
				groupDoneNum=donenum;
			
			String strhtml="<font color=#00a1e0>"+groupDoneNum+"</font>/"+item.getNum();
			holder.chapterNumsView.setText(Html.fromHtml(strhtml));
						
			// Integer percentage, truncated: 8 done of 30 gives 8*100/30 = 26. Unlike child rows,
			// group rows are not filtered by num, so a group with num 0 shows no progress.
			int progress=item.getNum()>0 ? groupDoneNum*100/item.getNum() : 0;
			holder.progressBar.setProgress(progress);
			
			// The icon follows the item's expanded flag set by the group click listener, not the
			// isExpanded argument.
			if(item.isExpanded())
				holder.iconView.setImageResource(R.drawable.ico_expand_close);
			else
				holder.iconView.setImageResource(R.drawable.ico_expand_open);
			    		
    		// A new listener is attached on every bind, so a recycled row always opens its current
    		// item. Mode 8 practises the whole group, using the group's classid and a
    		// title+classid savetag.
    		holder.questionButton.setOnClickListener(new OnClickListener(){     
    			             @Override     
    			             public void onClick(View v) {
    			                   Intent intent = new Intent();
    			                   intent.setClass(context, Page_Topic.class);  
    			       			   Bundle bundle=new Bundle();
    			       			   bundle.putInt("mode", 8);
    			       			   bundle.putInt("fatherclass",1);
    			       			   bundle.putInt("chapterid", item.getClassId());
    			       			   bundle.putString("name", item.getTitle());
    			       			   bundle.putString("savetag", item.getTitle()+item.getClassId());
    			       			   intent.putExtras(bundle);
    			       			   startActivity(intent);
    			                   getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);    			        	   
    			             }     
    			         });
			
			return convertView;
		}

		/**
		 * Group ids and child ids are the same positions returned by getGroupId and getChildId.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
		
	}

    /**
     * Created together with the fragment, and the worker thread posts to it. Message 1 reports a
     * successful repair, and message 2 reports a failure, shown with the root view's context.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if( msg.what==1)
                Toast.makeText(getActivity(), "修复题库成功！正在重启应用...", Toast.LENGTH_SHORT).show();					
        	else if( msg.what==2)
                Toast.makeText(rootView.getContext(), "修复题库失败！", Toast.LENGTH_LONG).show();
        }
    };
    
	/**
	 * This runs on a worker thread started from the dialog. The toast is posted through the
	 * handler so it is shown on the thread that created the handler. A failed delete, or any
	 * other exception, reports failure instead of the restart.
	 */
	public void repairQuestionBank() {
        try {
        	String destPath = AppConfig.dataPath + "/" + AppConfig.dbFileName;
      		
			File file = new File(destPath);
			// A file that is already gone counts as success. Only a file that exists and cannot be
			// deleted is treated as a failure.
			if (file.exists() && !file.delete()) {
				throw new java.io.IOException("cannot delete " + destPath);
			}
			
			// The success toast is delayed 50 ms and restartApp runs right away on this worker
			// thread.
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessageDelayed(msg, 50);
			
			restartApp();
        	
		} catch (Exception e) {
			handler.sendEmptyMessage(2);
		}
	}
	
    /**
     * Finishes the hosting activity, then starts the package's launcher intent with CLEAR_TOP so
     * the app comes back at its entry screen.
     */
    private void restartApp() {
        getActivity().finish();
        Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
    
    /**
     * onPause and onResume pair the analytics page-end and page-start calls under the same "ke1"
     * page name.
     */
    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.onPageEnd("ke1");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.onPageStart("ke1");
        // Rebinding on return makes every visible row read its done count from preferences again.
        // adapter is null when the database could not be opened.
        if(adapter !=null)
        {
        	adapter.notifyDataSetChanged();
        }
    }
}
