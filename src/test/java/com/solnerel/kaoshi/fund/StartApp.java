/*
 * Walks through a first start. Page_Index is launched, the test waits for the activity it starts
 * and builds PageIntroduce from that intent, then checks the bank database file and the four-page
 * pager. Tapping kaishi must lead to MainActivity with a non-empty title. After each screen, show
 * prints the class name and, through print, the text of every visible non-empty TextView in the
 * view tree, depth first.
 */
package com.solnerel.kaoshi.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The start example (README): a user's first start from Page_Index to MainActivity, printing what each screen shows. */
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		System.out.println("stub server: " + baseUrl());
		Page_Index index = launch(Page_Index.class, null);
		show(index);
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent it polls, since
		// getNextStartedActivity removes the intent it returns; the intent is captured as soon as
		// it appears.
		waitFor(() -> (started[0] = shadowOf(index).getNextStartedActivity()) != null);
		PageIntroduce intro = Robolectric.buildActivity(PageIntroduce.class, started[0]).setup().get();
		show(intro);
		assertTrue(new java.io.File(AppConfig.dataPath, AppConfig.dbFileName).exists());
		ViewPager pager = (ViewPager) intro.findViewById(R.id.vPager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		// Idling the main looper lets the switch to page 3 finish before the image on that page is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.og, shadowOf(((ImageView) intro.findViewById(R.id.r4)).getDrawable()).getCreatedFromResId());
		click(intro.findViewById(R.id.kaishi));
		MainActivity main = next(intro, MainActivity.class);
		System.out.println("== MainActivity: " + main.getSupportActionBar().getTitle());
		show(main);
		assertTrue(main.getSupportActionBar().getTitle().length() > 0);
	}

	static void show(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName());
		print(a.getWindow().getDecorView());
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
