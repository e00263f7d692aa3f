/*
 * A full-screen, focusable PopupWindow around one ImageView. show puts the bitmap in and centres
 * the popup over the anchor's window, and a tap on the image dismisses it.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

/** Shows a question image large over the page; a tap closes it. */
public class ImageViewPopup extends PopupWindow {
	private ImageView imageView;

	public ImageViewPopup(Activity activity) {
		// Focusable, so the back key goes to the popup, and MATCH_PARENT in both directions makes
		// it cover the screen.
		super(new ImageView(activity), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		imageView = (ImageView) getContentView();
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		// A translucent black backdrop, alpha 220 of 255; setting a background also lets the popup
		// close on touches outside its content.
		setBackgroundDrawable(new ColorDrawable(Color.argb(220, 0, 0, 0)));
		setAnimationStyle(R.style.PopupAnimation_alpha);
	}

	public void show(View anchor, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}
}
