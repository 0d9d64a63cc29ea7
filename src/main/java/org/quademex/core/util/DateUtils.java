/*
 * Formats a date as year-month-day hour:minute:second in the default time zone. A new
 * SimpleDateFormat is made per call because one instance must not be shared between threads.
 */
package org.quademex.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
