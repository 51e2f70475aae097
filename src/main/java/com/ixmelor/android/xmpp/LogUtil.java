/*
 * Builds log tags by prefixing a class's simple name with a fixed prefix.
 */
package com.ixmelor.android.xmpp;

public class LogUtil {
	public static String makeLogTag(Class<? extends Object> cls) {
		return "xmpp-client_" + cls.getSimpleName();
	}
}
