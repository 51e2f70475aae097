package com.ixmelor.android.utils;

/**
 * Object helpers.
 */
public abstract class ObjectUtils {

	/**
	 * True when both are null, or when the first equals the second.
	 */
	public static boolean nullSafeEquals(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		return o1.equals(o2);
	}

}
