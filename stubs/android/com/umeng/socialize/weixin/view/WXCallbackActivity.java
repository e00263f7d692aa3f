package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the share SDK's WeChat callback Activity (not served): a plain Activity that finishes. */
public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishes without handling the WeChat response, which the share SDK's own callback
		// activity reads before it closes.
		finish();
	}
}
