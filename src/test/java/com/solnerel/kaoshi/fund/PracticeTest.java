/*
 * Exercises the question pages (`Page_Topic`) and the screens that open them, checking question
 * order against the bundled SQLite bank. Helpers query the database directly (`quesIds`,
 * `myanswer`, `exec`), locate the visible pager page (`page`) and tap into chapters. `topic` polls
 * until the pager has built the current page, since questions load off the main thread. Tests
 * change the database or the `myflag` preferences before opening a screen, then assert on
 * drawables, stored answers, saved progress and popups.
 */
package com.solnerel.kaoshi.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solnerel.data.Question;
import com.solnerel.pay.PayActivityV2;

/** Practice: chapter and group practice, the practice bar, progress, quota, papers, wrong/random, intensive, favourites, search, images. */
public class PracticeTest extends AppTest {
	static final int[] OPTIONS = { R.id.radioButtonA, R.id.radioButtonB, R.id.radioButtonC, R.id.radioButtonD, R.id.radioButtonE };

	static View page(Page_Topic t) {
		// Pager fragments are kept for neighbouring pages too. The one whose `pageid` equals
		// `currentIndex` and already has a view is the visible page. Null until that view exists,
		// which is why callers poll on it.
		for (Fragment f : t.getSupportFragmentManager().getFragments())
			if (f.getArguments().getInt("pageid") == t.currentIndex && f.getView() != null)
				return f.getView();
		return null;
	}

	/** Brings up the Page_Topic the activity started and waits for its first page. */
	static Page_Topic topic(android.app.Activity from) throws Exception {
		Page_Topic t = next(from, Page_Topic.class);
		waitFor(() -> t.pagerAdapter != null && page(t) != null);
		return t;
	}

	static ExpandableListView tree(MainActivity main) {
		return (ExpandableListView) main.findViewById(R.id.realtabcontent).findViewById(R.id.itemlist);
	}

	/** Taps a chapter (child row) of the chapter tree. */
	static Page_Topic chapter(MainActivity main, int group, int child) throws Exception {
		ExpandableListView tree = tree(main);
		tree.expandGroup(group);
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		return topic(main);
	}

	/**
	 * Returns the first column of every row as an int, so it also reads `myanswer` and `fav`
	 * values, not only ids. Each call opens and closes its own database handle.
	 */
	static List<Integer> quesIds(String sql) {
		SQLiteDatabase db = AppConfig.openDatabase(null);
		Cursor c = db.rawQuery(sql, null);
		List<Integer> ids = new ArrayList<Integer>();
		while (c.moveToNext())
			ids.add(c.getInt(0));
		c.close();
		db.close();
		return ids;
	}

	static List<Integer> quesIds(Page_Topic t) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Question q : t.questions)
			ids.add(q.getQuesId());
		return ids;
	}

	static int wrong(Question q) {
		// Picks a wrong option for any question. Mode 2 has options 1 and 2, so 3 − answer swaps
		// them. Otherwise answer%4+1 shifts by one, for example 4 gives 1 and 2 gives 3.
		return q.getMode() == 2 ? 3 - q.getAnswer() : q.getAnswer() % 4 + 1;
	}

	static RadioButton option(Page_Topic t, int n) {
		return (RadioButton) page(t).findViewById(OPTIONS[n - 1]);
	}

	static void exec(String sql) {
		SQLiteDatabase db = AppConfig.openDatabase(null);
		db.execSQL(sql);
		db.close();
	}

	static int myanswer(Question q) {
		// Reads the stored answer from the question's own table; −1 means not answered yet.
		return quesIds("select myanswer from " + q.tableName + " where id=" + q.getId()).get(0);
	}

	/** Taps the chapter with this class id in the chapter tree. */
	static Page_Topic chapterById(MainActivity main, int classId) throws Exception {
		android.widget.ExpandableListAdapter a = tree(main).getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (((com.solnerel.data.DagangItem) a.getChild(g, c)).getClassId() == classId)
					return chapter(main, g, c);
		// Fails the test when no child row in any group carries the id.
		throw new AssertionError("no chapter " + classId);
	}

	static View bar(Page_Topic t, int id) {
		return t.findViewById(id);
	}

	static Intent started(android.app.Activity a) {
		// Consumes the next started intent, so a second call sees the following start.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	/** What a confirmed purchase leaves: the paid flag and its expiry date. */
	static void vip(android.app.Activity a) {
		// A far-future expiry keeps start-up and practice expiry checks from clearing the flag.
		a.getSharedPreferences("myflag", 0).edit().putBoolean("payapp", true).putString("qixiandate", "2099-12-31").commit();
	}

	static void idle(int ms) {
		// Advances the main looper by this much simulated time, running delayed messages that fall
		// due.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** The markup a WebView shows: data handed over as a plain data: URL (loadData) ends at its first '#'. */
	static String shown(View w) {
		org.robolectric.shadows.ShadowWebView s = shadowOf((android.webkit.WebView) w);
		return s.getLastLoadDataWithBaseURL() != null ? s.getLastLoadDataWithBaseURL().data : s.getLastLoadData().data.split("#")[0];
	}

	/** Taps the first chapter of the tree and brings up its Page_Topic without waiting for its questions. */
	static Page_Topic opening(MainActivity main) throws Exception {
		ExpandableListView tree = tree(main);
		tree.expandGroup(0);
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		return next(main, Page_Topic.class);
	}

	@Test
	public void chapterPracticeSavesAnswerMarksAndMovesOnWhenRight() throws Exception {
		MainActivity main = startApp();
		Page_Topic t = chapterById(main, 1011);
		assertEquals(2, t.getIntent().getIntExtra("mode", 0));
		// Chapter practice loads the chapter's questions in `quesid` order.
		assertEquals(quesIds("select quesid from exam where zhangjie=1011 order by quesid"), quesIds(t));
		Question q = t.questions.get(0);
		assertEquals(android.text.Html.fromHtml("第1题：" + q.getQuestion()).toString(), text(page(t), R.id.question));
		click(option(t, q.getAnswer()));
		assertEquals(R.drawable.btn_radio_y, resId(option(t, q.getAnswer()).getButtonDrawable()));
		assertEquals(q.getAnswer(), myanswer(q));
		// A right answer marks the option, stores the answer and moves to the next page by itself.
		waitFor(() -> t.currentIndex == 1 && page(t) != null);

		Question q2 = t.questions.get(1);
		assertEquals(View.GONE, page(t).findViewById(R.id.exp).getVisibility());
		click(option(t, wrong(q2)));
		assertEquals(R.drawable.btn_radio_n, resId(option(t, wrong(q2)).getButtonDrawable()));
		assertEquals(wrong(q2), myanswer(q2));
		assertEquals(View.VISIBLE, page(t).findViewById(R.id.exp).getVisibility());
		assertTrue(text(page(t), R.id.explan).endsWith("解析：" + q2.getExplain()));
		// After a wrong answer the explanation opens, and even after 700 ms the page has not moved
		// on.
		idle(700);
		assertEquals(1, t.currentIndex);
	}

	@Test
	public void groupPracticeMultipleChoiceNeedsSubmitAndAPick() throws Exception {
		MainActivity main = startApp();
		ExpandableListView tree = tree(main);
		View group = tree.getExpandableListAdapter().getGroupView(0, false, null, tree);
		click(group.findViewById(R.id.doques));
		Page_Topic t = topic(main);
		assertEquals(8, t.getIntent().getIntExtra("mode", 0));
		int chapter = t.getIntent().getIntExtra("chapterid", 0);
		// Group practice walks all chapters of the group, ordered by chapter and then question.
		assertEquals(quesIds("select quesid from exam where fatherid=" + chapter + " order by zhangjie,quesid"), quesIds(t));
		int at = 0;
		while (t.questions.get(at).getMode() != 4) at++;
		final int multi = at;
		click(t.findViewById(R.id.btn_pages));
		((GridView) popup().getContentView().findViewById(R.id.examitem)).performItemClick(null, multi, multi);
		waitFor(() -> t.currentIndex == multi && page(t) != null);
		Question q = t.questions.get(multi);
		View submit = page(t).findViewById(R.id.Confirm);
		assertEquals("提交", ((TextView) submit).getText().toString());
		click(submit);
		assertEquals("请选择答案后再提交！", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, myanswer(q));
		// A multiple-choice answer is stored as its option digits, for example 134. Each digit is
		// tapped, giving options 1, 3 and 4.
		for (char d : ("" + q.getAnswer()).toCharArray())
			click(option(t, d - '0'));
		// Before submit the picked option only shows as selected; the right/wrong mark comes after
		// submitting.
		assertEquals(R.drawable.btn_radio_select_a, resId(option(t, 1).getButtonDrawable()));
		click(submit);
		assertEquals(q.getAnswer(), myanswer(q));
		assertEquals(R.drawable.btn_radio_y, resId(option(t, 1).getButtonDrawable()));
		waitFor(() -> t.currentIndex == multi + 1);
	}

	@Test
	public void practiceBarNavigatesCardsFavouritesAnswersNightFontAndStem() throws Exception {
		MainActivity main = startApp();
		exec("update exam set topquestion=topquestion||'按T+1日确认份额。' where quesid=1001");
		Page_Topic t = chapterById(main, 1032);
		int n = t.questions.size();
		assertEquals(View.VISIBLE, t.findViewById(R.id.item).getVisibility()); // 1001 opens a linked group: its stem shows
		assertTrue(shown(t.findViewById(R.id.topquestion)).contains("材料："));
		assertTrue(shown(t.findViewById(R.id.topquestion)).contains("按T+1日确认份额"));
		click(t.findViewById(R.id.btn_scale));
		// Integer division: for a screen height of 1400 the stem area becomes 1400/7*4 = 800
		// pixels.
		assertEquals(AppConfig.screenHeight / 7 * 4, t.findViewById(R.id.item).getLayoutParams().height);
		click(bar(t, R.id.btn_pre));
		assertEquals("这是第一题！", ShadowToast.getTextOfLatestToast());
		Question q0 = t.questions.get(0);
		click(option(t, q0.getAnswer()));
		waitFor(() -> t.currentIndex == 1 && page(t) != null);
		assertEquals("2/" + n, text(t.getWindow().getDecorView(), R.id.pages));
		click(option(t, wrong(t.questions.get(1))));
		click(bar(t, R.id.btn_pages));
		GridView card = (GridView) popup().getContentView().findViewById(R.id.examitem);
		assertEquals(n, card.getAdapter().getCount());
		// Card cells show answered right, answered wrong and unanswered for the first three
		// questions.
		int[] cells = { R.drawable.bg_examitem_r, R.drawable.bg_examitem_w, R.drawable.bg_examitem };
		for (int i = 0; i < 3; i++)
			assertEquals(cells[i], resId(card.getAdapter().getView(i, null, card).findViewById(R.id.ll).getBackground()));
		card.performItemClick(null, 2, 2);
		waitFor(() -> t.currentIndex == 2 && page(t) != null);
		click(bar(t, R.id.btn_next));
		// The bar's next button moves at once, without the delay of an answer.
		assertEquals(3, t.currentIndex);

		Question q = t.questions.get(3);
		click(bar(t, R.id.btn_fav));
		assertEquals("已经加入收藏！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, (int) quesIds("select fav from exam where id=" + q.getId()).get(0));
		assertEquals(R.drawable.tab_icon0_p, resId(((android.widget.ImageView) t.findViewById(R.id.imageview_fav)).getDrawable()));
		click(bar(t, R.id.btn_fav));
		assertEquals(0, (int) quesIds("select fav from exam where id=" + q.getId()).get(0));

		assertEquals(View.GONE, page(t).findViewById(R.id.exp).getVisibility());
		click(bar(t, R.id.btn_answer));
		waitFor(() -> page(t) != null && page(t).findViewById(R.id.exp).getVisibility() == View.VISIBLE);
		click(t.findViewById(R.id.nightmode));
		assertTrue(t.getSharedPreferences("myflag", 0).getBoolean("nightmode", false));
		assertTrue(shown(t.findViewById(R.id.topquestion)).contains("按T+1日确认份额"));
		waitFor(() -> page(t) != null && resId(page(t).findViewById(R.id.ques).getBackground()) == R.drawable.bg_table_night);
		click(t.findViewById(R.id.fontmode));
		click(popup().getContentView().findViewById(R.id.btn_big));
		assertEquals(18f, t.getSharedPreferences("myflag", 0).getFloat("fontsize", 0), 0);
		// The stored size is in sp; the view's text size is compared in pixels through
		// `scaledDensity`.
		float px = 18 * t.getResources().getDisplayMetrics().scaledDensity;
		waitFor(() -> page(t) != null && ((TextView) page(t).findViewById(R.id.question)).getTextSize() == px);
	}

	@Test
	public void positionAndDoneCountAreKeptPerChapter() throws Exception {
		MainActivity main = startApp();
		Page_Topic t = chapter(main, 0, 0);
		String tag = t.getIntent().getStringExtra("savetag");
		click(bar(t, R.id.btn_next));
		click(bar(t, R.id.btn_next));
		waitFor(() -> page(t) != null);
		// Only one question is answered, at index 2, so the saved done count is 1 and the saved
		// position is 2.
		click(option(t, wrong(t.questions.get(2))));
		click(t.findViewById(R.id.ImageButton_back));
		View exit = popup().getContentView();
		assertEquals("是否退出练习？|取消|退出", text(exit, R.id.content) + "|" + text(exit, R.id.btnBack) + "|" + text(exit, R.id.btnOk));
		click(exit.findViewById(R.id.btnOk));
		assertTrue(t.isFinishing());
		assertEquals(1, t.getSharedPreferences("myflag", 0).getInt("donenum_" + tag, 0));
		ExpandableListView tree = tree(main);
		View row = tree.getExpandableListAdapter().getChildView(0, 0, false, null, tree);
		// The chapter tree reads the same per-chapter done count.
		assertTrue(text(row, R.id.chapternums).startsWith("1/"));

		Page_Topic again = chapter(main, 0, 0);
		assertEquals(2, again.currentIndex);
		assertEquals("3/" + again.questions.size(), text(again.getWindow().getDecorView(), R.id.pages));

		// Adds 301 copies (k = 100…400) of each question in that chapter with `quesid` raised by
		// 1000·k. For example, 1001 with k=100 becomes 101001, making loading slow enough to leave
		// mid-way.
		exec("insert into exam(quesid,zhangjie,fatherid,mode,question,qa,qb,qc,qd,answer) select quesid+1000*k,zhangjie,fatherid,mode,"
				+ "question,qa,qb,qc,qd,answer from exam,(with recursive n(k) as (select 100 union all select k+1 from n where k<400) select k from n)"
				+ " where zhangjie=" + again.getIntent().getIntExtra("chapterid", 0)); // a large chapter
		Page_Topic loading = opening(main); // left while its questions still load
		click(loading.findViewById(R.id.ImageButton_back));
		click(popup().getContentView().findViewById(R.id.btnOk));
		// Leaving during the load keeps the earlier done count for that chapter.
		assertEquals(1, t.getSharedPreferences("myflag", 0).getInt("donenum_" + tag, 0));
		// Gives the background load time to finish. Its result must not build a pager for the
		// finished page.
		Thread.sleep(1500);
		idle(100);
		assertEquals(null, loading.pagerAdapter); // the load ends with the page
	}

	@Test
	public void barWaitsForThePagerWhileQuestionsLoad() throws Exception {
		MainActivity main = startApp();
		Page_Topic t = opening(main);
		// Polls for up to 2000×10 ms until the loader has put some questions in, then taps the bar
		// before the pager exists.
		for (int i = 0; i < 2000 && t.questions.isEmpty(); i++)
			Thread.sleep(10); // some questions are in; the pager comes with the loader's message 50 ms on
		click(bar(t, R.id.btn_answer));
		click(t.findViewById(R.id.nightmode));
		click(t.findViewById(R.id.fontmode));
		waitFor(() -> t.pagerAdapter != null && page(t) != null);
		// The page comes up with the explanation hidden and the day background, so the early bar
		// taps did not change the first page.
		assertEquals(View.GONE, page(t).findViewById(R.id.exp).getVisibility());
		assertEquals(R.drawable.bg_table_w_y, resId(page(t).findViewById(R.id.ques).getBackground()));
	}

	@Test
	public void freeQuotaPopupForUnpaidUserOpensPurchase() throws Exception {
		MainActivity main = startApp();
		// Marks 150 questions outside chapter 1011 as answered, so the next answer crosses the
		// free quota of 150.
		exec("update exam set myanswer=answer where id in (select id from exam where zhangjie<>1011 limit 150)");
		Page_Topic t = chapterById(main, 1011);
		click(option(t, t.questions.get(0).getAnswer()));
		waitFor(() -> popup().isShowing() && popup().getContentView().findViewById(R.id.content) != null
				&& text(popup().getContentView(), R.id.content).startsWith("本栏您已经做超过150道题"));
		View pay = popup().getContentView();
		// The quota popup stops the automatic move to the next question.
		assertEquals(0, t.currentIndex);
		click(pay.findViewById(R.id.btnBack));
		assertEquals(PayActivityV2.class.getName(), started(t).getComponent().getClassName());

		click(bar(t, R.id.btn_answer)); // 151 answered: answers stay locked
		assertTrue(text(popup().getContentView(), R.id.content).startsWith("查看答案解析需要开通VIP权限"));
		click(popup().getContentView().findViewById(R.id.btnOk)); // "继续做题"
		waitFor(() -> t.currentIndex == 1);
		vip(t);
		click(bar(t, R.id.btn_answer));
		waitFor(() -> page(t) != null && page(t).findViewById(R.id.exp).getVisibility() == View.VISIBLE);
	}

	@Test
	public void pastAndMockPapersOpenFromTheirTabs() throws Exception {
		MainActivity main = startApp();
		String[] tables = { "zhenti", "zhentimoni" };
		int[] tabs = { R.id.btn2, R.id.btn3 };
		for (int i = 0; i < 2; i++) {
			click(main.findViewById(tabs[i]));
			android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.realtabcontent).findViewById(R.id.itemlist);
			list.performItemClick(null, 0, 0);
			Page_Topic t = topic(main);
			assertEquals(5, t.getIntent().getIntExtra("mode", 0));
			int paper = t.getIntent().getIntExtra("chapterid", 0);
			List<Integer> ids = quesIds("select quesid from " + tables[i] + " where zhangjie=" + paper + " order by id");
			assertTrue(ids.size() > 1);
			assertEquals(ids, quesIds(t));
			// Tab `btn2` reads from `zhenti` and `btn3` from `zhentimoni`, ordered by `id`, and
			// each question keeps its table name.
			assertEquals(tables[i], t.questions.get(0).tableName);
		}
	}

	@Test
	public void wrongAnswerPracticeAcrossTablesAndRandomThirty() throws Exception {
		MainActivity main = startApp();
		// Three of these answers are wrong, spread over three tables. 1102 is answered right and
		// so is left out.
		exec("update exam set myanswer=answer%4+1 where quesid in (1004,1101)");
		exec("update exam set myanswer=answer where quesid=1102");
		exec("update zhenti set myanswer=answer%4+1 where quesid=11004");
		exec("update zhentimoni set myanswer=answer%4+1 where quesid=21101");
		click(main.findViewById(R.id.btn_mywrong));
		Page_Topic t = topic(main);
		// Wrong answers come back table by table: exam, then `zhenti`, then `zhentimoni`.
		assertEquals(java.util.Arrays.asList(1004, 1101, 11004, 21101), quesIds(t));

		click(main.findViewById(R.id.btn_suiji));
		Page_Topic r = topic(main);
		assertEquals(30, r.questions.size());
		for (Question q : r.questions)
			assertEquals(1, q.getQuesId() / 1000);
	}

	@Test
	public void intensivePracticeListsCategoriesAndSplitsLargeOnesIntoSections() throws Exception {
		MainActivity main = startApp();
		click(main.findViewById(R.id.btn_qianghua));
		Page_Qianghua3 qh = next(main, Page_Qianghua3.class);
		android.widget.ListView list = (android.widget.ListView) qh.findViewById(R.id.itemlist);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 9);
		assertEquals("全部题目顺序练习", text(list.getAdapter().getView(0, null, list), R.id.title));
		// 112 questions in total are split into sections of 50, giving 1–50, 51–100 and 101–112.
		assertEquals("112题", text(list.getAdapter().getView(0, null, list), R.id.chapternums));
		list.performItemClick(null, 6, 6); // 案例材料题, 3 questions
		Page_Topic small = topic(qh);
		assertEquals(3, small.questions.size());
		for (Question q : small.questions)
			assertTrue(q.getLinkId() != -1);

		list.performItemClick(null, 0, 0);
		Page_ShunXuSub sub = next(qh, Page_ShunXuSub.class);
		android.widget.ListView sections = (android.widget.ListView) sub.findViewById(R.id.itemlist);
		assertEquals(3, sections.getAdapter().getCount());
		assertTrue(text(sections.getAdapter().getView(2, null, sections), R.id.title).endsWith("101-112题"));
		sections.performItemClick(null, 1, 1);
		Page_Topic t = topic(sub);
		// The second section is `limit 50 offset 50`, and its numbering goes on from 51 instead of
		// restarting at 1.
		assertEquals(quesIds("select quesid from exam where fatherid in (101,102,103) order by zhangjie,quesid limit 50 offset 50"), quesIds(t));
		assertEquals(51, t.questions.get(0).getIndex());
		sections.performItemClick(null, 2, 2);
		assertEquals(12, topic(sub).questions.size());
	}

	@Test
	public void intensiveTypeSetWithoutChapterRowsReadsTheWholeBank() throws Exception {
		MainActivity main = startApp();
		// Removes the chapter rows under class 1. Picking a question type then has to fall back to
		// the whole bank.
		exec("delete from class where fatherclassid=1");
		click(main.findViewById(R.id.btn_qianghua));
		Page_Qianghua3 qh = next(main, Page_Qianghua3.class);
		((android.widget.ListView) qh.findViewById(R.id.itemlist)).performItemClick(null, 2, 2); // 判断题
		Page_Topic t = topic(qh);
		assertEquals(quesIds("select quesid from exam where mode=2 order by zhangjie,quesid"), quesIds(t));
	}

	@Test
	public void favouritesListOpenOneAndClearAll() throws Exception {
		MainActivity main = startApp();
		exec("update exam set fav=1 where quesid in (1004,1009)");
		exec("update zhenti set fav=1 where quesid=11006");
		click(main.findViewById(R.id.Button_fav));
		// A controller is kept so the favourites screen can be stopped and restarted later, which
		// makes it reload its list.
		org.robolectric.android.controller.ActivityController<Page_Fav3> back = org.robolectric.Robolectric.buildActivity(Page_Fav3.class, started(main)).setup();
		Page_Fav3 fav = back.get();
		// Clearing while the list is still loading removes nothing; the three favourites still
		// show up.
		click(fav.findViewById(R.id.delall)); // still loading: nothing is cleared
		android.widget.ListView list = (android.widget.ListView) fav.findViewById(R.id.itemlist);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		list.performItemClick(null, 2, 2);
		Intent open = started(fav);
		assertEquals(7, open.getIntExtra("mode", 0));
		Page_Topic t = launch(Page_Topic.class, open);
		waitFor(() -> t.pagerAdapter != null && page(t) != null);
		// Favourites list `exam` before `zhenti`, so row 2 is the `zhenti` question and the page
		// opens on it.
		assertEquals(2, t.currentIndex);
		assertEquals(11006, t.questions.get(2).getQuesId());
		click(bar(t, R.id.btn_fav)); // taken out of the favourites on its page, then back to the list
		back.pause().stop().restart();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Page_Fav3 again = back.resume().get();
		android.widget.ListView reloaded = (android.widget.ListView) again.findViewById(R.id.itemlist);
		waitFor(() -> reloaded.getAdapter() != null && reloaded.getAdapter().getCount() == 2);
		assertEquals("共收藏2题", text(again.getWindow().getDecorView(), R.id.class_name));

		click(again.findViewById(R.id.delall));
		// Clear-all empties the list at once and resets `fav` in both tables.
		assertEquals(0, reloaded.getAdapter().getCount());
		assertEquals("所有内容已经清空！", text(again.getWindow().getDecorView(), R.id.class_name));
		assertEquals(0, quesIds("select id from exam where fav=1 union all select id from zhenti where fav=1").size());
	}

	@Test
	public void searchNeedsTwoCharactersAndVipThenPagesAndOpensResults() throws Exception {
		MainActivity main = startApp();
		android.widget.EditText key = (android.widget.EditText) main.findViewById(R.id.realtabcontent).findViewById(R.id.text);
		key.setText("基");
		click(main.findViewById(R.id.Button_search));
		assertEquals("关键词长度要求两个字以上！", ShadowToast.getTextOfLatestToast());
		key.setText("基金");
		click(main.findViewById(R.id.Button_search));
		// Without VIP the two-character search only shows the VIP popup and starts nothing.
		assertTrue(text(popup().getContentView(), R.id.content).startsWith("需要开启VIP权限后才能使用搜索题库功能"));
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		vip(main);
		click(main.findViewById(R.id.Button_search));
		Page_Search s = next(main, Page_Search.class);
		int all = quesIds("select id from exam where explan like '%基金%'").size();
		// Results arrive 100 at a time; tapping the footer row loads the rest.
		waitFor(() -> s.results.size() == 100);
		com.solnerel.xlv.XListView list = (com.solnerel.xlv.XListView) s.findViewById(R.id.itemlist);
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		click(footer);
		waitFor(() -> s.results.size() == all);
		// List position 6 opens result 5, so positions run one ahead of results. The question page
		// holds all results and starts at that one.
		list.performItemClick(null, 6, 6);
		Page_Topic t = topic(s);
		assertEquals(6, t.getIntent().getIntExtra("mode", 0));
		assertEquals(all, t.questions.size());
		assertEquals(5, t.currentIndex);
		assertEquals(s.results.get(5).getId(), t.questions.get(5).getId());
	}

	@Test
	public void explanationWithATableShowsWhole() throws Exception {
		MainActivity main = startApp();
		// An explanation holding a table is shown in the web view rather than the text view.
		exec("update exam set explan='<table><tr><td><font color=#cb3725>申购费</font></td><td>1.5%</td></tr></table>以上为费率表' where quesid=(select min(quesid) from exam where zhangjie=1011)");
		Page_Topic t = chapterById(main, 1011);
		View web = page(t).findViewById(R.id.webexplan);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shown(web).contains("以上为费率表"));
	}

	@Test
	public void questionImageIsFetchedOnceCachedAndShownLargeOnTap() throws Exception {
		MainActivity main = startApp();
		int before = server.hits("/pic/a1.png"); // the server counts for the whole run; a random set may show this question too
		Page_Topic t = chapterById(main, 1021);
		assertTrue(t.questions.get(0).getQuestion().contains("<img"));
		java.io.File dir = new java.io.File(AppConfig.dataPath + "/pic");
		// The image is downloaded once into `dataPath/pic`.
		waitFor(() -> dir.list() != null && dir.list().length == 1);
		assertEquals(before + 1, server.hits("/pic/a1.png"));
		click(bar(t, R.id.btn_answer)); // the page is made again: the image comes from the cache
		waitFor(() -> page(t) != null && page(t).findViewById(R.id.exp).getVisibility() == View.VISIBLE);
		assertEquals(before + 1, server.hits("/pic/a1.png"));
		TextView question = (TextView) page(t).findViewById(R.id.question);
		android.text.Spanned text = (android.text.Spanned) question.getText();
		android.text.style.ClickableSpan[] spans = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
		assertEquals(1, spans.length);
		// Tapping the image span opens an `ImageViewPopup` holding the cached picture.
		spans[0].onClick(question);
		assertTrue(popup() instanceof ImageViewPopup && popup().isShowing());
		assertNotNull(((android.widget.ImageView) popup().getContentView()).getDrawable());
	}
}
