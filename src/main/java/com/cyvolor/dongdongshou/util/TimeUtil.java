/*
 * Date helpers that create a new SimpleDateFormat on every call, using the default locale and time
 * zone, so they share no formatter state between threads.
 */
package com.cyvolor.dongdongshou.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

	/** 今天 yyyy-MM-dd */
	public static String getStringDateShort() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** date(yyyy-MM-dd) 之后 n 天的日期 */
	public static String getNextDay(String date, String n) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(format.parse(date));
		} catch (ParseException e) {
			throw new IllegalArgumentException(date, e);
		}
		// Calendar rolls over month and year ends, so adding 1 to the last day of a month gives
		// the first day of the next month; n may be negative, and a non-numeric n throws
		// NumberFormatException.
		calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(n));
		return format.format(calendar.getTime());
	}

	/** 当前小时 HH */
	public static String getHour() {
		return new SimpleDateFormat("HH").format(new Date());
	}

	public static String getFormatDate(String format, long millis) {
		return new SimpleDateFormat(format == null ? "yyyy-MM-dd HH:mm" : format).format(new Date(millis));
	}
}
