/*
 * Builds a plain-text ACTION_SEND intent whose subject and text come from string resources, starts
 * it inside a chooser and finishes at once, so this activity never shows a screen of its own.
 */
package com.solnerel.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solnerel.kaoshi.fund.R;

/** Shares the app through the system's share sheet, then closes. */
public class Page_Share extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
		startActivity(Intent.createChooser(send, getString(R.string.share_title)));
		finish();
	}
}
