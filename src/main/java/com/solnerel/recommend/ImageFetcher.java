/*
 * Each load call starts its own thread, which opens the URL, decodes the stream into a Drawable
 * and posts the result to the main looper. The url and token go back to the callback unchanged, so
 * a caller can match an answer to its request, for example a list row that has since been reused.
 */
package com.solnerel.recommend;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads an image from a URL on a worker thread and hands it (or null) to the callback on the UI thread. */
public class ImageFetcher {
	public interface ImageCallback {
		void onImageLoaded(Drawable drawable, String imageUrl, int token);
	}

	/**
	 * Bound to the main looper whichever thread builds the fetcher, so posting from the worker
	 * always delivers on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void load(final String url, final int token, final ImageCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				Drawable d = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					InputStream is = conn.getInputStream();
					d = Drawable.createFromStream(is, url);
					is.close();
				} catch (Exception e) {
				}
				// A final copy is needed because the posted Runnable can only capture effectively
				// final locals, and d is reassigned in the try.
				final Drawable drawable = d;
				handler.post(new Runnable() {
					public void run() {
						callback.onImageLoaded(drawable, url, token);
					}
				});
			}
		}).start();
	}
}
