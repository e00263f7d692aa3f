/*
 * Shows practice statistics for the current subject as counts, percentages and a three-slice pie
 * chart. onCreate starts a worker thread that opens the question database, collects the classids
 * of classes under AppConfig.kemuId, and counts all, wrongly answered and correctly answered exam
 * rows in those classes into shared int fields. The worker then posts doneMessage to a handler
 * made on the main thread, which derives the undone count, fills the labels and hands the result
 * of buildPieData to setupChart. The handler must be assigned before the worker starts, and the
 * counts are read only after that message arrives.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;

public class Page_Chart3  extends Activity implements OnChartValueSelectedListener{
	private PieChart pieChart;
		
	private Typeface typeface;
	
	private static int[] chartColors = { Color.GREEN, Color.BLUE,Color.MAGENTA,Color.CYAN};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.page_chart);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		progressBar = (ProgressBar) this.findViewById(R.id.pb);
		
		pieChart = (PieChart) this.findViewById(R.id.chart1);
		
		Thread worker = new Thread(new Runnable() {
			public void run() {
				// Used when no class row matches: -1 alone still gives the exam queries valid SQL.
				String idString = "fatherid in(-1) ";
				SQLiteDatabase sqlitedb = AppConfig.openDatabase(Page_Chart3.this);
				
				// On a failed open the toast is posted to the UI thread, the activity finishes and
				// no doneMessage is sent, so the handler never runs.
				if(sqlitedb==null)
				{
					runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(
							Page_Chart3.this,
							"数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！",
							Toast.LENGTH_LONG).show();
					}});
					finish();
					return;
				}
								
				Cursor cc = null;
				try {
					cc = sqlitedb.rawQuery("select * from class where fatherclassid ="+ AppConfig.kemuId + " order by ID asc", null);
					if(cc.moveToFirst())
					{
						// For classids 5 and 8 this builds "fatherid in(-1,5,8) "; the leading -1
						// lets every id be prefixed with a comma.
						idString ="fatherid in(-1";
						do {
							idString = idString
									+ ","
									+ cc.getInt(cc
											.getColumnIndex("classid"));						
						} while (cc.moveToNext());
						idString =idString +") ";
					}
					
				} catch (Exception e) {
					
				} finally {
					if (cc != null) {
						try {
							cc.close();
						} catch (Exception e2) {
						}
					}
				}
				
				try {
					// This block has no catch: a query error closes the cursor and database in
					// finally and ends the thread without posting doneMessage.
					cc = sqlitedb.rawQuery("select * from exam where "+idString, null);
					totalCount+=cc.getCount();
					cc.close();
				
					// A myanswer of -1 counts as unanswered; wrong means answered and different
					// from answer, right means answered and equal, so total minus both is the
					// undone count.
					cc = sqlitedb.rawQuery("select * from exam where "+ idString +" and " + " answer<>myanswer "
							+ "AND " + " myanswer<>-1",null);
					errorCount+=cc.getCount();
					cc.close();
					
					cc = sqlitedb.rawQuery("select * from exam where "+ idString +" and " + " answer=myanswer "
							+ "AND " + " myanswer<>-1",null);
					rightCount += cc.getCount();
						
				} finally {
					if (cc != null) {
						try {
							cc.close();
						} catch (Exception e) {

						}
					}
					if(sqlitedb!=null)
						sqlitedb.close();
					
				}
				
				Message m = new Message();
				m.what = doneMessage;
					// The handler reads the count fields only after this message arrives, about 50
					// ms later, on the main thread.
					handler.sendMessageDelayed(m, 50);
				
			}
		});
												
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == doneMessage) {
					progressBar.setVisibility(View.GONE);
					pieChart.setVisibility(View.VISIBLE);
					
					undoneCount = totalCount -rightCount -errorCount;
					
					// Percentages use integer division and are skipped when nothing is answered,
					// so no division by zero happens; total 200, right 30, error 10 give done
					// 40*100/200 = 20%, right 75%, error 25%.
					if(rightCount!=0 || errorCount!=0){
						TextView rateView = (TextView) findViewById(R.id.practice_done_rate);
						rateView.setText( ""
								+(rightCount+errorCount)*100/totalCount
								+"%"
								);
						
						rateView = (TextView) findViewById(R.id.practice_right_rate);
						rateView.setText(""
								+rightCount*100/(rightCount+errorCount)
								+"%"
								);
						
						rateView = (TextView) findViewById(R.id.practice_error_rate);
						rateView.setText(""
								+errorCount*100/(rightCount+errorCount)
								+"%"
								);
					}
					TextView countView = (TextView) findViewById(R.id.practice_done_count);
					countView.setText("" + (rightCount+errorCount));
					countView = (TextView) findViewById(R.id.practice_right_count);
					countView.setText("" + rightCount);
					
					countView = (TextView) findViewById(R.id.practice_error_count);
					countView.setText("" + errorCount);
					
					// The slices come from the count fields rather than from the 3 and 100 passed
					// in.
					setupChart(pieChart, buildPieData(3, 100));

				}
			}
		};
		worker.start(); // after the handler is set: the worker posts to it

		// 返回按钮
		ImageButton backButton = (ImageButton) this.findViewById(R.id.ImageButton_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
				finish();
			}
		});
	}

	/**
	 * Configures a ring chart with a hole and a translucent circle, raw values instead of
	 * percentages, touch rotation, a left legend and a one-second animation on both axes.
	 */
	private void setupChart(PieChart chart, PieData data) {

		chart.setHoleColorTransparent(true);

		chart.setHoleRadius(60f);// 半径
		chart.setTransparentCircleRadius(64f); // 半透明圈

		chart.setDescription("练习数据统计");

		chart.setDrawCenterText(true);

		chart.setDrawHoleEnabled(true);

		chart.setRotationAngle(90); // 初始旋转角度

		// enable rotation of the chart by touch
		chart.setRotationEnabled(true); // 可以手动旋转

		chart.setUsePercentValues(false); // 不显示百分数

		String titleString="";
		// The center text is the name whose id in the first four AppConfig.subjectIds equals
		// kemuId; with no match it stays empty.
		if(AppConfig.kemuId==AppConfig.subjectIds[0])
			titleString = AppConfig.subjectNames[0];
		else if(AppConfig.kemuId==AppConfig.subjectIds[1])
			titleString = AppConfig.subjectNames[1];
		else if(AppConfig.kemuId==AppConfig.subjectIds[2])
			titleString = AppConfig.subjectNames[2];
		else if(AppConfig.kemuId==AppConfig.subjectIds[3])
			titleString = AppConfig.subjectNames[3];
		chart.setCenterText(titleString);

		chart.setData(data);

		Legend l = chart.getLegend(); // 获取图例，显示在左侧
		l.setPosition(Legend.LegendPosition.LEFT_OF_CHART);
		l.setXEntrySpace(7f);
		l.setYEntrySpace(5f);

		chart.animateXY(1000, 1000); // 设置动画时间
	}

	/**
	 * Builds three slices in the fixed order right, wrong, undone, with their labels and colors at
	 * the same indexes 0 to 2.
	 */
	private PieData buildPieData(int count, float range) {
		ArrayList<String> xVals = new ArrayList<String>();
		xVals.add("正确题");
		xVals.add("错误题");
		xVals.add("未做题");

		ArrayList<Entry> yVals1 = new ArrayList<Entry>();

		yVals1.add(new Entry( rightCount, 0));

		yVals1.add(new Entry( errorCount, 1));

		yVals1.add(new Entry( undoneCount, 2));
		
		PieDataSet ds1 = new PieDataSet(yVals1, "示例学堂");
		ds1.setSliceSpace(0f);
		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(Color.rgb(58, 213, 49));
		colors.add(Color.rgb(222, 63, 46));
		colors.add(Color.rgb(162, 179, 192));
		
		ds1.setColors(colors);
		// A selected slice shifts out by 5 dp converted to pixels, e.g. 480 dpi gives 480/160*5 =
		// 15 px.
		ds1.setSelectionShift(getResources().getDisplayMetrics().densityDpi / 160f * 5);
		

		return new PieData(xVals, ds1);
	}


	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		if (e == null)
			return;
		Log.i("VAL SELECTED",
				"Value: " + e.getVal() + ", xIndex: " + e.getXIndex()
						+ ", DataSet index: " + dataSetIndex);
	}

	@Override
	public void onNothingSelected() {
		Log.i("PieChart", "nothing selected");
	}
	
	Handler handler;
	ProgressBar progressBar;
	final int doneMessage = 0x106;
	/**
	 * Written by the worker and read by the handler after doneMessage; undoneCount is derived in
	 * the handler.
	 */
	int totalCount=0, rightCount=0, errorCount=0, undoneCount=0;

	@Override
	protected void onResume() {
		  super.onResume();
		  analytics.AnalyticsHelper.onPageStart("Page_Chart3");
		  analytics.AnalyticsHelper.onResume(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without key repeat finishes with the slide animation; every path returns false and
		// the superclass method is never called.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			return false;
		}
		return false;
	}
	
	  @Override
	  public void onPause() {
		    super.onPause();  
		    // The page name matches the one given in onResume, so start and end events pair up.
		    analytics.AnalyticsHelper.onPageEnd("Page_Chart3");
			analytics.AnalyticsHelper.onPause(this);
	  }
	
}
