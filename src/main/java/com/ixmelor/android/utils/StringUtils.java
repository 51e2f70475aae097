package com.ixmelor.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers of the base library.
 */
public abstract class StringUtils {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * True when the text is not null, not empty and holds at least one character that is not
	 * whitespace.
	 */
	public static boolean hasText(CharSequence str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null-safe trim: null stays null.
	 */
	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	/**
	 * Strips every leading occurrence of prefix, so "//a" with "/" gives "a" and
	 * "file:///sdcard/a.apk" with "file://" gives "/sdcard/a.apk". Null stays null.
	 */
	public static String trimLeft(String str, String prefix) {
		if (str == null || prefix == null || prefix.length() == 0) {
			return str;
		}
		String result = str;
		while (result.startsWith(prefix)) {
			result = result.substring(prefix.length());
		}
		return result;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of the text; null gives null.
	 */
	public static String getMD5String(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes(StandardCharsets.UTF_8));
			char[] chars = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
				chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
			}
			return new String(chars);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds {@code schema://host[:port][/path]}. The port is left out when it is not positive or
	 * is the default of the schema; a leading "/" of path is dropped, and the result never ends in
	 * "/", since callers append "/xxx".
	 */
	public static String buildURL(String schema, String host, int port, String path) {
		StringBuilder sb = new StringBuilder(schema).append("://").append(host);
		boolean defaultPort = ("http".equals(schema) && port == 80) || ("https".equals(schema) && port == 443);
		if (port > 0 && !defaultPort) {
			sb.append(":").append(port);
		}
		if (hasText(path)) {
			sb.append("/").append(trimLeft(path.trim(), "/"));
		}
		while (sb.charAt(sb.length() - 1) == '/') {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

}
