/*
 * Robolectric tests drive the mock exam from start to finish. startExam taps the chapter tab's
 * exam popup and opens Page_Exam3 from the intent MainActivity recorded. open waits until the
 * pager has built the current page, and answer taps one option and waits for the automatic move to
 * the next question. sitExam chains these into a handed-in exam and builds the result activity
 * from the intent the exam started. The review and records tests reuse that result and the paused
 * exam, while the statistics test writes answers straight into the bank's exam table before
 * opening the chart.
 */
package com.solnerel.kaoshi.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Locale;

import com.github.mikephil.charting.charts.PieChart;
import com.solnerel.data.Question;
import com.solnerel.pay.PayActivityV2;

/** The mock exam: start, answer card, submit and result, review, records and replay, statistics chart. */
public class ExamTest extends AppTest {
	/**
	 * Index 0 to 3 holds the buttons for answers 1 to 4, so answer(exam, option) reads
	 * OPTIONS[option - 1]; for example, answer 3 taps radioButtonC.
	 */
	static final int[] OPTIONS = { R.id.radioButtonA, R.id.radioButtonB, R.id.radioButtonC, R.id.radioButtonD };

	/** The page the pager shows now. */
	static View page(Page_Exam3 exam) {
		// Looks through every fragment for the one whose "pageid" argument equals currentIndex and
		// whose view already exists. It returns null while the pager has not yet inflated that
		// page, which is why open and the review test keep polling it.
		for (Fragment f : exam.getSupportFragmentManager().getFragments())
			if (f.getArguments().getInt("pageid") == exam.currentIndex && f.getView() != null)
				return f.getView();
		return null;
	}

	static ActivityController<Page_Exam3> open(Intent intent) throws Exception {
		// setup runs create, start and resume, but the questions arrive asynchronously, so the
		// wait is needed before any page can be read.
		ActivityController<Page_Exam3> c = Robolectric.buildActivity(Page_Exam3.class, intent).setup();
		waitFor(() -> c.get().pagerAdapter != null && page(c.get()) != null);
		return c;
	}

	/** Chapter tab, its exam popup, "开始考试". */
	static ActivityController<Page_Exam3> startExam(MainActivity main) throws Exception {
		click(main.findViewById(R.id.exam));
		click(popup().getContentView().findViewById(R.id.exam));
		return open(shadowOf(main).getNextStartedActivity());
	}

	/** Taps an option of the current single-choice question; the exam moves on by itself. */
	static void answer(Page_Exam3 exam, int option) throws Exception {
		// The index is read before the tap so the wait can compare it with the moved index;
		// without the wait, later asserts would read the old page.
		int at = exam.currentIndex;
		click(page(exam).findViewById(OPTIONS[option - 1]));
		waitFor(() -> exam.currentIndex == at + 1);
	}

	/** Answers the first question right and the second wrong, then hands in: the result page. */
	static ActivityController<Page_ExamResult> sitExam(MainActivity main, ActivityController<Page_Exam3> c) throws Exception {
		Page_Exam3 exam = c.get();
		answer(exam, exam.questions.get(0).getAnswer());
		// answer % 4 + 1 always picks a different option (1 becomes 2, 4 becomes 1), so the second
		// question is wrong for sure.
		answer(exam, exam.questions.get(1).getAnswer() % 4 + 1);
		click(exam.findViewById(R.id.jiaoquan));
		// There are 100 questions and two have been answered, which leaves the 98 named in the
		// prompt.
		assertEquals("您还有98道题未做，是否交卷？", text(popup().getContentView(), R.id.content));
		click(popup().getContentView().findViewById(R.id.btnOk));
		Intent[] started = new Intent[1];
		// The one-slot array lets the lambda keep the intent. getNextStartedActivity hands each
		// intent out once, so the first non-null one must be stored.
		waitFor(() -> (started[0] = shadowOf(exam).getNextStartedActivity()) != null);
		// The exam is only paused, not destroyed, so that reviewNeedsVipThenShowsAnswersAndMarks
		// can bring the same exam back with c.resume().
		c.pause();
		return Robolectric.buildActivity(Page_ExamResult.class, started[0]).setup();
	}

	@Test
	public void examFromChapterPopupDrawsHundredQuestionsWithClockAndAnswerCard() throws Exception {
		MainActivity main = startApp();
		Page_Exam3 exam = startExam(main).get();
		assertEquals(100, exam.questions.size());
		for (Question q : exam.questions)
			assertTrue(q.getMode() == 1 && q.getLinkId() == -1 && q.getQuesId() / 1000 == 1);
		assertEquals("1/100", text(exam.getWindow().getDecorView(), R.id.pages));
		// Waits until the clock label reads 1:59:, which proves the clock thread is running and
		// has ticked.
		waitFor(() -> text(exam.getWindow().getDecorView(), R.id.fenlei_name).startsWith("1:59:"));
		answer(exam, exam.questions.get(0).getAnswer());
		assertEquals("2/100", text(exam.getWindow().getDecorView(), R.id.pages));
		assertEquals(exam.questions.get(0).getAnswer(), exam.questions.get(0).getUserAnswer());

		click(exam.findViewById(R.id.btn_pages));
		GridView card = (GridView) popup().getContentView().findViewById(R.id.examitem);
		assertEquals(100, card.getAdapter().getCount());
		// A cell for an answered question uses bg_examitem_r; an unanswered one keeps bg_examitem.
		assertEquals(R.drawable.bg_examitem_r, resId(card.getAdapter().getView(0, null, card).findViewById(R.id.ll).getBackground()));
		assertEquals(R.drawable.bg_examitem, resId(card.getAdapter().getView(1, null, card).findViewById(R.id.ll).getBackground()));
		// Tapping cell 41 jumps to index 41. The label is 1-based, so it reads 42/100 once the
		// looper has run the posted page change.
		card.performItemClick(null, 41, 41);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(41, exam.currentIndex);
		assertEquals("42/100", text(exam.getWindow().getDecorView(), R.id.pages));
		exam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出考试吗？", shadowOf(leave).getMessage().toString());
		click(leave.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(exam.isFinishing() && exam.submitted); // submitted also ends the clock thread
	}

	@Test
	public void leavingWhileTheExamLoadsEndsIt() throws Exception {
		MainActivity main = startApp();
		click(main.findViewById(R.id.exam));
		click(popup().getContentView().findViewById(R.id.exam));
		Page_Exam3 exam = launch(Page_Exam3.class, shadowOf(main).getNextStartedActivity());
		// Polls for up to 500 × 10 ms = 5 s until all 100 questions are drawn, then waits 200 ms
		// more. launch, unlike open, does not wait for the pager, so the back key arrives while
		// the loading screen still shows.
		for (int i = 0; i < 500 && exam.questions.size() < 100; i++)
			Thread.sleep(10); // drawn, still loading on screen
		Thread.sleep(200);
		exam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// A null pagerAdapter shows that loading was dropped before the pager was ever built.
		assertTrue(exam.isFinishing() && exam.pagerAdapter == null);
	}

	@Test
	public void subjectWithoutChapterRowsStillHasItsExamAndChart() throws Exception {
		MainActivity main = startApp();
		SQLiteDatabase db = AppConfig.openDatabase(main); // subject 1's questions filed right under it
		// Removes subject 1's chapter rows and files its questions straight under class 1. Both
		// the exam draw and the chart must then still find the questions.
		db.execSQL("delete from class where fatherclassid=1");
		db.execSQL("update exam set fatherid=1 where quesid/1000=1");
		db.close();
		assertEquals(100, startExam(main).get().questions.size());
		click(main.findViewById(R.id.tongji));
		Page_Chart3 chart = next(main, Page_Chart3.class);
		waitFor(() -> chart.findViewById(R.id.chart1).getVisibility() == View.VISIBLE);
		// Nothing has been answered yet, so the done count is 0.
		assertEquals("0", text(chart.getWindow().getDecorView(), R.id.practice_done_count));
	}

	@Test
	public void submitScoresSavesRowAndShowsResult() throws Exception {
		MainActivity main = startApp();
		ActivityController<Page_Exam3> c = startExam(main);
		Page_ExamResult result = sitExam(main, c).get();
		View v = result.getWindow().getDecorView();
		// One right answer out of 100 gives a score of 1, which falls in the failing band and the
		// first car picture.
		assertEquals("1", text(v, R.id.score));
		assertEquals("不及格，继续努力！", text(v, R.id.words));
		assertEquals(AppConfig.subjectNames[0], text(v, R.id.classic));
		// The exam took only seconds, so the elapsed time reads 0:00:ss.
		assertTrue(text(v, R.id.times).matches("0:00:\\d\\d"));
		assertEquals(R.drawable.bg_cheshen1, resId(v.findViewById(R.id.exam_result_image).getBackground()));
		Locale locale = Locale.getDefault();
		// With the German locale, decimals format with a comma. Relaunching the same result intent
		// must still show "1", so the score display must not depend on the locale.
		Locale.setDefault(Locale.GERMANY); // a comma as decimal separator
		try {
			assertEquals("1", text(launch(Page_ExamResult.class, result.getIntent()).getWindow().getDecorView(), R.id.score));
		} finally {
			Locale.setDefault(locale);
		}

		SQLiteDatabase db = AppConfig.openDatabase(result);
		Cursor cur = db.rawQuery("select class, score, data from examresult3", null);
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals(1, cur.getInt(0));
		// The score is stored as a real, 1.0, and class holds the subject number 1.
		assertEquals(1.0, cur.getDouble(1), 0);
		// data is '|'-separated "id,answer" pairs, one per question in order. The third question
		// was never answered, so its pair ends with ",-1".
		String[] pairs = cur.getString(2).split("\\|");
		assertEquals(100, pairs.length);
		Question q0 = c.get().questions.get(0);
		assertEquals(q0.getId() + "," + q0.getAnswer(), pairs[0]);
		assertTrue(pairs[2].endsWith(",-1"));
		cur.close();
		db.close();
	}

	@Test
	public void reviewNeedsVipThenShowsAnswersAndMarks() throws Exception {
		MainActivity main = startApp();
		ActivityController<Page_Exam3> c = startExam(main);
		Page_ExamResult result = sitExam(main, c).get();
		click(result.findViewById(R.id.Button_daan));
		View pay = popup().getContentView();
		// Without VIP, a popup blocks the review. btnOk only shows a toast and leaves the result
		// page open, while btnBack starts PayActivityV2.
		assertTrue(text(pay, R.id.content).startsWith("需要开启VIP权限后才能查看模拟考试答案解析"));
		click(pay.findViewById(R.id.btnOk));
		assertEquals("需要开启VIP权限后才能查看模拟考试答案解析！", ShadowToast.getTextOfLatestToast());
		assertFalse(result.isFinishing());
		click(pay.findViewById(R.id.btnBack));
		assertEquals(PayActivityV2.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

		// Setting payapp in "myflag" unlocks the review. The result page then finishes, and the
		// paused exam resumes in review mode.
		result.getSharedPreferences("myflag", 0).edit().putBoolean("payapp", true).commit();
		click(result.findViewById(R.id.Button_daan));
		assertTrue(result.isFinishing());
		Page_Exam3 exam = c.resume().get();
		// In review mode the hand-in button is hidden, and page 0 shows the explanation block.
		assertEquals(View.GONE, exam.findViewById(R.id.jiaoquan).getVisibility());
		waitFor(() -> exam.currentIndex == 0 && page(exam) != null && page(exam).findViewById(R.id.exp).getVisibility() == View.VISIBLE);
		View p = page(exam);
		Question q0 = exam.questions.get(0);
		// Turns answer 1 to 4 into a letter; for example, 2 becomes 'B'.
		String letter = "" + (char) ('A' + q0.getAnswer() - 1);
		assertEquals("答案：" + letter + "\n解析：" + q0.getExplain(), text(p, R.id.explan));
		RadioButton picked = (RadioButton) p.findViewById(OPTIONS[q0.getAnswer() - 1]);
		// The first question was answered right, so its correct option draws btn_radio_y and the
		// question area gets bg_table_g.
		assertEquals(R.drawable.btn_radio_y, resId(picked.getButtonDrawable()));
		assertEquals(R.drawable.bg_table_g, resId(p.findViewById(R.id.ques).getBackground()));
	}

	@Test
	public void recordsListReplayForVipAndDeleteAll() throws Exception {
		MainActivity main = startApp();
		sitExam(main, startExam(main));
		// The right-menu entry is checked only for the page it starts; the list itself is opened
		// through the exam popup.
		click(main.findViewById(R.id.record)); // right menu "考试记录"
		assertEquals(Page_ExamRecord3.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(main.findViewById(R.id.exam));
		click(popup().getContentView().findViewById(R.id.record)); // the exam popup's "考试记录"
		Page_ExamRecord3 records = next(main, Page_ExamRecord3.class);
		ListView list = (ListView) records.findViewById(R.id.itemlist);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The row reads as the first exam with its score of 1, followed by a full date-time stamp
		// and the subject name.
		assertEquals("第1次考试（1分）", text(row, R.id.title));
		assertTrue(text(row, R.id.times).matches("\\d{4}年\\d\\d月\\d\\d日 \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(AppConfig.subjectNames[0], text(row, R.id.tables));

		list.performItemClick(row, 0, 0);
		assertTrue(text(popup().getContentView(), R.id.content).startsWith("需要开启VIP权限后才能查看此次模拟考试"));
		// While not VIP, tapping a record opens only the popup and starts no activity.
		assertEquals(null, shadowOf(records).getNextStartedActivity());
		records.getSharedPreferences("myflag", 0).edit().putBoolean("payapp", true).commit();
		list.performItemClick(row, 0, 0);
		Intent replay = shadowOf(records).getNextStartedActivity();
		// The replay intent carries mode 999. Opening it rebuilds the 100 questions in review
		// form, with hand-in hidden and explanations shown.
		assertEquals(999, replay.getIntExtra("mode", 0));
		Page_Exam3 exam = open(replay).get();
		assertEquals(100, exam.questions.size());
		assertEquals(View.GONE, exam.findViewById(R.id.jiaoquan).getVisibility());
		assertEquals(View.VISIBLE, page(exam).findViewById(R.id.exp).getVisibility());
		int answered = 0;
		for (Question q : exam.questions)
			if (q.getUserAnswer() != -1) answered++;
		// Only the two answers given in sitExam come back from the saved data; every other
		// question keeps -1.
		assertEquals(2, answered);

		// delall empties the list, shows the cleared message and deletes every examresult3 row.
		click(records.findViewById(R.id.delall));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("所有内容已经清空！", text(records.getWindow().getDecorView(), R.id.class_name));
		Cursor cur = AppConfig.openDatabase(records).rawQuery("select * from examresult3", null);
		assertEquals(0, cur.getCount());
		cur.close();
	}

	@Test
	public void statisticsCountsAndPie() throws Exception {
		MainActivity main = startApp();
		SQLiteDatabase db = AppConfig.openDatabase(main); // answers left by earlier practice: 3 right, 1 wrong
		// Three questions get their own answer (right), and quesid 1104 gets answer % 4 + 1, which
		// is always different (wrong).
		db.execSQL("update exam set myanswer=answer where quesid in (1101,1102,1103)");
		db.execSQL("update exam set myanswer=answer%4+1 where quesid=1104");
		db.close();
		click(main.findViewById(R.id.tongji));
		Page_Chart3 chart = next(main, Page_Chart3.class);
		View v = chart.getWindow().getDecorView();
		PieChart pie = (PieChart) chart.findViewById(R.id.chart1);
		waitFor(() -> pie.getVisibility() == View.VISIBLE);
		assertEquals("4", text(v, R.id.practice_done_count));
		assertEquals("3", text(v, R.id.practice_right_count));
		assertEquals("1", text(v, R.id.practice_error_count));
		assertEquals("3%", text(v, R.id.practice_done_rate)); // 4 of the subject's 112 questions
		// 3 of 4 done is 75% right and 1 of 4 is 25% wrong. The done rate is 4/112 ≈ 3.57%, yet it
		// shows 3%, so the rate is cut off, not rounded.
		assertEquals("75%", text(v, R.id.practice_right_rate));
		assertEquals("25%", text(v, R.id.practice_error_rate));

		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1200)); // the slices' animation
		// The chart was never laid out in this test, so it is given a 600×400 box before drawing
		// onto a bitmap canvas.
		pie.layout(0, 0, 600, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
		pie.draw(canvas);
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadow.extract(canvas);
		assertEquals(3, drawn.getArcPaintHistoryCount());
		// Each slice's sweep is its share of the 112 questions: right 3 gives about 9.64°, wrong 1
		// about 3.21°, undone 108 about 347.14°, adding up to 360°.
		float[] sweeps = { 3 * 360f / 112, 360f / 112, 108 * 360f / 112 };
		for (int i = 0; i < 3; i++) {
			ShadowCanvas.ArcPaintHistoryEvent arc = drawn.getDrawnArc(i);
			assertEquals(sweeps[i], arc.sweepAngle, 0.01f);
		}

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // the bank can't be opened
		click(main.findViewById(R.id.tongji));
		Page_Chart3 broken = next(main, Page_Chart3.class);
		waitFor(() -> "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！".equals(ShadowToast.getTextOfLatestToast()));
		// When the bank cannot be opened, the chart page shows the data-fault toast and finishes
		// itself.
		assertTrue(broken.isFinishing());
	}
}
