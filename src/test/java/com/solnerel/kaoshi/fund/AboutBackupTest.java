/*
 * Drives the About page, and the pages it opens, through the real UI against the stub server:
 * version and SN, clipboard copy, the chat button's working-hours rule, the hidden channel toast,
 * the policy pages, cloud backup with its daily limit, restore into a wiped database, the
 * recommend list and share. localTime shifts the JVM default zone to fake a weekday and hour, and
 * restoreZone undoes this after every test. sql and one reach the app's database directly to plant
 * and check state.
 */
package com.solnerel.kaoshi.fund;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.bbs.Page_Login;
import com.solnerel.recommend.RecommendItem;
import com.solnerel.recommend.recommend;
import com.solnerel.share.Page_Share;

/** About, the in-app web page, cloud backup and restore, recommended apps, share. */
public class AboutBackupTest extends AppTest {
	/**
	 * Captured when JUnit builds the instance for each test, before any localTime call, so
	 * restoreZone puts the real zone back for later tests.
	 */
	final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Makes the local time the coming given weekday at the given hour. */
	static void localTime(int day, int hour) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long now = c.getTimeInMillis();
		c.set(Calendar.DAY_OF_WEEK, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		// The default zone gets the offset target minus now, so local time equals UTC now plus
		// offset, which is the target. For example, if it is Thursday 14:30 UTC and the call asks
		// for MONDAY at 21, the target is Monday 21:30 of the same week. The offset is −65 h
		// (−234,000,000 ms), the app's clock reads Monday 21:30, and the minutes carry over.
		TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "test"));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int toasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
	}

	/**
	 * The flag store that tests write into directly, for example payapp and donenum_exam, to set
	 * up state before the UI is driven.
	 */
	static SharedPreferences myflag() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("myflag", Context.MODE_PRIVATE);
	}

	static PageAbout about(MainActivity main) throws Exception {
		click(main.findViewById(R.id.btn_about));
		return next(main, PageAbout.class);
	}

	static void sql(String sql) {
		// Flags 0 open the file read-write without creating it, so the database must already
		// exist, which startApp ensures.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.dataPath + "/" + AppConfig.dbFileName, null, 0);
		db.execSQL(sql);
		db.close();
	}

	static String one(String sql) {
		return UpdateOutlineTest.one(sql);
	}

	@Test
	public void aboutShowsVersionCopiesSnContactsQqInHoursAndShowsChannel() throws Exception {
		PageAbout about = about(startApp());
		assertEquals("软件版本：5.3", text(about, R.id.txt_ver));
		String sn = AppConfig.getDeviceId(about);
		assertEquals("SN: " + sn, text(about, R.id.txt_sn));
		// Copying puts the bare SN on the clipboard, without the "SN: " prefix that the text view
		// shows.
		click(about.findViewById(R.id.btn_copysn));
		ClipboardManager cm = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(sn, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制SN到剪贴板。", ShadowToast.getTextOfLatestToast());

		// Monday 21:00 is outside weekday hours, so the tap only toasts and starts nothing.
		// Wednesday 10:00 opens the chat link directly. Saturday shows a weekend popup, and its OK
		// button still opens the same link.
		localTime(Calendar.MONDAY, 21);
		click(about.findViewById(R.id.btn_qq));
		assertEquals("人工客服在线时间为周一至周五9:00-17:00，请于工作时间联系客服。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(about).getNextStartedActivity());
		localTime(Calendar.WEDNESDAY, 10);
		click(about.findViewById(R.id.btn_qq));
		String qq = "mqqwpa://im/chat?chat_type=wpa&uin=800012345";
		assertEquals(qq, shadowOf(about).getNextStartedActivity().getDataString());
		localTime(Calendar.SATURDAY, 10);
		click(about.findViewById(R.id.btn_qq));
		assertTrue(((TextView) popup().getContentView().findViewById(R.id.tint)).getText().toString().startsWith("周末是客服休息时间"));
		click(popup().getContentView().findViewById(R.id.btnOk));
		assertEquals(qq, shadowOf(about).getNextStartedActivity().getDataString());

		// Four taps show no channel toast and the fifth does, so the channel name appears exactly
		// on the fifth tap.
		for (int i = 0; i < 4; i++)
			click(about.findViewById(R.id.btn_clear));
		assertFalse(ShadowToast.showedToast("channel_hw"));
		click(about.findViewById(R.id.btn_clear));
		assertEquals("channel_hw", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void policyAndPrivacyOpenInTheWebPage() throws Exception {
		PageAbout about = about(startApp());
		String[][] pages = { { "btn_introduce", "考试政策", "http://coupon.example/data/fund/web/gaige.html" },
				{ "btn_yinsi", "隐私及免责", "http://coupon.example/data/copyright/yinsi2.html" } };
		for (String[] p : pages) {
			// Button ids are looked up by name at run time, so each row of pages pairs a button
			// with the title and URL the web page must show, and back must finish that page.
			click(about.findViewById(about.getResources().getIdentifier(p[0], "id", about.getPackageName())));
			Page_WebDis web = next(about, Page_WebDis.class);
			assertEquals(p[1], text(web, R.id.class_name));
			assertEquals(p[2], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
			click(web.findViewById(R.id.ImageButton_back));
			assertTrue(web.isFinishing());
		}
	}

	@Test
	public void backupUploadsShowsTimeAllowsTwoADayAndRestores() throws Exception {
		MainActivity main = startApp();
		// Marks payapp before any backup attempt, so the first tap's refusal shown below comes
		// while logged out.
		myflag().edit().putBoolean("payapp", true).commit();
		PageAbout about = about(main);
		click(about.findViewById(R.id.btn_backup));
		assertEquals("需要登录账号后才能使用本功能！", ShadowToast.getTextOfLatestToast());

		click(main.findViewById(R.id.btn_login));
		Page_Login login = next(main, Page_Login.class);
		((EditText) login.findViewById(R.id.username)).setText("lisi");
		((EditText) login.findViewById(R.id.password)).setText("abc123");
		click(login.findViewById(R.id.login));
		// Login completes in the background, so waiting on AppConfig.isLogin keeps the backup tap
		// from racing it.
		waitFor(() -> AppConfig.isLogin);
		// Plants known values, answer 1 for exam question 3140, answer 24 for zhentimoni question
		// 22110 and counter 5, which the restore must bring back later.
		sql("update exam set myanswer=1 where quesid=3140");
		sql("update zhentimoni set myanswer=24 where quesid=22110");
		myflag().edit().putInt("donenum_exam", 5).commit();

		click(about.findViewById(R.id.btn_backup));
		Page_Backup backup = next(about, Page_Backup.class);
		assertEquals("lisi", text(backup, R.id.username));
		waitFor(() -> text(backup, R.id.times).equals("暂无云端备份"));
		// Each backup asks for confirmation in a popup. n is read before the confirm tap, so the
		// wait ends only on a toast shown after it; two backups on one day both succeed.
		for (int i = 0; i < 2; i++) {
			click(backup.findViewById(R.id.btn_backup));
			int n = toasts();
			click(popup().getContentView().findViewById(R.id.btnBack));
			waitFor(() -> toasts() > n);
			assertEquals("备份成功！", ShadowToast.getTextOfLatestToast());
		}
		// A third backup on the same day is refused with an alert dialog rather than the confirm
		// popup.
		click(backup.findViewById(R.id.btn_backup));
		assertEquals("每天只能进行两次数据云备份操作，明天再进行备份吧！",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(about.findViewById(R.id.btn_backup));
		Page_Backup again = next(about, Page_Backup.class);
		// Reopening the page reads the last backup time from the server, which now has the form
		// yyyy-MM-dd HH:mm:ss instead of the no-backup text.
		waitFor(() -> text(again, R.id.times).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// Deleting the database file and the counter mimics a fresh install. startApp builds a new
		// database where question 3140 reads -1, so the later 1 can only have come from the
		// restore.
		new File(AppConfig.dataPath, AppConfig.dbFileName).delete();
		myflag().edit().remove("donenum_exam").commit();
		about = about(startApp());
		assertEquals("-1", one("select myanswer from exam where quesid=3140"));
		click(about.findViewById(R.id.btn_backup));
		Page_Backup restore = next(about, Page_Backup.class);
		// Restore uses the same confirm popup as backup; the test waits for the success toast
		// before it reads the tables and the flag.
		click(restore.findViewById(R.id.btn_backdown));
		click(popup().getContentView().findViewById(R.id.btnBack));
		waitFor(() -> ShadowToast.showedToast("同步数据到本地成功！"));
		assertEquals("1", one("select myanswer from exam where quesid=3140"));
		assertEquals("24", one("select myanswer from zhentimoni where quesid=22110"));
		assertEquals(5, myflag().getInt("donenum_exam", 0));
	}

	@Test
	public void recommendListsOtherAppsWithIconsAndOpensTheLink() throws Exception {
		PageAbout about = about(startApp());
		click(about.findViewById(R.id.btn_recommend));
		recommend rec = next(about, recommend.class);
		ListView list = (ListView) rec.findViewById(R.id.plist);
		// The adapter is set once the recommend data arrives, and rows exist only after the list
		// has laid them out, so both must hold before rows are read.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++)
			assertNotEquals(rec.getPackageName(), ((RecommendItem) list.getAdapter().getItem(i)).getPackageName());
		assertEquals(View.GONE, rec.findViewById(R.id.progressbars).getVisibility());
		View row = list.getChildAt(0);
		assertEquals("证券从业考试题库", ((TextView) row.findViewById(R.id.pname)).getText().toString());
		// Icons arrive from ImageFetcher-style background loads, so the test waits until the row's
		// image view holds a BitmapDrawable.
		waitFor(() -> ((ImageView) row.findViewById(R.id.iconimg)).getDrawable() instanceof BitmapDrawable);
		// Tapping a row opens its link as an ACTION_VIEW intent.
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(rec).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://apps.example/apk/zhengquan.apk", open.getDataString());
	}

	@Test
	public void shareFromTheLeftMenuOpensTheShareSheet() throws Exception {
		MainActivity main = startApp();
		click(main.findViewById(R.id.btn_share));
		Page_Share share = next(main, Page_Share.class);
		// Page_Share starts a chooser, so the send intent is taken from the chooser's
		// EXTRA_INTENT, and the page is already finishing right after onCreate.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("基金从业考试题库"));
		assertTrue(share.isFinishing());
	}
}
