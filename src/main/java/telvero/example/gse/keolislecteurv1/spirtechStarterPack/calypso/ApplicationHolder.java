/*
 * Keeps the SpirtechApplication in a static field: it is set through the lazily created shared
 * instance and read back with getApplication. It also provides two shared formatters, one for
 * day/month/year and one for hours:minutes.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;

public class ApplicationHolder {

    public static ApplicationHolder instance;
    public static SpirtechApplication application;

    public static SpirtechApplication getApplication() {
        return application;
    }

    public static ApplicationHolder getInstance() {
        if (instance == null)
            instance = new ApplicationHolder();
        return instance;
    }

    /**
     * Writes the static field, so the value is seen by getApplication and by every holder
     * instance.
     */
    public void setApplication(SpirtechApplication app) {
        application = app;
    }


    public static class DateFormats {
        public static DateFormat dateFormat;
        public static DateFormat timeFormat;
        static {
            final Calendar cal = Calendar.getInstance();
            dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            timeFormat = new SimpleDateFormat("HH:mm");
        }
    }
}
