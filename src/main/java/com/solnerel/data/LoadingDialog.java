/*
 * A non-cancelable dialog built in code: a box holding a spinner and a message view. The static
 * show builds one, displays it and returns it, so the caller can update the message and must
 * dismiss it.
 */
package com.solnerel.data;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A small modal spinner with a message. */
public class LoadingDialog extends Dialog {
	private TextView message;

	public LoadingDialog(Context context) {
		super(context);
		// The back key cannot close it, so whoever shows it must dismiss it.
		setCancelable(false);
		LinearLayout box = new LinearLayout(context);
		box.setPadding(40, 40, 40, 40);
		box.addView(new ProgressBar(context));
		message = new TextView(context);
		message.setPadding(30, 0, 0, 0);
		box.addView(message);
		setContentView(box);
	}

	public static LoadingDialog show(Context context) {
		LoadingDialog d = new LoadingDialog(context);
		d.show();
		return d;
	}

	public void setMessage(String text) {
		message.setText(text);
	}
}
