/*
 * encrypt turns text into one line of URL-safe Base64 over its UTF-8 bytes, and returns an empty
 * string if anything throws; PaySubmitTask runs payment content through it before form-encoding.
 */
package com.solnerel.pay;

import android.util.Base64;

/**
 * The encoding the app and its server share for values sent in headers: URL-safe Base64 of the UTF-8 text, one line.
 * decrypt stands in for the decoder of the app's hidden key strings, which is not part of this source: it yields no key.
 */
public class Crypto {
	public String encrypt(String text) {
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	public String decrypt(String hidden) {
		return "";
	}
}
