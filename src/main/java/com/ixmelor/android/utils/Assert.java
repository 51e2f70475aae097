/*
 * Each check tests its argument and throws IllegalArgumentException when the test fails, with a
 * fixed message or the caller's; a passing check does nothing.
 */
package com.ixmelor.android.utils;

/**
 * Argument assertions. Each check throws {@link IllegalArgumentException} when it fails.
 */
public abstract class Assert {

	public static void notNull(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("[Assertion failed] - this argument is required; it must not be null");
		}
	}

	public static void hasText(String text) {
		hasText(text, "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
	}

	public static void hasText(String text, String message) {
		// StringUtils.hasText decides whether null, empty or blank text passes; this method only
		// turns its false into the exception.
		if (!StringUtils.hasText(text)) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void isTrue(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException("[Assertion failed] - this expression must be true");
		}
	}

}
