package com.ixmelor.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers. Stored and exchanged times use {@link #DATETIME_PATTERN}, which sorts as
 * text in time order.
 */
public abstract class DateUtils {

	public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Two messages less than this far apart share one time stamp in a chat.
	 */
	public static final long CLOSE_ENOUGH_MILLIS = 5 * 60 * 1000L;

	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

	private static long lastTimeStamp;

	public static Date now() {
		return new Date();
	}

	/**
	 * The storage form, e.g. "2024-03-05 08:09:10".
	 */
	public static String toDateTime(Date date) {
		return format(date, DATETIME_PATTERN);
	}

	/**
	 * The form of message times and logs; the same text as {@link #toDateTime(Date)}.
	 */
	public static String toDisplayDateTime(Date date) {
		return format(date, DATETIME_PATTERN);
	}

	/**
	 * A "last updated" label: "今天 08:09", "昨天 08:09", "03-05 08:09" this year, else
	 * "2023-03-05 08:09".
	 */
	public static String rebuildTime(Date date) {
		if (date == null) {
			return "";
		}
		int days = daysBeforeToday(date);
		if (days == 0) {
			return "今天 " + format(date, "HH:mm");
		} else if (days == 1) {
			return "昨天 " + format(date, "HH:mm");
		} else if (isThisYear(date)) {
			return format(date, "MM-dd HH:mm");
		}
		return format(date, "yyyy-MM-dd HH:mm");
	}

	/**
	 * The stamp shown above a chat message: "08:09" today, "昨天 08:09", "03-05 08:09" this year,
	 * else "2023-03-05 08:09". Text that does not parse is shown as it is.
	 */
	public static String rebuildChatTime(String msgTime) {
		Date date = parse(msgTime);
		if (date == null) {
			return msgTime == null ? "" : msgTime;
		}
		int days = daysBeforeToday(date);
		if (days == 0) {
			return format(date, "HH:mm");
		} else if (days == 1) {
			return "昨天 " + format(date, "HH:mm");
		} else if (isThisYear(date)) {
			return format(date, "MM-dd HH:mm");
		}
		return format(date, "yyyy-MM-dd HH:mm");
	}

	/**
	 * The short time of a list row: "08:09" today, "昨天", "03-05" this year, else "2023-03-05".
	 * Text that does not parse is shown as it is.
	 */
	public static String rebuildChatListTime(String time) {
		Date date = parse(time);
		if (date == null) {
			return time == null ? "" : time;
		}
		int days = daysBeforeToday(date);
		if (days == 0) {
			return format(date, "HH:mm");
		} else if (days == 1) {
			return "昨天";
		} else if (isThisYear(date)) {
			return format(date, "MM-dd");
		}
		return format(date, "yyyy-MM-dd");
	}

	/**
	 * True when both times parse and lie less than {@link #CLOSE_ENOUGH_MILLIS} apart.
	 */
	public static boolean isCloseEnough(String time1, String time2) {
		Date date1 = parse(time1);
		Date date2 = parse(time2);
		if (date1 == null || date2 == null) {
			return false;
		}
		return Math.abs(date1.getTime() - date2.getTime()) < CLOSE_ENOUGH_MILLIS;
	}

	/**
	 * The current time with milliseconds, for logs.
	 */
	public static String thisTime() {
		return format(new Date(), "HH:mm:ss.SSS");
	}

	/**
	 * A millisecond stamp that is unique within the process: a call in the same millisecond as the
	 * last one gets the next number.
	 */
	public static String thisTimeStamp() {
		synchronized (DateUtils.class) {
			long stamp = System.currentTimeMillis();
			if (stamp <= lastTimeStamp) {
				stamp = lastTimeStamp + 1;
			}
			lastTimeStamp = stamp;
			return String.valueOf(stamp);
		}
	}

	/**
	 * Epoch milliseconds of the date less the given number of days.
	 */
	public static long calculateTime(Date date, int days) {
		return date.getTime() - days * DAY_MILLIS;
	}

	private static String format(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	private static Date parse(String time) {
		if (!StringUtils.hasText(time)) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault()).parse(time.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 0 for today, 1 for yesterday, and so on; negative for days after today.
	 */
	private static int daysBeforeToday(Date date) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long diff = today.getTimeInMillis() - date.getTime();
		if (diff <= 0) {
			return diff > -DAY_MILLIS ? 0 : -1;
		}
		return (int) ((diff - 1) / DAY_MILLIS) + 1;
	}

	private static boolean isThisYear(Date date) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) == year;
	}

}
