/*
 * Hashes text encoded as UTF-8 with MD5 and returns the 16-byte digest as 32 uppercase hex digits,
 * two per byte.
 */
package Common;

import java.security.MessageDigest;

public class Md5 {
	/**
	 * 字符串（UTF-8）的MD5摘要，十六进制大写
	 */
	public static String ToMd5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
