/*
 * Shared date and time patterns (day/month/year, day/month, 24-hour time) using the default locale
 * and time zone. SimpleDateFormat is not thread-safe, so these shared instances should be used
 * from one thread.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateFormats {

    public static DateFormat dateFullFormat = new SimpleDateFormat("dd/MM/yyyy");
    public static DateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
    public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");

}
