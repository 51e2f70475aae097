/*
 * Converts dp to pixels by truncation: 3 dp at density 1.5 gives 4.
 */
package com.ixmelor.smartfront.newCms;

/**
 * Unit转换
 */
public class UnitUtils {
	 public static int dip2Pix(int dp, float density) {
		 return (int) (dp * density);
     }
}
