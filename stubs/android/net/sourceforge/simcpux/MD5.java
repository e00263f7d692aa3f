package net.sourceforge.simcpux;

import java.security.MessageDigest;

/** Stands in for the WeChat Pay sample's MD5 class (not served): lower-case hex MD5 of the bytes. */
public class MD5 {
	public static String getMessageDigest(byte[] buffer) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(buffer)) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
