/*
 * Checks four Page_Index cases. A launch after startApp goes straight to MainActivity. Refused
 * permissions bring up a dialog naming storage permission, with open and exit buttons, and create
 * no database. Answers in an older database file are carried into the new bank and a preference
 * flag is cleared. Back asks to confirm leaving.
 */
package com.solnerel.kaoshi.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;

/** Page_Index: later starts, refused permissions, old answers, Back. */
public class StartTest extends AppTest {
	@Test
	public void laterStartGoesStraightToMainActivity() throws Exception {
		startApp();
		Page_Index index = launch(Page_Index.class, null);
		next(index, MainActivity.class);
	}

	@Test
	public void refusedPermissionShowsTheCodesDialog() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		app.denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Page_Index index = launch(Page_Index.class, null);
		String[] asked = shadowOf(index).getLastRequestedPermission().requestedPermissions;
		int d = PackageManager.PERMISSION_DENIED;
		// The results are passed in by hand with request code 1 and every entry denied, so
		// Page_Index reacts as if the user refused everything it asked for.
		index.onRequestPermissionsResult(1, asked, new int[] {d, d, d});
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("存储权限"));
		assertEquals("开启权限", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertFalse(new File(AppConfig.dataPath, AppConfig.dbFileName).exists());
	}

	@Test
	public void oldAnswersMoveIntoTheNewBankOnce() throws Exception {
		new File(AppConfig.dataPath).mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(AppConfig.dataPath + "/data20180318.db", null);
		for (String t : new String[] {"exam", "zhenti"})
			old.execSQL("create table " + t + " (id integer primary key, quesid integer, myanswer integer, fav integer)");
		old.execSQL("insert into exam (quesid, myanswer, fav) values (1001, 2, 1), (1002, -1, 1)");
		old.execSQL("insert into zhenti (quesid, myanswer, fav) values (11001, 3, 0)");
		old.close();
		server.config.put("moneymode", "x"); // a config the start can't parse: the flag is still kept
		startApp();
		SQLiteDatabase bank = AppConfig.openDatabase(null);
		// Question 1002 had myanswer -1 and fav 1 yet arrives as -1,0, while 1001 keeps 2,1 and
		// 11001 in zhenti keeps 3,0. The favourite of 1002, whose answer is -1, is not carried
		// over.
		assertEquals("2,1", row(bank, "select myanswer, fav from exam where quesid=1001"));
		assertEquals("-1,0", row(bank, "select myanswer, fav from exam where quesid=1002"));
		assertEquals("3,0", row(bank, "select myanswer, fav from zhenti where quesid=11001"));
		bank.close();
		// The flag is keyed by the current bank file name and read with a default of true, so
		// false shows the move ran and was marked done.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("myflag", 0)
				.getBoolean("ifCheckOldData" + AppConfig.dbFileName, true));
	}

	@Test
	public void backOnPageIndexAsksToExit() throws Exception {
		Page_Index index = launch(Page_Index.class, null);
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The dialog is read right after onKeyDown with no wait, so it has to be shown
		// synchronously there.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请确认是否完全退出程序！", shadowOf(dialog).getMessage().toString());
		assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	static String row(SQLiteDatabase db, String sql) {
		// The query must return at least one row of two integer columns; the result of moveToFirst
		// is not checked, so an empty result throws on getInt.
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		String s = c.getInt(0) + "," + c.getInt(1);
		c.close();
		return s;
	}
}
