package net.sourceforge.simcpux;

/** Stands in for the WeChat Pay sample's MD5 class (not served): hex MD5 of the bytes. */
public class MD5 {
	public static String getMessageDigest(byte[] buffer) {
		return Md5Util.md5(buffer);
	}
}
