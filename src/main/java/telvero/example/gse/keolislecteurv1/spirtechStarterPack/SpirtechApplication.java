package telvero.example.gse.keolislecteurv1.spirtechStarterPack;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import telvero.example.gse.keolislecteurv1.AccountActivity;
import telvero.example.gse.keolislecteurv1.AlarmReceiver;
import telvero.example.gse.keolislecteurv1.CardReaderPopupActivity;
import telvero.example.gse.keolislecteurv1.FavoritesActivity;
import telvero.example.gse.keolislecteurv1.HistoryActivity;
import telvero.example.gse.keolislecteurv1.HomeActivity;
import telvero.example.gse.keolislecteurv1.PaymentProcessDialogActivity;
import telvero.example.gse.keolislecteurv1.UsageTracker;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.ApplicationHolder;
import telvero.example.gse.keolislecteurv1.tracking.Tracker;
import telvero.example.gse.keolislecteurv1.tracking.TrackerProvider;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.AlarmRecord;
import telvero.example.gse.keolislecteurv1.database.records.DumpRecord;

import base.common.android.app.utils.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application subclass that holds process-wide state: the current card, the context used by static
 * helpers, and a tracker session. onCreate registers the application with ApplicationHolder and
 * stores it as context and instance before anything else, then sets up error logging, resets usage
 * tracking and creates the session. The static launch helpers start activities from the
 * application context, so each one adds NEW_TASK and CLEAR_TOP. The payment dialog receives its
 * JSON data as string extras. scheduleAlarm can save an alarm record first and then registers a
 * wakeup broadcast for it.
 */
public class SpirtechApplication extends Application {

    /**
     * The card is shared across the whole process through the static accessors and stays null
     * until setCard is called.
     */
    private static AbstractCard card;
    private static SpirtechApplication instance;
    /**
     * Set in onCreate; getAppContext fails with a NullPointerException if it is called before
     * then.
     */
    private static Context appContext;
    private Tracker session;

    public static SpirtechApplication getInstance() {
        return instance;
    }

    public static AbstractCard getCard() {
        return card;
    }

    public static void setCard(AbstractCard card) {
        SpirtechApplication.card = card;
    }


    /**
     * When saveItFirst is true, the record is saved before the broadcast is registered.
     */
    public static void scheduleAlarm(AlarmRecord alarm, boolean saveItFirst) {
        if(saveItFirst) {
            SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
            alarm.save(db);
        }

        Intent alarmIntent = new Intent(getAppContext(), AlarmReceiver.class);
        alarmIntent.putExtra("id_alarm", alarm.alarmId);
        AlarmManager alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        // Using alarmId as the request code gives each alarm its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is scheduled again, and set
        // then replaces the earlier trigger.
        PendingIntent pending = PendingIntent.getBroadcast(getAppContext(), alarm.alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP reads alarmDate as wall-clock milliseconds since the epoch and wakes the
        // device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.alarmDate, pending);
    }

    public static String getStringById(int idResource){
        return getAppContext().getString(idResource);
    }

    public static void launchActivity(Class klass){
        Intent i = new Intent(getAppContext(), klass);
        // NEW_TASK is required when starting an activity from a non-activity context. CLEAR_TOP
        // brings back an existing instance by finishing the activities above it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getAppContext().startActivity(i);
    }

    public static void launchHome(Class klass){
        Intent i = new Intent(getAppContext(), HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getAppContext().startActivity(i);
    }

    public static void launchHomeWithCard(DumpRecord dump, Class klass){
        Intent i = new Intent(getAppContext(), HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The dump's data travels as JSON text, alongside its creation date, to the home screen.
        i.putExtra("cardContents", dump.data.toString());
        i.putExtra("dumpTimestamp", dump.creationDate);
        getAppContext().startActivity(i);
    }



    public static void launchPaymentDialog(JSONObject currentContract, JSONObject cardContents, JSONObject pricingProfile, Integer indexAC, Class klass){
        // pricingProfile must hold an "availableContracts" array. For example, an empty array
        // makes cardShouldBeReRead true.
        JSONArray availableContracts = pricingProfile.optJSONArray("availableContracts");
        boolean cardShouldBeReRead = (availableContracts.length() == 0);
        launchPaymentDialog(currentContract, cardContents, pricingProfile, indexAC, cardShouldBeReRead, klass);
    }


    /**
     * Null cardContents, currentContract or indexAC are simply left out of the extras.
     * pricingProfile is always sent, as "additionalInfo", so it must be non-null.
     */
    public static void launchPaymentDialog(JSONObject currentContract, JSONObject cardContents, JSONObject pricingProfile, Integer indexAC, boolean cardMustBeReRead,  Class klass){
        Intent i = new Intent(getAppContext(), PaymentProcessDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(cardContents != null)
            i.putExtra("cardContents", cardContents.toString());
        if(currentContract != null)
            i.putExtra("currentContract", currentContract.toString());
        if(indexAC != null)
            i.putExtra("indexAC", indexAC);
        i.putExtra("additionalInfo", pricingProfile.toString());
        i.putExtra("cardMustBeReRead", cardMustBeReRead);
        getAppContext().startActivity(i);
    }

    /**
     * Examples: "Jean Dupont" (11 characters) passes through the regex. "JeanDupont1" fails
     * because it is neither lowercase nor free of digits. An empty name passes only when mandatory
     * is false.
     */
    public static boolean isValidName(String nomineString, boolean mandatory){
        // a mandatory name must not be empty; names of 8 or more characters
        // must be lowercase or made of letters, dots, question marks and spaces
        return ((!mandatory || nomineString.length() > 0)
                && (nomineString.length() < 8
                || nomineString.toLowerCase().equals(nomineString)
                || nomineString.matches("[a-zA-Z.? ]*")
                ));

    }

    public static void launchAccount(Class klass) {
        Intent i = new Intent(getAppContext(), AccountActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getAppContext().startActivity(i);
    }

    public static void launchFavorites(Class klass) {
        Intent i = new Intent(getAppContext(), FavoritesActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getAppContext().startActivity(i);
    }

    public static void launchCardReader(Class klass) {
        Intent i = new Intent(getAppContext(), CardReaderPopupActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getAppContext().startActivity(i);
    }

    public static void launchHistory(Class klass) {
        Intent i = new Intent(getAppContext(), HistoryActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getAppContext().startActivity(i);
    }

    public static Context getAppContext() {
        // Always hands out the application-level context, so callers never hold on to a
        // shorter-lived one.
        return appContext.getApplicationContext();
    }


    public Tracker getSession() {
        return session;
    }

    /**
     * Builds "28." followed by the version code and " prod", so version code 12 gives "28.12
     * prod". If the package lookup fails, the error is logged and an empty name is returned.
     */
    public String getAppVersion()
    {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode  = packageInfo.versionCode;
            versionName = "28." + versionCode + " prod";
        } catch (Exception e) {
            ErrorLogger.log("getAppVersion", SpirtechApplication.class, e);
        }

        return versionName;

    }
    @Override
    public void onCreate() {
        // Holder, context and instance are all set before super.onCreate and the setup below. From
        // here on, getAppContext and Preferences.getPrefs work.
        ApplicationHolder.getInstance().setApplication(this);
        appContext = this;
        instance = this;

        super.onCreate();
        ErrorLogger.init(getApplicationContext());
        ErrorLogger.configure(-1, 200);
        UsageTracker.getInstance().reset();
        // One tracker session is created per process start and exposed through getSession.
        this.session = TrackerProvider.getInstance().getTrackerFactory().create(getApplicationContext(), this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
