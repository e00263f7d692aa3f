/*
 * Holds the app's shared state as public static fields that any screen reads and writes directly,
 * with no locking and no change notice. Values are defaults until other code assigns them; for
 * example, Page_TruePhone sets phone and phoneBound, and ReplySubmitTask.post reads cookie. init
 * points dataPath at external storage, openDatabase opens the bank file there or in a private
 * fallback folder, and getDeviceId creates an id once and returns the stored one after that.
 */
package com.solnerel.kaoshi.fund;

import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

/** Settings, session and device state shared by every screen; Page_Index loads them from the prefs at start. */
public class AppConfig {
	// 登录信息
	public static boolean isLogin = false;
	public static String userName = "匿名用户";
	/**
	 * ReplySubmitTask.post sends this as the Cookie header only when it is not null.
	 */
	public static String cookie = null;
	public static String password = "";
	public static String phone = null;
	public static int phoneBound = 0;
	public static int sex = 0;
	public static int grade = 0;
	public static int userId = 0;
	public static int shiming = 0;
	public static String userTag = "";
	public static int userScore = 0;
	public static int userPoints = 0;
	public static Object userInfo = null;
	// 服务器及系统参数
	public static String baseUrl = "http://api.example/";
	public static String serviceQQ = "";
	public static int adMode = 0;
	public static int bulu = 0;
	public static int requirePhone = 0;
	public static int dagangVersion = 0;
	public static int payMode = 1; // x%10==0 为免费解锁版本，此版本保持锁定
	public static boolean debugMode = false;
	public static boolean idSearchEnabled = false;
	// 显示参数
	public static boolean nightMode = false;
	public static float fontSize = 16;
	public static int screenWidth = 480;
	public static int screenHeight = 800;
	public static float density = 1;
	public static int pageSize = 50;
	// 科目
	public static int kemuId = 1;
	public static int[] subjectIds = {1, 2, 3};
	public static String[] subjectNames = {"基金法律法规、职业道德与业务规范", "证券投资基金基础知识", "私募股权投资基金基础知识"};
	public static String[] subjectTotals = {"科目一", "科目二", "科目三"};
	// 数据目录
	public static String dataPath = "/sdcard/solnerel/fund";
	/**
	 * Joined to the chosen folder with a slash to form the path that openDatabase opens.
	 */
	public static final String dbFileName = "fund20190118.db";

	/** Sets the data folder on the device's external storage; MainApplication calls it at start. */
	static void init(Context context) {
		// Until this runs, dataPath keeps its fixed default folder.
		dataPath = Environment.getExternalStorageDirectory().getPath() + "/solnerel/fund";
	}

	/** The question bank copied by Page_Index, opened read-write; null when it can't be opened. */
	public static SQLiteDatabase openDatabase(Activity act) {
		String dirPath = dataPath;
		// When external storage is not mounted, the app's private databases folder is used instead
		// of dataPath.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			dirPath = "/data/data/com.solnerel.kaoshi.fund/databases";
		try {
			// OPEN_READWRITE does not create the file, so a missing or unreadable bank throws and
			// the method returns null.
			return SQLiteDatabase.openDatabase(dirPath + "/" + dbFileName, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			return null;
		}
	}

	/** One stable id of this device: made once and kept in the prefs. */
	public static String getDeviceId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("myflag", 0);
		String id = sp.getString("deviceid", null);
		if (id == null) {
			// A UUID without dashes has 32 hex digits; keeping the first 16 and upper-casing them
			// gives a 16-character id.
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
			// commit writes synchronously, so every later call reads this same id back.
			sp.edit().putString("deviceid", id).commit();
		}
		return id;
	}

	/** The user-level badge for a grade (999: admin). */
	public static void setLevelImage(android.widget.ImageView view, int grade) {
		// Every grade other than 999 gets the ordinary user badge.
		view.setImageResource(grade == 999 ? R.drawable.level_admin : R.drawable.level_user);
	}
}
