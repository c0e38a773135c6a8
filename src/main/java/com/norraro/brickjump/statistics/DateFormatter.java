/*
 * Formats the current time with a caller-supplied SimpleDateFormat pattern, English names, in the
 * GMT+8 zone.
 */
package com.norraro.brickjump.statistics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    public static String formatTimestamp(String format) {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
        // setDefault changes the zone for the whole process and stays changed after return. The
        // formatter takes the default zone when it is built, so this must come first.
        TimeZone.setDefault(tz);
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
        return formatter.format(cal.getTime());
    }
}
