package com.ixmelor.android.uis;

/**
 * Number formatting for labels.
 */
public abstract class NumberUtils {

	/**
	 * At least two digits, zero-padded: 3 gives "03", 12 gives "12".
	 */
	public static String format(int number) {
		return number >= 0 && number < 10 ? "0" + number : String.valueOf(number);
	}

}
