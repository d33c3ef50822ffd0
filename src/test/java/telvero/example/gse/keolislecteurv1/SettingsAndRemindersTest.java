/*
 * Exercises the settings screen and the expiry alarms it controls: settings are changed on the
 * screen and read back from Preferences, and card images read on Home make ContractUtils schedule
 * alarms that Robolectric's AlarmManager and NotificationManager shadows expose. Alarms fire a set
 * number of days before a subscription's end or hours before a pass's end, both counted from 23:59
 * on the end day. subscriptionEndingIn rewrites the card's end date bit by bit, and rows written
 * straight into the ALARMS table test the boot reschedule and AlarmReceiver.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import stub.card.CardIsoDep;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.AlarmRecord;
import telvero.example.gse.keolislecteurv1.database.records.DumpRecord;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.viewholder.ContractViewHolder;

/** Issue 10: the settings screen, and the expiry reminders it drives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardIsoDep.class)
public class SettingsAndRemindersTest {

    // Preference keys as the code names them.
    private static final String ALERTS = "02ebab879cdfd3e2b8883d0fe64e5649319a50df";
    private static final String HISTORY = "bbcf8834e01d58019af9b0127135819f1ad645e1";
    private static final String DAYS = "444ef09770ba59333ab176f1a1972c2ce445c330";
    private static final String HOURS = "8236b98baf32574a65e6305abcf46c23b46e8d5b";
    private static final String TOKEN = "c8a684fd9c8636d0f8dc4a2be58acd334d7edce3";
    /**
     * One hour in milliseconds; a day is 24 * HOUR.
     */
    private static final long HOUR = 3600000L;

    /**
     * The same store the screens use, so values written here are what the app reads.
     */
    private final Preferences prefs = Preferences.getInstance();

    @Before
    public void freshAppState() throws Exception {
        AppDriver.readyForCards();
    }

    @After
    public void cardAway() {
        AppDriver.cardAway();
    }

    @Test
    public void settingsFromTheDrawerAreStoredAndShownAgain() throws Exception {
        Preferences.putString(TOKEN, "token"); // signed in
        HomeActivity home = AppDriver.home().get();
        ParametersActivity screen = openSettings(home);
        CompoundButton alerts = screen.findViewById(R.id.alert_switch);
        CompoundButton history = screen.findViewById(R.id.switch_history);
        View delays = screen.findViewById(R.id.alert_parameters_layout);

        // The delay settings stay hidden until alerts are switched on.
        assertEquals(View.GONE, delays.getVisibility());
        alerts.performClick();
        assertEquals(View.VISIBLE, delays.getVisibility());
        assertTrue(prefs.getBoolean(ALERTS));
        ((Spinner) screen.findViewById(R.id.alert_delay_spinner_abo)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.alert_delay_spinner_pass)).setSelection(4);
        // Spinner selections are reported later, so the looper is idled first; each stored value
        // is the position plus one: 2 gives 3 days, 4 gives 5 hours.
        AppDriver.idle();
        assertEquals(3, prefs.getInt(DAYS)); // 3 days
        assertEquals(5, prefs.getInt(HOURS)); // 5 hours

        assertTrue(history.isChecked()); // on until turned off
        history.performClick();
        // Read with a default of true, so false proves the switch wrote the key.
        assertFalse(prefs.getBoolean(HISTORY, true));
        // A dump saved while history is off is stored with display set to false.
        DumpRecord.saveFromJson(new JSONObject("{\"environment/holder\":{\"serialNumber\":{\"Value\":\"42\"}}}"));
        assertFalse(new DumpRecord().query("id_carte=42", DatabaseHelper.getInstance().getReadableDatabase()).get(0).display);

        screen.finish();
        // A new screen must rebuild every control from the stored preferences.
        screen = openSettings(home);
        assertTrue(((CompoundButton) screen.findViewById(R.id.alert_switch)).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alert_parameters_layout).getVisibility());
        assertEquals(2, ((Spinner) screen.findViewById(R.id.alert_delay_spinner_abo)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) screen.findViewById(R.id.alert_delay_spinner_pass)).getSelectedItemPosition());
        assertFalse(((CompoundButton) screen.findViewById(R.id.switch_history)).isChecked());
    }

    @Test
    public void aSavedCardNearItsEndIsRemindedOnceAndTheReminderOpensItsLatestRead() throws Exception {
        // Alerts come 3 days before a subscription ends and 2 hours before a pass ends.
        alertsBefore(3, 2);
        CardIsoDep.Card card = subscriptionEndingIn(5);
        // The image keeps the serial in hex; the card is saved under its decimal value, because
        // only saved cards get alarms.
        long serial = Long.parseLong(card.fields.get("SERIAL"), 16);
        ContractUtils.addCard("Ma carte", serial);
        ActivityController<HomeActivity> home = AppDriver.home();

        readOnHome(home, card);
        // Back returns Home to waiting for a card, so the same card is read a second time; that
        // second read must not add a second alarm.
        home.get().onBackPressed();
        // Taken before the second read, so a dump opened from the notification with a time at
        // least this late must be that later read.
        long secondRead = System.currentTimeMillis();
        readOnHome(home, card);

        List<ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The subscription ends in 5 days at 23:59; minus 3 days, the alarm falls 2 days from
        // today at 23:59.
        assertEquals(endOfDay(5) - 3 * 24 * HOUR, alarms.get(0).getTriggerAtMs());

        alarmManager().fireAlarm(alarms.get(0));
        AppDriver.idle();
        List<Notification> shown = shadowOf((NotificationManager) AppDriver.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(AppDriver.app().getString(R.string.alarm_text, "Tout public permanent"),
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the notification's PendingIntent opens Home in history state with the latest
        // stored dump of this card.
        shown.get(0).contentIntent.send();
        HomeActivity opened = AppDriver.follow(HomeActivity.class);
        assertEquals(HomeActivity.PageState.STATE_FROM_HISTORY, opened.state);
        assertTrue(opened.dumpTimestamp >= secondRead);
        assertEquals(String.valueOf(serial), opened.cardContents.getJSONObject("environment/holder")
                .getJSONObject("serialNumber").getString("Value"));
    }

    @Test
    public void theAlarmComesTheSubscriptionDaysOrThePassHoursBeforeTheEnd() throws Exception {
        alertsBefore(3, 2);
        CardIsoDep.Card image = subscriptionEndingIn(5);
        long serial = Long.parseLong(image.fields.get("SERIAL"), 16);
        JSONObject card = readOnHome(AppDriver.home(), image);
        // The card was read before being saved, so no alarm is scheduled.
        assertEquals("a card not saved gets no alarm", 0, alarmManager().getScheduledAlarms().size());

        JSONObject subscription = card.getJSONArray("contracts").getJSONObject(1);
        // The pass is copied from the subscription through its JSON text, then loses its start
        // date and gets a pass tariff, so only its type differs.
        JSONObject pass = new JSONObject(subscription.toString());
        pass.remove("ContractValidityStartDate");
        pass.getJSONObject("ContractTariff").put("HexValue", "1001").put("description", "Pass 1 Jour");
        JSONArray contracts = new JSONArray().put(subscription).put(pass);
        ContractUtils.addCard("Ma carte", serial);
        prefs.putBoolean(ALERTS, false);
        ContractUtils.createAlarms(card, contracts);
        assertEquals("alerts off", 0, alarmManager().getScheduledAlarms().size());

        prefs.putBoolean(ALERTS, true);
        ContractUtils.createAlarms(card, contracts);
        List<ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertEquals(endOfDay(5) - 3 * 24 * HOUR, alarms.get(0).getTriggerAtMs());
        // The pass alarm counts hours: the same end of day minus 2 hours.
        assertEquals(endOfDay(5) - 2 * HOUR, alarms.get(1).getTriggerAtMs());
    }

    @Test
    public void aSubscriptionIsValidThroughItsLastDayAndShowsItsDaysLeftInTheReminderWindow() throws Exception {
        alertsBefore(3, 2);
        ActivityController<HomeActivity> home = AppDriver.home();
        // A subscription ending today is still valid until 23:59 and shows 1 day left.
        readOnHome(home, subscriptionEndingIn(0));
        ContractViewHolder row = firstContract(home.get());
        assertEquals("usable, so listed first", "Tout public permanent", row.contractName.getText().toString());
        assertEquals("1 jour(s)", row.remainingContracts.getText().toString());
        assertNull("not greyed", row.backLayout.getBackground());
        assertEquals("Abonnement en cours. jusqu'au " + DateTimeFormatter.ofPattern("dd/MM/yy").format(LocalDate.now()),
                row.alertText.getText().toString());

        home.get().onBackPressed();
        readOnHome(home, subscriptionEndingIn(2));
        // Whole 24-hour spans from now to the start of the end day in the device's zone: at noon,
        // an end in 2 days is 36 hours away, which gives 1.
        long left = Math.floorDiv(LocalDate.now().plusDays(2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                - System.currentTimeMillis(), 24 * HOUR);
        assertEquals(left + " jours restants", firstContract(home.get()).alertText.getText().toString());
    }

    @Test
    public void bootReschedulesOnlyTheReadableAlarmsStillToCome() throws Exception {
        long now = System.currentTimeMillis();
        // One row already past, one still to come, and below one stored without a contract; only
        // the second is scheduled again.
        AlarmRecord past = new AlarmRecord(now, now - HOUR, "past", new JSONObject());
        AlarmRecord coming = new AlarmRecord(now, now + HOUR, "coming", new JSONObject());
        past.save(DatabaseHelper.getInstance().getWritableDatabase());
        coming.save(DatabaseHelper.getInstance().getWritableDatabase());
        alarmWithoutContract(now + 2 * HOUR);

        AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.idle();

        List<ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(coming.alarmDate, alarms.get(0).getTriggerAtMs());
        // The rescheduled PendingIntent carries the row id as id_alarm, which AlarmReceiver uses
        // to load the alarm.
        assertEquals(coming.alarmId, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("id_alarm", -1));
    }

    @Test
    public void anAlarmStoredWithoutItsContractStillNotifies() {
        long id = alarmWithoutContract(System.currentTimeMillis());
        // The id is sent as an int, the same type the rescheduled alarm uses for id_alarm.
        AppDriver.app().sendBroadcast(new Intent(AppDriver.app(), AlarmReceiver.class).putExtra("id_alarm", (int) id));
        AppDriver.idle();
        List<Notification> shown = shadowOf((NotificationManager) AppDriver.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("no contract", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** An alarm row with no contract, which cannot be read back whole; its id. */
    private static long alarmWithoutContract(long at) {
        ContentValues row = new ContentValues();
        row.put("date_creation", at);
        row.put("date_alarm", at);
        row.put("text_alarm", "no contract");
        // Only these three columns are set, so the row has no contract; insert returns the new row
        // id, or -1 if the insert fails.
        return DatabaseHelper.getInstance().getWritableDatabase().insert("ALARMS", null, row);
    }

    private static ParametersActivity openSettings(HomeActivity home) {
        // Checks that the settings entry is visible, then calls Home's own navigation handler in
        // place of a menu tap.
        MenuItem entry = home.findNavigationView(R.id.navigationView).getMenu().findItem(R.id.extend_nav_7);
        assertTrue(entry.isVisible());
        home.onNavigationItemSelected(entry);
        return AppDriver.follow(ParametersActivity.class);
    }

    private void alertsBefore(int days, int hours) {
        prefs.putBoolean(ALERTS, true);
        prefs.putInt(DAYS, days);
        prefs.putInt(HOURS, hours);
    }

    /** The card held to the phone on Home, read there. */
    private static JSONObject readOnHome(ActivityController<HomeActivity> home, CardIsoDep.Card card) throws Exception {
        // The tag id bytes are arbitrary; what the reader gets back comes from the card image held
        // there.
        AppDriver.hold(home, card, CardIsoDep.tag(new byte[]{1, 2, 3, 4}));
        AppDriver.waitFor(() -> home.get().state == HomeActivity.PageState.STATE_POSTCARD);
        return home.get().cardContents;
    }

    private static ContractViewHolder firstContract(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.recycler_view_card_content);
        return (ContractViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    /** The personalised card, its subscription (record 09.2, end date at bits 47-60) ending in some days. */
    private static CardIsoDep.Card subscriptionEndingIn(int days) throws Exception {
        CardIsoDep.Card card = CardIsoDep.Card.load("/personalised.card");
        String hex = card.record(9, 2);
        // Prefixing a "1" keeps the leading zeros: "0A" becomes 0x10A, binary 100001010, and
        // dropping the first character leaves 00001010, so each hex digit gives exactly 4 bits.
        StringBuilder bits = new StringBuilder(new BigInteger("1" + hex, 16).toString(2).substring(1));
        // The end date as a day count since the base day the record uses, here today plus the
        // given days.
        long end = ChronoUnit.DAYS.between(LocalDate.of(1997, 1, 1), LocalDate.now().plusDays(days));
        // OR-ing in bit 14 and dropping the first character gives exactly 14 zero-padded bits,
        // enough for a count below 16384.
        String endBits = Long.toBinaryString(end | 1L << 14).substring(1);
        // Bits 47 to 60 are the 14 bits of the end date; the rest of the record is kept.
        bits.replace(47, 61, endBits);
        // The same prefix trick in reverse rebuilds the hex string at its full length, leading
        // zeros included.
        String patched = new BigInteger("1" + bits, 2).toString(16).substring(1).toUpperCase();
        card.fields.put("09.2", patched);
        return card;
    }

    private static long endOfDay(int daysFromToday) {
        // The end of a day is 23:59, not midnight, in the device's time zone; the expected alarm
        // times are counted back from it.
        return LocalDate.now().plusDays(daysFromToday).atTime(23, 59)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE));
    }
}
