package com.ixmelor.android.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Hanyu pinyin of names, for the full (FNAME) and short (SNAME) search columns. Lower case,
 * without tones, "ü" written as "v"; a character with several readings takes the first; other
 * characters are kept as they are, in lower case.
 */
public class HanyuPinyinHelper {

	private static HanyuPinyinHelper __INSTANCE__;

	private final HanyuPinyinOutputFormat format;

	private HanyuPinyinHelper() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static HanyuPinyinHelper getInstance() {
		synchronized (HanyuPinyinHelper.class) {
			if (__INSTANCE__ == null) {
				__INSTANCE__ = new HanyuPinyinHelper();
			}
			return __INSTANCE__;
		}
	}

	/**
	 * The full pinyin, e.g. "张三" gives "zhangsan".
	 */
	public String getStringPinYin(String str) {
		return toPinYin(str, false);
	}

	/**
	 * The initials of the pinyin, e.g. "张三" gives "zs".
	 */
	public String getShortStringPinYin(String str) {
		return toPinYin(str, true);
	}

	private String toPinYin(String str, boolean initialsOnly) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				throw new IllegalStateException(e);
			}
			if (readings != null && readings.length > 0 && readings[0].length() > 0) {
				sb.append(initialsOnly ? readings[0].substring(0, 1) : readings[0]);
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

}
