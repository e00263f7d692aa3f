/*
 * Shows the title and page named by the launching intent's extras in a WebView, with a back button
 * that closes the screen.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/** A web page inside the app: Bundle "name" is the title, "url" the page loaded. */
public class Page_WebDis extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_webinfo);
		Bundle bl = getIntent().getExtras();
		((TextView) findViewById(R.id.class_name)).setText(bl.getString("name"));
		WebView webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps links that are followed inside this WebView instead of
		// handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(bl.getString("url"));
		findViewById(R.id.ImageButton_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
