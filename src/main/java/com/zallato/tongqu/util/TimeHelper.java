/*
 * Formats millisecond timestamps as strings in the China locale and default time zone.
 */
package com.zallato.tongqu.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class TimeHelper {
	private static final String[] WEEK_DAYS = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	/** yyyy-MM-dd HH:mm:ss */
	public static String convertToString(long time) {
		return format("yyyy-MM-dd HH:mm:ss", time);
	}

	/** M-d(周X) H:mm，如 7-20(周六) 9:30 */
	public static String longFormatTimeHourRawWeek(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus one indexes WEEK_DAYS:
		// Saturday gives 7 - 1 = 6.
		String week = WEEK_DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1];
		return format("M-d", time) + "(" + week + ") " + format("H:mm", time);
	}

	/** yyyy-MM-dd */
	public static String longFomatTime(long time) {
		return format("yyyy-MM-dd", time);
	}

	private static String format(String pattern, long time) {
		// A new formatter is built on every call, so no SimpleDateFormat instance is shared
		// between threads.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}
}
