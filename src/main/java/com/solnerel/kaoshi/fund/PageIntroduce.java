/*
 * Runs a four-page, full-screen, portrait introduction in a ViewPager, with four indicator images
 * and a start button on the last page. onCreate reads the "pagein" extra, builds the pages through
 * initPages and applies a font from assets. ViewListAdapter serves the fixed view list, and
 * PageChangeListener keeps the indicators, the shared currentPage and a one-time button fade in
 * step. When pagein is 21, the start button and any key just close the screen. Otherwise the
 * button opens MainActivity, and back steps through the pages before offering to kill the process.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsHelper;

public class PageIntroduce extends Activity {
	final int modeA=256;
	final int modeB=258;
	
	private ViewPager pager;
	private List<View> pageViews;

	/**
	 * Kept as fields so that onCreate can style their text and find the start button after
	 * initPages inflates them.
	 */
	private View introPage1, introPage2, introPage3, introPage4;
	Button startButton;
	ImageView indicator1,indicator2,indicator3,indicator4;
	String label1,label2,label3;
	/**
	 * Entry mode from the launching intent; 21 closes this screen instead of moving on to
	 * MainActivity.
	 */
	int pageIn;
	Typeface typeface;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.page_intro);    
		
		//隐藏状态栏
	    Window window = getWindow();
	    		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
	    
	    
	    // The launching intent must carry an extras bundle; inside it, a missing "pagein" key
	    // reads as 0.
	    Bundle bn = this.getIntent().getExtras();  
		pageIn=bn.getInt("pagein",0);
		
		indicator1 = (ImageView) findViewById(R.id.r1);    
		indicator2 = (ImageView) findViewById(R.id.r2);     
		indicator3 = (ImageView) findViewById(R.id.r3);    
		indicator4 = (ImageView) findViewById(R.id.r4);    
		// Must run before the typeface lines below, which look up views inside the inflated pages.
		initPages();
		
		// The same typeface goes on txt1 of all four pages, on txt2 of the first three pages, and
		// on the start button.
		typeface =Typeface.createFromAsset(getAssets(), "light.otf");
		
		((TextView) introPage1.findViewById(R.id.txt2)).setTypeface(typeface);
		((TextView) introPage2.findViewById(R.id.txt2)).setTypeface(typeface);
		((TextView) introPage3.findViewById(R.id.txt2)).setTypeface(typeface);
		((TextView) introPage1.findViewById(R.id.txt1)).setTypeface(typeface);
		((TextView) introPage2.findViewById(R.id.txt1)).setTypeface(typeface);
		((TextView) introPage3.findViewById(R.id.txt1)).setTypeface(typeface);
		((TextView) introPage4.findViewById(R.id.txt1)).setTypeface(typeface);
		
		startButton = (Button) introPage4.findViewById(R.id.kaishi);    
		startButton.setTypeface(typeface);
		startButton.setOnClickListener(new Button.OnClickListener() {    

			@Override    
			public void onClick(View v) {    
				
			// Mode 21 only closes this screen; any other mode opens MainActivity with a fade and
			// then finishes this screen.
			if (pageIn==21){
				PageIntroduce.this.finish();
				onDestroy();
			} else{
					Intent intent = new Intent();	
					intent.setClass(PageIntroduce.this, MainActivity.class);
					startActivity(intent);    
					PageIntroduce.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);    
					finish();
					onDestroy();
					System.gc();
				}
			}    
		});    

	}

	/**
	 * Inflates the four layouts in order, so list indexes 0-3 match indicator1-4 and the cases in
	 * PageChangeListener.
	 */
	private void initPages() {    

		pager = (ViewPager) findViewById(R.id.vPager);    
		pageViews = new ArrayList<View>();    

		LayoutInflater inflater = getLayoutInflater();    
		introPage1 = inflater.inflate(R.layout.intro1, null);    
		introPage2 = inflater.inflate(R.layout.intro2, null);    
		introPage3 = inflater.inflate(R.layout.intro3, null);    
		introPage4 = inflater.inflate(R.layout.intro4, null);    
		 
		pageViews.add(introPage1);    
		pageViews.add(introPage2);    
		pageViews.add(introPage3);    
		pageViews.add(introPage4);    

		pager.setAdapter(new ViewListAdapter(pageViews));    
		pager.setCurrentItem(0);    
		pager.setOnPageChangeListener(new PageChangeListener());    
	}    


	/**  
	 * ViewList Adapter 
	 */  
	public class ViewListAdapter extends PagerAdapter {    
		public List<View> pageViews;    
		@Override    
		public Object instantiateItem(View container, int position) {    
			((ViewPager) container).addView(pageViews.get(position), 0);    
			// Returns the page view itself as the key, which is why isViewFromObject compares by
			// identity.
			return pageViews.get(position);    
		}    
		public ViewListAdapter(List<View> pageViews) {    
			this.pageViews = pageViews;    
		}    

		@Override    
		public void startUpdate(View container) {    
		}    

		@Override    
		public int getCount() {    
			return pageViews.size();    
		}    

		@Override    
		public boolean isViewFromObject(View view, Object object) {    
			return view == object;    
		}    
		
		@Override    
		public void destroyItem(View container, int position, Object object) {    
			((ViewPager) container).removeView(pageViews.get(position));    

		}    
		@Override    
		public void finishUpdate(View container) {    

		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, because the pages are rebuilt from their layouts in
			// onCreate.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}
	}
	
	/**
	 * True until the start button has faded in once; it is never set back, so returning to the
	 * last page shows no animation.
	 */
	boolean animationPending=true;
	/**
	 * Mirrors the selected page; onKeyDown reads it to step back one page.
	 */
	int currentPage=0;
	public class PageChangeListener implements ViewPager.OnPageChangeListener {    
		
		@Override    
		public void onPageSelected(int position) {    
		
			currentPage = position;   
			 
			// The selected page's indicator gets og and the rest get ow; position 2, for example,
			// lights only indicator3.
			switch (position) 
			{
				case 0: 
					indicator1.setImageResource(R.drawable.og);    
					indicator2.setImageResource(R.drawable.ow);    
					indicator3.setImageResource(R.drawable.ow);    
					indicator4.setImageResource(R.drawable.ow);    
					break;    
				case 1:    
					indicator1.setImageResource(R.drawable.ow);    
					indicator2.setImageResource(R.drawable.og);    
					indicator3.setImageResource(R.drawable.ow);    
					indicator4.setImageResource(R.drawable.ow);    
					break;    
				case 2:    
					indicator1.setImageResource(R.drawable.ow);    
					indicator2.setImageResource(R.drawable.ow);    
					indicator3.setImageResource(R.drawable.og);    
					indicator4.setImageResource(R.drawable.ow);    
					break;    
				case 3: 
					indicator1.setImageResource(R.drawable.ow);    
					indicator2.setImageResource(R.drawable.ow);    
					indicator3.setImageResource(R.drawable.ow);    
					indicator4.setImageResource(R.drawable.og);   					
					//只显示一次透明度渐变动画
					if (animationPending) {
					    AnimationSet animationSet = new AnimationSet(true);
					    AlphaAnimation am = new AlphaAnimation(0, 1);// 创建渐变动画Alpha
					    // Fades the button from fully transparent to opaque over 2000 ms.
					    animationSet.setDuration(2000);
					    animationSet.addAnimation(am);			    
					    	    
						startButton.startAnimation(animationSet);
						animationPending = false;
					}
					break;   
				default:    
					break;    
			}    

		}    

		@Override    
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {    

		}    

		@Override    
		public void onPageScrollStateChanged(int state) {    

		}    
	}    
	
	@Override    
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// In mode 21 any key, not only back, closes the screen, and the key is reported as
		// unhandled.
		if (pageIn==21){
			PageIntroduce.this.finish();
			onDestroy();
			return false;
		}
		
		if ((keyCode == KeyEvent.KEYCODE_BACK)    
				&& event.getRepeatCount() == 0) { 
			// Moves one page left; setCurrentItem fires onPageSelected, which writes the same
			// value back to currentPage.
			if (currentPage!=0) 
			{
				currentPage-=1;
				pager.setCurrentItem(currentPage);
			}
			else
			{
				new AlertDialog.Builder(PageIntroduce.this)    
				.setTitle("提示")    
				.setMessage("请确认是否完全退出程序！")    
				.setPositiveButton("退出",new DialogInterface.OnClickListener() {    
					@Override
					public void onClick(DialogInterface dialog, int which) {    
						// 退出    
						 android.os.Process.killProcess(android.os.Process.myPid());
				           System.exit(0);
					}
				})    
				.setNegativeButton("取消", null)    
				.create().show(); 
			}
			
 
		 
		} 
		return false;
	}
	
	

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onResume, which starts the "PageIntroduce" page timing under the same name.
		AnalyticsHelper.onPageEnd("PageIntroduce");
		AnalyticsHelper.onPause(this);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		AnalyticsHelper.onPageStart("PageIntroduce");
		AnalyticsHelper.onResume(this);
	}
}
