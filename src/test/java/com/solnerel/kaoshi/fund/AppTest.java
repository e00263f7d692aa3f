/*
 * Base class for the tests. Before each test it starts one stub server per JVM if none is running,
 * routes plain HTTP through it as a proxy, clears its config and saves its address under httpurl
 * in the flag store. The static helpers drive the UI as a user would: click idles the main looper
 * after a tap, waitFor polls while the looper and worker threads run, and next and startApp bring
 * up whichever activity the previous one started.
 */
package com.solnerel.kaoshi.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import stubserver.StubServer;

/** The host's part for every test: a mounted card, Page_Index's permissions granted, the app pointed at the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;

	@Before
	public void setUpHost() throws Exception {
		// The server is static and started once, so later tests reuse it and only its config is
		// cleared per test.
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.port());
			System.setProperty("http.nonProxyHosts", "");
		}
		server.config.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.getSharedPreferences("myflag", 0).edit().putString("httpurl", baseUrl()).commit();
		// These static fields outlive a test within one JVM, so subject, login and night mode are
		// reset every time.
		AppConfig.kemuId = 1;
		AppConfig.isLogin = false;
		AppConfig.nightMode = false;
	}

	protected static String baseUrl() {
		return "http://127.0.0.1:" + server.port() + "/";
	}

	/** Runs the main looper, with its delayed messages, until the condition holds (background threads get time too). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The limit is 20 s of real time. Each round idles the main looper for 100 ms of simulated
		// time, running posted and delayed messages, then sleeps 10 ms of real time so worker
		// threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	/** Waits for the activity to start the next one and brings that one up. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity hands each intent out once, so the intent is kept in the array
		// for the checks below.
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		// setup runs the whole start lifecycle through resume and visible, so the new activity is
		// ready for clicks.
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A user's start: Page_Index, the intro slides on a first start and their "开始", then MainActivity. */
	protected static MainActivity startApp() throws Exception {
		Page_Index index = launch(Page_Index.class, null);
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(index).getNextStartedActivity()) != null);
		Activity next = Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName())
				.asSubclass(Activity.class), started[0]).setup().get();
		// On a first start the intro pager is moved to page 3 and the looper is idled before the
		// start button is clicked; on later starts Page_Index goes straight to MainActivity.
		if (next instanceof PageIntroduce) {
			((android.support.v4.view.ViewPager) next.findViewById(R.id.vPager)).setCurrentItem(3);
			shadowOf(Looper.getMainLooper()).idle();
			click(next.findViewById(R.id.kaishi));
			next = next(next, MainActivity.class);
		}
		waitFor(AppTest::bankSynced);
		return (MainActivity) next;
	}

	/** MainActivity's bank sync has reported (so the toasts that follow are the test's own). */
	static boolean bankSynced() {
		// Accepts update counts of 0 to 9 or the failure toast; a sync that reports 10 or more
		// updates never matches, and startApp then times out after 20 s.
		for (int n = 0; n < 10; n++)
			if (ShadowToast.showedToast("成功更新" + n + "条考题！"))
				return true;
		return ShadowToast.showedToast("更新失败！");
	}

	protected static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	protected static void click(View v) {
		assertNotNull(v);
		v.performClick();
		// Idling right after the click runs whatever the click posted, so assertions can follow at
		// once without waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
