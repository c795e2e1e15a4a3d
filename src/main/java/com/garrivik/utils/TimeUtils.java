/*
 * Converts between epoch milliseconds and the text formats the app sends or shows, and finds day,
 * week, month and year boundaries. All calendar work uses Calendar.getInstance(), so results
 * follow the device's default time zone. Each method builds its own SimpleDateFormat, so no
 * formatter state is shared between calls or threads. The helpers that take strings all parse
 * through toMilliseconds and inherit its 0 result for bad text.
 */
package com.garrivik.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	/** 与服务器往来的时间格式 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** 毫秒 → "yyyy-MM-dd HH:mm:ss" */
	public static String fromMilliseconds(long millis) {
		return new SimpleDateFormat(FORMAT).format(new Date(millis));
	}

	/** 毫秒 → 界面显示用 "yyyy年MM月dd日 HH:mm" */
	public static String fromMilliseconds2(long millis) {
		return new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(millis));
	}

	/** "yyyy-MM-dd HH:mm:ss" → 毫秒,格式不对时为 0 */
	public static long toMilliseconds(String time) {
		try {
			// Malformed text makes parse throw ParseException, caught below, so callers get 0.
			return new SimpleDateFormat(FORMAT).parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** 会话列表时间:今天 "HH:mm",昨天 "昨天 HH:mm",今年 "MM-dd HH:mm",更早 "yyyy-MM-dd" */
	public static String getChatTime(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		Date date = new Date(millis);
		// The year is checked first, so the difference below only compares days within the same
		// year.
		if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		}
		// Example: today is day 100 and the message is from day 99, giving 1 and the yesterday
		// form. A later day this year gives a negative number and falls to the last form.
		int days = now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR);
		if (days == 0) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		if (days == 1) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		}
		return new SimpleDateFormat("MM-dd HH:mm").format(date);
	}

	/** 当天 00:00:00.000 */
	public static long getCurrentDayFristTime(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** 当天 23:59:59.999 */
	public static long getCurrentDayLastTime(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// isToday compares against this end with <=, so the day's last millisecond still counts.
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTimeInMillis();
	}

	/** 所在周(周一至周日)的周一,时刻不变 */
	public static long getCurrentMonday(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and adding 5 modulo 7 gives days since
		// Monday. Monday 2 gives 0, Saturday 7 gives 5, and Sunday 1 gives 6, so a Sunday goes
		// back to the previous Monday.
		int offset = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.add(Calendar.DAY_OF_MONTH, -offset);
		return c.getTimeInMillis();
	}

	/** 所在周(周一至周日)的周日,时刻不变 */
	public static long getCurrentSunday(long millis) {
		Calendar c = Calendar.getInstance();
		// Starting from Monday keeps Sunday in the same Monday-first week; a Sunday input returns
		// that same day.
		c.setTimeInMillis(getCurrentMonday(millis));
		c.add(Calendar.DAY_OF_MONTH, 6);
		return c.getTimeInMillis();
	}

	/** 所在月的第一天,时刻不变 */
	public static long getCurrentMonthFristDay(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/** 所在月的最后一天,时刻不变 */
	public static long getCurrentMonthLastDay(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// getActualMaximum uses the month's real length, e.g. 30 for April and 28 or 29 for
		// February.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTimeInMillis();
	}

	/** 所在年的 1 月 1 日,时刻不变 */
	public static long getCurrentYearFristDay(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.DAY_OF_YEAR, 1);
		return c.getTimeInMillis();
	}

	/** 所在年的 12 月 31 日,时刻不变 */
	public static long getCurrentYearLastDay(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// The last day is 365 or 366, depending on the year.
		c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
		return c.getTimeInMillis();
	}

	/** 时间("yyyy-MM-dd HH:mm:ss")是否在今天 */
	public static boolean isToday(String time) {
		long millis = toMilliseconds(time);
		long now = System.currentTimeMillis();
		// Unparseable text becomes 0 through toMilliseconds, long before today's start.
		return millis >= getCurrentDayFristTime(now) && millis <= getCurrentDayLastTime(now);
	}

	/** 时间("yyyy-MM-dd HH:mm:ss")的日,两位,如 "05" */
	public static String getDay(String time) {
		return new SimpleDateFormat("dd").format(new Date(toMilliseconds(time)));
	}

	/** 时间("yyyy-MM-dd HH:mm:ss")的月份数字,如 "3" */
	public static String getMonth(String time) {
		// Pattern M has no zero padding, unlike dd above.
		return new SimpleDateFormat("M").format(new Date(toMilliseconds(time)));
	}
}
