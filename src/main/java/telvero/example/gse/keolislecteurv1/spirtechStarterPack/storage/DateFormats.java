/*
 * Holds two shared date formats, built once when the class is first loaded:
 * day/month/two-digit-year with hours and minutes, and the same date without the time.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.storage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateFormats {

	// Date and time like "15/09/14 10:53"
	public static final DateFormat shortDateTimeFormat;
	// Date without clock like "15/09/14"
	public static final DateFormat dateFormatWithoutClock;

	static {
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Formats a date such as 15 September 2014 at 10:53 as "15/09/14 10:53"; the day comes
		// before the month.
		shortDateTimeFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
		new SimpleDateFormat("HH:mm");
		dateFormatWithoutClock = new SimpleDateFormat("dd/MM/yy");
		new SimpleDateFormat("dd/MM/yyyy HH:mm");
		new SimpleDateFormat("dd/MM/yyyy");
	}
}
