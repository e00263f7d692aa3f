/*
 * Checks how the app uses the test server. Remote config values land in the myflag preferences and
 * in static fields. An upgrade prompt's download is either rejected or cancelled. The outline list
 * is cached by version in dagangdata, and outline items are stored in the dagang table or loaded
 * as a page. Question-bank deletions and edits are applied as tikuversion rises. Tests steer the
 * server through server.config and count its requests with server.hits.
 */
package com.solnerel.kaoshi.fund;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.solnerel.pay.PayConfig;

/** Remote config, upgrade, outline tab and item, question-bank deletions and sync. */
public class UpdateOutlineTest extends AppTest {
	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static boolean toastShown(String text) {
		return ShadowToast.showedToast(text);
	}

	/** Lets background work and the main looper run for a moment. */
	static void settle() throws Exception {
		// This waits on wall-clock time rather than on a condition. It is used before assertions
		// that something did not happen, where there is nothing to poll for.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	static String one(String sql, String... args) {
		// Opens the bank file directly in read-write mode (flags 0) on every call. It returns the
		// first column of the first row as a string, or null when there is no row; that null is
		// how a deleted question is asserted.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.dataPath + "/" + AppConfig.dbFileName, null, 0);
		Cursor c = db.rawQuery(sql, args);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return v;
	}

	@Test
	public void remoteConfigLandsInPrefs() throws Exception {
		server.config.put("qq", "123456789");
		server.config.put("ad", "2");
		server.config.put("moneymode", "2");
		server.config.put("payver", "3");
		server.config.put("dagangver", "4");
		// The *#68#* marker in payword becomes \n\r in PayConfig.orderNo, so this value arrives as
		// 开通VIP\n\r请联系客服.
		server.config.put("payword", "开通VIP*#68#*请联系客服");
		startApp();
		SharedPreferences sp = prefs("myflag");
		assertEquals("123456789", sp.getString("ServiceQQ", null));
		assertEquals(2, sp.getInt("ad", 0));
		assertEquals(2, sp.getInt("moneymode", 0));
		assertEquals(3, sp.getInt("payver", 0));
		assertTrue(sp.getString("priceinfo", "").contains("半年包"));
		assertEquals(baseUrl(), sp.getString("httpurl", null));
		assertEquals(4, AppConfig.dagangVersion);
		assertEquals("123456789", AppConfig.serviceQQ);
		assertEquals("开通VIP\n\r请联系客服", PayConfig.orderNo);
	}

	@Test
	public void upgradeDownloadsRejectsForeignApkAndCancelGoesOn() throws Exception {
		// With version 31 on the server, Page_Index shows an upgrade dialog that lists the
		// changes.
		server.config.put("version", "31");
		Page_Index index = launch(Page_Index.class, null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("1.新增2024年考试大纲内容\r\n2.更新真题"));
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertNotNull(popup().getContentView().findViewById(R.id.down_pb));
		// The file fetched from /apk/fund54.apk fails the check, so a toast reports its removal
		// and no .apk is left in dataPath.
		waitFor(() -> toastShown("升级包下载失败或校验不符，已删除！"));
		String[] apks = new File(AppConfig.dataPath).list((dir, n) -> n.endsWith(".apk"));
		assertEquals(0, apks.length);
		assertTrue(server.hits("/apk/fund54.apk") > 0);

		// The second launch waits for a dialog other than the first and taps its negative button;
		// declining the upgrade still leads on to MainActivity.
		Page_Index again = launch(Page_Index.class, null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		next(again, MainActivity.class);
	}

	/** The outline tab's list, cached in "dagangdata" while DagangVersion_0 keeps up with the server's dagangver. */
	@Test
	public void outlineListCachedAndRefetchedWhenVersionRises() throws Exception {
		// Hits are counted from their value before startApp. The first open fetches once (hits +
		// 1), and a tab switch reuses the cache, still hits + 1. Raising dagangver from 1 to 2
		// fetches again (hits + 2) and stores version 2.
		int hits = server.hits("/api/DagangList");
		MainActivity main = startApp();
		ExpandableListView list = outlineTab(main);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals("0/3", text(list.getChildAt(0), R.id.chapternums));
		assertEquals(hits + 1, server.hits("/api/DagangList"));
		assertEquals(1, prefs("dagangdata").getInt("DagangVersion_0", 0));
		assertTrue(prefs("dagangdata").getString("dagang_0", "").contains("证券投资基金概述"));

		// btn1 switches to another tab, and returning through outlineTab rebuilds the list from
		// dagangdata without a request.
		click(main.findViewById(R.id.btn1));
		assertEquals(3, outlineTab(main).getExpandableListAdapter().getGroupCount());
		assertEquals(hits + 1, server.hits("/api/DagangList"));

		server.config.put("dagangver", "2");
		main = startApp();
		assertEquals(3, outlineTab(main).getExpandableListAdapter().getGroupCount());
		assertEquals(hits + 2, server.hits("/api/DagangList"));
		assertEquals(2, prefs("dagangdata").getInt("DagangVersion_0", 0));
	}

	static ExpandableListView outlineTab(MainActivity main) throws Exception {
		// Taps btn4 and waits until itemlist has an adapter with at least one group, so callers
		// can read groups straight away.
		click(main.findViewById(R.id.btn4));
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.itemlist);
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
		return list;
	}

	static Page_Daganginfo openChild(MainActivity main, ExpandableListView list, int group, int child) throws Exception {
		// Converts (group, child) to the list's flat position, which depends on which groups are
		// expanded, and clicks it with a throwaway View. next then expects Page_Daganginfo to have
		// been started from main.
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(new View(main), pos, 0);
		return next(main, Page_Daganginfo.class);
	}

	@Test
	public void outlineItemStoredAndShownFromTableNextTime() throws Exception {
		MainActivity main = startApp();
		ExpandableListView list = outlineTab(main);
		server.config.put("fail", "/api/DagangInfo"); // the server's error answer is told, not shown or kept
		Page_Daganginfo failed = openChild(main, list, 0, 0);
		waitFor(() -> "网络错误！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf((WebView) failed.findViewById(R.id.webView)).getLastLoadDataWithBaseURL());
		// These hits are counted after the failed attempt. The next open must make exactly one
		// request, and the reopen after it makes none, because its text now comes from the dagang
		// table.
		int hits = server.hits("/api/DagangInfo");
		Page_Daganginfo page = openChild(main, list, 0, 0);
		WebView web = (WebView) page.findViewById(R.id.webView);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("掌握金融市场的分类和功能"));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("T+0与T+1"));
		assertEquals("金融市场与资产管理行业", one("select title from dagang where classid=101"));
		assertEquals(hits + 1, server.hits("/api/DagangInfo"));

		page = openChild(main, list, 0, 0);
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("T+0与T+1"));
		assertEquals(hits + 1, server.hits("/api/DagangInfo"));

		// Child (0,0) maps to classid 101 and is stored as HTML, whereas child (0,2) is loaded as
		// the page baseUrl + zydata/dagang/103.htm.
		page = openChild(main, list, 0, 2);
		WebView web3 = (WebView) page.findViewById(R.id.webView);
		waitFor(() -> shadowOf(web3).getLastLoadedUrl() != null);
		assertEquals(baseUrl() + "zydata/dagang/103.htm", shadowOf(web3).getLastLoadedUrl());
	}

	@Test
	public void bankDeletionsApplyOnceAndReportTheCount() throws Exception {
		MainActivity main = startApp();
		// After startApp, a popup offers the question-bank update, and tapping btnBack starts it.
		waitFor(() -> popup() != null && popup().isShowing());
		PopupWindow p = popup();
		assertEquals("发现题库有题目更新，是否马上更新？", ((android.widget.TextView) p.getContentView().findViewById(R.id.content)).getText().toString());
		click(p.getContentView().findViewById(R.id.btnBack));
		// Four questions are reported and tikuversion reaches 32. Question 2140 is gone from exam
		// and 22110 from zhentimoni.
		waitFor(() -> toastShown("成功更新4条考题！") && prefs("myflag").getInt("tikuversion", 0) == 32);
		assertNull(one("select quesid from exam where quesid=2140"));
		assertNull(one("select quesid from zhentimoni where quesid=22110"));

		// A second launch fetches tiku45.htm again, yet popup() still returns the window from the
		// first start, so no new update offer appears.
		int hits = server.hits("/zydata/tikudel/tiku45.htm");
		launch(MainActivity.class, null);
		waitFor(() -> server.hits("/zydata/tikudel/tiku45.htm") > hits);
		settle();
		assertSame(p, popup());
	}

	@Test
	public void bankSyncModifiesAddsDeletesKeepingTheUsersAnswers() throws Exception {
		// With tiku set to 0 during the first start, the user's answer on 3140 is written before
		// any sync. Removing it lets the next launch sync three questions: 3140 modified, 3141
		// added and 3139 deleted, leaving tikuversion at 31.
		server.config.put("tiku", "0");
		startApp();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.dataPath + "/" + AppConfig.dbFileName, null, 0);
		db.execSQL("update exam set myanswer=3, fav=1 where quesid=3140");
		db.close();
		server.config.remove("tiku");
		launch(MainActivity.class, null);
		waitFor(() -> toastShown("成功更新3条考题！"));
		assertEquals(31, prefs("myflag").getInt("tikuversion", 0));
		assertTrue(one("select explan from exam where quesid=3140").contains("无限连带责任"));
		// The answer and favourite set earlier (3 and 1) survive the change to 3140's explanation.
		assertEquals("3|1", one("select myanswer||'|'||fav from exam where quesid=3140"));
		assertEquals("有限合伙型股权投资基金中，通常负责基金日常管理的是（ ）。", one("select question from exam where quesid=3141"));
		assertNull(one("select quesid from exam where quesid=3139"));
	}

	@Test
	public void cancelledUpgradeDownloadStopsWithoutInstallOrToast() throws Exception {
		server.config.put("version", "31");
		int hits = server.hits("/apk/fund54.apk");
		Page_Index index = launch(Page_Index.class, null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		PopupWindow p = popup();
		// Cancelling hides the popup at once while the request to /apk/fund54.apk is still made.
		// After settling, there is no failure toast, no started activity and no .apk left.
		click(p.getContentView().findViewById(R.id.BtnCancel));
		assertFalse(p.isShowing());
		waitFor(() -> server.hits("/apk/fund54.apk") > hits);
		settle();
		assertFalse(toastShown("升级包下载失败或校验不符，已删除！"));
		assertNull(shadowOf(index).getNextStartedActivity());
		assertEquals(0, new File(AppConfig.dataPath).list((dir, n) -> n.endsWith(".apk")).length);
	}

	/** Leaving the outline tab before its list arrives: the reply is still cached, nothing crashes. */
	@Test
	public void outlineReplyAfterTheTabIsLeftIsStillCached() throws Exception {
		MainActivity main = startApp();
		// Clicks and pending fragment transactions run back to back with no wait, so the tab is
		// left before the list request can answer.
		main.findViewById(R.id.btn4).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.btn1).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// The late reply still writes DagangVersion_0 = 1, and the visible fragment stays
		// ChapterListFragment, so the reply did not bring the outline tab back.
		waitFor(() -> prefs("dagangdata").getInt("DagangVersion_0", 0) == 1);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof ChapterListFragment);
	}
}
