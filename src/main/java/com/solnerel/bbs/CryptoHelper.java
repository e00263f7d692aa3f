/*
 * Passes text, including passwords, to a new Crypto instance on every call and returns its output
 * unchanged.
 */
package com.solnerel.bbs;

import com.solnerel.pay.Crypto;

/** The BBS side of the encoding the app shares with its server (see Crypto.encrypt): passwords, headers. */
public class CryptoHelper {
	public String encrypt(String text) {
		return new Crypto().encrypt(text);
	}

	public String encryptPassword(String password) {
		return encrypt(password);
	}
}
