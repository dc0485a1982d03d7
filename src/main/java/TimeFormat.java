/*
 * Formats text and times for display. Wrapping is done by TextSplitter, and when asked the result
 * is cut to a single line ending in an ellipsis. Relative times take the difference between a
 * moment and the synced time from clock, reduce it to the largest whole unit and add localized
 * wording from LocalizedStrings. Absolute times use the same difference to build a month name, day
 * and zero-padded 24-hour time.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;

public final class TimeFormat {
	/**
	 * Both timeAgo and formatDateTime call this, so it must be set before either is used.
	 */
	public static Settings clock;
	
	public static String[] wrapLines(String text, int maxWidth, Font font) {
		return wrapLinesWithEllipsis(text, maxWidth, maxWidth, font, true);
	}

	public static String[] wrapLinesWithEllipsis(String text, int maxSingleLineWidth, int maxWidth, Font font, boolean addEllipsis) {
		String[] ret = TextSplitter.wrap(text, font, maxSingleLineWidth, maxWidth);
		// With addEllipsis the returned array always has exactly one element.
		if (addEllipsis) {
			String[] result = new String[1];
			result[0] = ret[0];
			// When the text needed more than one line, the first line is wrapped again with both
			// widths reduced by the ellipsis width so "..." still fits; for example widths of 100
			// with a 9-pixel ellipsis rewrap at 91.
			if (ret.length > 1) {
				String ellipsis = "...";
				int len = font.charsWidth(ellipsis.toCharArray(), 0, ellipsis.length());
				String[] ret2 = TextSplitter.wrap(result[0], font, maxSingleLineWidth - len, maxWidth - len);
				result[0] = new StringBuffer().append(ret2[0]).append(ellipsis).toString();
			}
			ret = result;
		}
		return ret;
	}

	public static String timeAgo(long when) {
		long now = clock.getTimeSinceSync();
		return formatElapsed(when, now);
	}

	public static String formatElapsed(long then, long now) {
		String strTime = "";

		// A positive diff means then is in the past; a negative diff means it is in the future.
		long diff = now - then;
		final long YEAR = 1000L * 60 * 60 * 24 * 365;

		// Each unit is truncated from the same diff, so the first nonzero unit checked from years
		// down decides the text; for example a 36-hour diff gives days 1 and hours 36, and the
		// days branch yields "1" plus string 31. Months count as 30 days and years as 365.
		long years   = diff / YEAR;
		long months  = diff / (30L * 24 * 60 * 60 * 1000);
		long days    = diff / (24 * 60 * 60 * 1000);
		long hours   = diff / (      60 * 60 * 1000);
		long minutes = diff / (           60 * 1000);

		if (years == 1) {
			 strTime = new StringBuffer().append(years).append(LocalizedStrings.getString(40)).toString();
		} else if (years > 0) {
			strTime = new StringBuffer().append(years).append(LocalizedStrings.getString(41)).toString();
		} else if (months == 1) {
			strTime = new StringBuffer().append(months).append(LocalizedStrings.getString(37)).toString();
		} else if (months > 0) {
			strTime = new StringBuffer().append(months).append(LocalizedStrings.getString(38)).toString();
		} else if (days == 1) {
			strTime = new StringBuffer().append(days).append(LocalizedStrings.getString(31)).toString();
		} else if (days > 0) {
			strTime = new StringBuffer().append(days).append(LocalizedStrings.getString(32)).toString();
		} else if (hours == 1) {
			strTime = new StringBuffer().append(hours).append(LocalizedStrings.getString(33)).toString();
		} else if (hours > 0) {
			strTime = new StringBuffer().append(hours).append(LocalizedStrings.getString(34)).toString();
		} else if (minutes == 1) {
			strTime = new StringBuffer().append(minutes).append(LocalizedStrings.getString(35)).toString();
		} else if (minutes > 0) {
			strTime = new StringBuffer().append(minutes).append(LocalizedStrings.getString(36)).toString();
		} else if (minutes < 1 && minutes > -1) {
			strTime = LocalizedStrings.getString(113);
		} else if (years == -1) {
			strTime = new StringBuffer().append(LocalizedStrings.getString(108)).append(-years).append(LocalizedStrings.getString(114)).toString();
		} else if (years < -1) {
			strTime = new StringBuffer().append(LocalizedStrings.getString(108)).append(-years).append(LocalizedStrings.getString(115)).toString();
		} else if (months == -1) {
			strTime = new StringBuffer().append(LocalizedStrings.getString(108)).append(-months).append(LocalizedStrings.getString(111)).toString();
		} else if (months < -1) {
			strTime = new StringBuffer().append(LocalizedStrings.getString(108)).append(-months).append(LocalizedStrings.getString(112)).toString();
		} else if (days == -1) {
			strTime = new StringBuffer().append(LocalizedStrings.getString(108)).append(-days).append(LocalizedStrings.getString(104)).toString();
		} else if (days < -1) {
			strTime = new StringBuffer().append(LocalizedStrings.getString(108)).append(-days).append(LocalizedStrings.getString(105)).toString();
		} else if (hours == -1) {
			strTime = new StringBuffer().append(LocalizedStrings.getString(108)).append(-hours).append(LocalizedStrings.getString(106)).toString();
		} else if (hours < -1) {
			strTime = new StringBuffer().append(LocalizedStrings.getString(108)).append(-hours).append(LocalizedStrings.getString(107)).toString();
		} else if (minutes == -1) {
			strTime = new StringBuffer().append(LocalizedStrings.getString(108)).append(-minutes).append(LocalizedStrings.getString(109)).toString();
		} else if (minutes < 0) {
			strTime = new StringBuffer().append(LocalizedStrings.getString(108)).append(-minutes).append(LocalizedStrings.getString(110)).toString();
		}
		return strTime;
	}

	public static String formatDateTime(long when) {
		long now = clock.getTimeSinceSync();

		String strDateTime = "";
		long diff = now - when;
		Calendar cal = Calendar.getInstance();
		// The synced difference is applied to the device's current time, so the calendar fields
		// show the moment in local device time; with a synced now of 10000 and a when of 4000, the
		// date is device time minus 6000 ms.
		cal.setTime(new Date(System.currentTimeMillis() - diff));

		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		strDateTime += monthName(month);

		// For day 5, hour 9 and minute 7 this appends " 5, 09:07".
		strDateTime += " " + day + ", " + padNumber(hour, '0', 2) + ":" + padNumber(minute, '0', 2);
		return strDateTime;
	}

	public static String monthName(int month) {
		String name = "";
		// The LocalizedStrings indices are not in calendar order, so each month is mapped on its
		// own; any value outside the month range gives an empty string.
		switch (month) {
		case Calendar.JANUARY:
			name = LocalizedStrings.getString(122);
			break;
		case Calendar.FEBRUARY:
			name = LocalizedStrings.getString(121);
			break;
		case Calendar.MARCH:
			name = LocalizedStrings.getString(125);
			break;
		case Calendar.APRIL:
			name = LocalizedStrings.getString(118);
			break;
		case Calendar.MAY:
			name = LocalizedStrings.getString(126);
			break;
		case Calendar.JUNE:
			name = LocalizedStrings.getString(124);
			break;
		case Calendar.JULY:
			name = LocalizedStrings.getString(123);
			break;
		case Calendar.AUGUST:
			name = LocalizedStrings.getString(119);
			break;
		case Calendar.SEPTEMBER:
			name = LocalizedStrings.getString(129);
			break;
		case Calendar.OCTOBER:
			name = LocalizedStrings.getString(128);
			break;
		case Calendar.NOVEMBER:
			name = LocalizedStrings.getString(127);
			break;
		case Calendar.DECEMBER:
			name = LocalizedStrings.getString(120);
			break;
		default:
			name = "";
			break;
		}
		return name;
	}

	public static String padNumber(int number, char pad, int length) {
		// padNumber(7, '0', 2) gives "07"; a minus sign counts toward the length, so -5 stays
		// "-5".
		return padLeft(new Integer(number).toString(), pad, length);
	}

	private static String padLeft(String text, char pad, int length) {
		// Text already at or above the length is returned unchanged and never cut.
		if (text.length() < length) {
			int diff = length - text.length();
			StringBuffer padding = new StringBuffer();
			for (int i = 0; i < diff; i++)
				padding.append(pad);
			padding.append(text);
			text = padding.toString();
		}
		return text;
	}

}
