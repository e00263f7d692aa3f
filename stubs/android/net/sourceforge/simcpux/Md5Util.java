package net.sourceforge.simcpux;

import java.security.MessageDigest;

/** Stands in for the WeChat Pay sample's MD5 helper (not served): lower-case hex MD5. */
public class Md5Util {
	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
