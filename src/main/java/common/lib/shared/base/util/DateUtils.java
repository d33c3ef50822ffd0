/*
 * Thin helpers over SimpleDateFormat and Calendar for parsing, formatting and shifting dates. The
 * locale and time zone are given explicitly everywhere except the two-argument parse. Every call
 * builds a new formatter or calendar, so no instance is shared between threads.
 */
package common.lib.shared.base.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Selects the Calendar field that add changes.
     */
    public enum Unit {
        DAYS,
        MINUTES
    }

    /**
     * Parses text with the pattern, in the given locale and time zone.
     */
    public static Date parse(String text, String pattern, Locale locale, TimeZone timeZone) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // Without this the text would be read in the device's default zone, and the resulting
        // instant would shift.
        format.setTimeZone(timeZone);
        return format.parse(text);
    }

    /**
     * Parses text with the pattern, in the default locale and time zone.
     */
    public static Date parse(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    /**
     * Adds amount units (a negative amount subtracts) to date, calendar fields taken in timeZone.
     */
    public static Date add(Date date, int amount, Unit unit, TimeZone timeZone) {
        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTime(date);
        // Calendar rolls over into higher fields, so adding 1 day to the last day of a month gives
        // the first of the next. DAYS counts calendar days in timeZone, not fixed 24-hour spans.
        cal.add(unit == Unit.DAYS ? Calendar.DAY_OF_MONTH : Calendar.MINUTE, amount);
        return cal.getTime();
    }

    /**
     * Formats date with the pattern, in the given locale and time zone.
     */
    public static String format(Date date, String pattern, Locale locale, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
