/*
 * Robolectric tests of MainActivity, each started through startApp after @Before has stored
 * first=false and ver=30 in the Page_Index preferences. Small helpers read the current tab
 * fragment and views in the left menu fragment. They also give the resource id an ImageView's
 * drawable was loaded from, the "myflag" preferences, the bank file path, and a class row's num
 * column. started polls because some activities start only after background work, and layout idles
 * the main looper 100 ms so lists have rows before getChildAt is used.
 */
package com.solnerel.kaoshi.fund;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnerel.data.DagangItem;
import com.solnerel.data.FavoriteItem;

/** The main screen's own jobs: tabs, chapter tree, paper lists, left menu (subject, night mode, clear, VIP), repair, exit. */
public class MainScreenTest extends AppTest {
	MainActivity main;

	@Before
	public void returningUser() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Page_Index", 0).edit().putBoolean("first", false).putInt("ver", 30).commit();
	}

	Fragment tab() { return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent); }

	View menu(int id) { return main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(id); }

	/**
	 * getCreatedFromResId returns the resource id the drawable was built from, so icons can be
	 * compared with R.drawable ids.
	 */
	int res(View v) { return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId(); }

	SharedPreferences flags() { return main.getSharedPreferences("myflag", 0); }

	File bank() { return new File(AppConfig.dataPath + "/" + AppConfig.dbFileName); }

	Intent started() throws Exception {
		// getNextStartedActivity hands each intent out once, so the first non-null one is kept in
		// the array and returned.
		final Intent[] it = new Intent[1];
		waitFor(() -> (it[0] = shadowOf(main).getNextStartedActivity()) != null);
		return it[0];
	}

	void layout() { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); }

	/**
	 * Opens and closes its own database and reads the first row, so classId must exist in class.
	 */
	int num(int classId) {
		SQLiteDatabase db = AppConfig.openDatabase(main);
		Cursor c = db.rawQuery("select num from class where classid=?", new String[] { "" + classId });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	@Test
	public void tabsShowTheirPagesAndHighlightTheTappedTab() throws Exception {
		main = startApp();
		assertTrue(tab() instanceof ChapterListFragment);
		int[] btn = { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4 }, text = { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };
		Class<?>[] page = { ChapterListFragment.class, ClassListFragmentA.class, ClassListFragmentB.class, DagangFragment.class };
		// The tabs are visited in the order 1, 2, 3, 0, so each one is reached from another tab
		// and the run ends back on the chapter tree.
		for (int t : new int[] { 1, 2, 3, 0 }) {
			click(main.findViewById(btn[t]));
			assertEquals(page[t], tab().getClass());
			if (t == 3)
				waitFor(() -> tab().getView().findViewById(R.id.progress).getVisibility() == View.GONE);
			View list = tab().getView().findViewById(R.id.itemlist);
			// An ExpandableListView is counted by groups, any other list by items, and each must
			// have more than one row.
			assertTrue((list instanceof ExpandableListView ? ((ExpandableListView) list).getExpandableListAdapter().getGroupCount()
					: ((ListView) list).getAdapter().getCount()) > 1);
			// The tapped tab's label takes the botword colour, and the other three keep gray
			// 0xFF808080.
			for (int i = 0; i < 4; i++)
				assertEquals(i == t ? main.getResources().getColor(R.color.botword) : 0xFF808080,
						((TextView) main.findViewById(text[i])).getCurrentTextColor());
		}
	}

	@Test
	public void chapterTreeShowsCountsAndExpandsAndCollapses() throws Exception {
		// Set before start. The key joins the chapter title with class id 1011, so that child
		// shows 3 done.
		RuntimeEnvironment.getApplication().getSharedPreferences("myflag", 0).edit().putInt("donenum_金融市场概述1011", 3).commit();
		main = startApp();
		layout();
		ExpandableListView list = (ExpandableListView) tab().getView().findViewById(R.id.itemlist);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals("科目一", ((TextView) list.findViewById(R.id.allnum)).getText().toString());
		// Child 0 is the subject header, so the first chapter group is child 1.
		View group = list.getChildAt(1);
		assertEquals("第一章 金融市场与资产管理行业", ((TextView) group.findViewById(R.id.title)).getText().toString());
		assertEquals("3/" + num(101), ((TextView) group.findViewById(R.id.chapternums)).getText().toString());
		// The progress is 3 × 100 / num in integers; for example, num 40 gives 7.
		assertEquals(300 / num(101), ((ProgressBar) group.findViewById(R.id.my_progress)).getProgress());

		int rows = list.getCount();
		// Position 1 is the first group because the header sits at 0. Expanding it adds its two
		// children and switches to the close icon.
		list.performItemClick(group, 1, 0);
		layout();
		assertTrue(list.isGroupExpanded(0));
		assertEquals(R.drawable.ico_expand_close, res(group.findViewById(R.id.img_expand)));
		assertEquals(rows + 2, list.getCount());
		View child = list.getChildAt(2);
		assertEquals("金融市场概述", ((TextView) child.findViewById(R.id.title)).getText().toString());
		assertEquals("3/" + num(1011), ((TextView) child.findViewById(R.id.chapternums)).getText().toString());

		// Tapping the same group again collapses it and brings the row count back.
		list.performItemClick(list.getChildAt(1), 1, 0);
		layout();
		assertFalse(list.isGroupExpanded(0));
		assertEquals(rows, list.getCount());
	}

	@Test
	public void chapterWithNoQuestionsShowsNoProgress() throws Exception {
		main = startApp();
		SQLiteDatabase db = AppConfig.openDatabase(main);
		// With num set to 0, switching tabs away and back rebuilds the tree. The group then shows
		// 0/0 and progress 0 instead of dividing by zero.
		db.execSQL("update class set num=0 where classid=101");
		db.close();
		click(main.findViewById(R.id.btn2));
		click(main.findViewById(R.id.btn1));
		layout();
		View group = ((ExpandableListView) tab().getView().findViewById(R.id.itemlist)).getChildAt(1);
		assertEquals("0/0", ((TextView) group.findViewById(R.id.chapternums)).getText().toString());
		assertEquals(0, ((ProgressBar) group.findViewById(R.id.my_progress)).getProgress());
	}

	/**
	 * Both paper tabs list two papers whose titles contain kind, each starting at 0/num. Tapping
	 * the second row starts Page_Topic with mode 5, the tab's fatherclass and the paper's id as
	 * chapterid.
	 */
	void paperTab(int btn, int fatherclass, String kind) throws Exception {
		click(main.findViewById(btn));
		layout();
		ListView list = (ListView) tab().getView().findViewById(R.id.itemlist);
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			FavoriteItem paper = (FavoriteItem) list.getAdapter().getItem(i);
			assertTrue(paper.getTitle(), paper.getTitle().contains(kind));
			assertTrue(paper.getNum() > 0);
			View row = list.getChildAt(i);
			assertEquals(paper.getTitle(), ((TextView) row.findViewById(R.id.title)).getText().toString());
			assertEquals("0/" + paper.getNum(), ((TextView) row.findViewById(R.id.chapternums)).getText().toString());
		}
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent it = started();
		assertEquals(Page_Topic.class.getName(), it.getComponent().getClassName());
		assertEquals(5, it.getIntExtra("mode", 0));
		assertEquals(fatherclass, it.getIntExtra("fatherclass", 0));
		assertEquals(((FavoriteItem) list.getAdapter().getItem(1)).getId(), it.getIntExtra("chapterid", 0));
	}

	@Test
	public void pastAndMockPapersListTheirRowsWithCounts() throws Exception {
		main = startApp();
		paperTab(R.id.btn2, 2, "真题");
		paperTab(R.id.btn3, 3, "模拟卷");
	}

	@Test
	public void subjectSwitchChangesTitleAndTreeAndIsKeptForTheNextStart() throws Exception {
		main = startApp();
		click(menu(R.id.lay_ke2));
		// The chosen subject gets blue text and a blue dot, while the other subject's dot goes
		// gray.
		assertEquals(main.getResources().getColor(R.color.font_color_blue2), ((TextView) menu(R.id.txt_ke2)).getCurrentTextColor());
		assertEquals(R.drawable.ico_point_blue, res(menu(R.id.ico_ke2)));
		assertEquals(R.drawable.ico_point, res(menu(R.id.ico_ke1)));
		assertSubject2();
		assertEquals(2, flags().getInt("OursKemuID", 0));

		// Setting the static kemuId back to 1 means the second start can reach subject 2 only from
		// the stored OursKemuID.
		AppConfig.kemuId = 1;
		main = startApp();
		assertSubject2();
	}

	void assertSubject2() {
		assertEquals(AppConfig.subjectNames[1], main.getSupportActionBar().getTitle());
		ExpandableListView list = (ExpandableListView) tab().getView().findViewById(R.id.itemlist);
		assertEquals("第一章 投资管理基础", ((DagangItem) list.getExpandableListAdapter().getGroup(0)).getTitle());
		assertEquals("科目二", ((TextView) list.findViewById(R.id.allnum)).getText().toString());
	}

	@Test
	public void nightModeToggleFlipsIconAndPref() throws Exception {
		main = startApp();
		assertEquals(R.drawable.btn_lightmode_off, res(menu(R.id.auto_open)));
		// Each tap flips both the icon and the nightmode preference.
		click(menu(R.id.btn_nightmode));
		assertEquals(R.drawable.btn_lightmode_on, res(menu(R.id.auto_open)));
		assertTrue(flags().getBoolean("nightmode", false));
		click(menu(R.id.btn_nightmode));
		assertEquals(R.drawable.btn_lightmode_off, res(menu(R.id.auto_open)));
		assertFalse(flags().getBoolean("nightmode", true));
	}

	@Test
	public void clearAllDataEmptiesTheFolderZeroesProgressAndRestartsWithAFreshBank() throws Exception {
		main = startApp();
		// An empty file in a subfolder proves that clearing also removes nested folders.
		File extra = new File(AppConfig.dataPath + "/pic/a1.png");
		extra.getParentFile().mkdirs();
		new FileOutputStream(extra).close();
		flags().edit().putInt("donenum_金融市场概述1011", 3).putInt("pagenow_金融市场概述1011", 2).commit();
		click(menu(R.id.btn_clear));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the bank is deleted, the pic folder is gone and pagenow is reset to 0;
		// dataPath itself must survive as a directory.
		waitFor(() -> !bank().exists() && !extra.getParentFile().exists() && flags().getInt("pagenow_金融市场概述1011", -1) == 0);
		assertEquals(0, flags().getInt("donenum_金融市场概述1011", -1));
		assertTrue(new File(AppConfig.dataPath).isDirectory());
		Intent it = started();
		assertEquals(Page_Index.class.getName(), it.getComponent().getClassName());
		// Page_Index writes a new bank and then starts its next activity.
		Page_Index index = launch(Page_Index.class, it);
		waitFor(() -> bank().exists());
		SQLiteDatabase db = AppConfig.openDatabase(main);
		assertNotNull(db);
		db.close();
		waitFor(() -> shadowOf(index).getNextStartedActivity() != null);
		// The toast history is reset first, so the update toast can only come from this launch.
		org.robolectric.shadows.ShadowToast.reset();
		launch(MainActivity.class, null); // the fresh bank takes the bank's updates again
		waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast("成功更新3条考题！"));
	}

	@Test
	public void brokenBankOffersRepairWhichDeletesItAndRestarts() throws Exception {
		main = startApp();
		// Cuts the bank down to an empty file. Switching tabs away and back then reloads the tree
		// from it, which brings up the repair dialog.
		new FileOutputStream(bank()).close();
		click(main.findViewById(R.id.btn2));
		click(main.findViewById(R.id.btn1));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals("修复题库", dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !bank().exists());
		assertEquals(Page_Index.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void backShowsExitPopupWhereCancelStaysAndExitEnds() throws Exception {
		main = startApp();
		main.onBackPressed();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View v = popup.getContentView();
		assertEquals("是否退出应用？", ((TextView) v.findViewById(R.id.content)).getText().toString());
		assertEquals("退出", ((TextView) v.findViewById(R.id.btnOk)).getText().toString());
		assertEquals("取消", ((TextView) v.findViewById(R.id.btnBack)).getText().toString());
		click(v.findViewById(R.id.btnBack));
		assertFalse(popup.isShowing());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		try {
			// This security manager turns System.exit into a SecurityException the test can catch.
			// Its empty checkPermission allows everything else, including removing the manager
			// afterwards.
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(Permission p) {}
				public void checkExit(int status) { throw new SecurityException("exit " + status); }
			});
		} catch (UnsupportedOperationException e) {
			return; // newer JDKs cannot stop System.exit
		}
		try {
			v.findViewById(R.id.btnOk).performClick();
			fail("System.exit expected");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The manager is removed in finally so later code can exit normally.
			System.setSecurityManager(null);
		}
		// The activity has already been told to finish before the exit call.
		assertTrue(main.isFinishing());
	}

	@Test
	public void unpaidUserSeesGrayCrownAndVipEntries() throws Exception {
		main = startApp();
		// An unpaid user sees the gray crown, and both VIP entries are visible; each one starts
		// its own pay page.
		assertEquals(R.drawable.gray_crown, res(menu(R.id.crown)));
		assertEquals(View.VISIBLE, menu(R.id.btn_getvip).getVisibility());
		assertEquals(View.VISIBLE, menu(R.id.btn_vip).getVisibility());
		click(menu(R.id.btn_getvip));
		assertEquals(com.solnerel.pay.Page_GetVIP.class.getName(), started().getComponent().getClassName());
		click(menu(R.id.btn_vip));
		assertEquals(com.solnerel.pay.PayActivityV2.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void rightMenuRowsOpenTheirPagesAndNotesAskForLogin() throws Exception {
		main = startApp();
		View menu = main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_right).getView();
		// The rows and pages are paired by index. The favourites page must open with mode 5, and
		// the notes row leads to the login page.
		int[] rows = { R.id.record, R.id.Button_fav, R.id.tongji, R.id.Button_biji };
		Class<?>[] pages = { Page_ExamRecord3.class, Page_Fav3.class, Page_Chart3.class, com.solnerel.bbs.Page_Login.class };
		for (int i = 0; i < rows.length; i++) {
			click(menu.findViewById(rows[i]));
			Intent it = started();
			assertEquals(pages[i].getName(), it.getComponent().getClassName());
			if (i == 1)
				assertEquals(5, it.getIntExtra("mode", 0));
		}
	}
}
