/*
 * Turns an alarm broadcast into a notification: onReceive reads the id_alarm extra, loads that
 * AlarmRecord and passes it to showNotification. The notification opens HomeActivity through a
 * back stack built from its declared parents. When a dump for the alarm's card is found, its JSON
 * and creation date travel along as extras. Failures in either step are logged and not rethrown.
 */
package telvero.example.gse.keolislecteurv1;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.AlarmRecord;
import telvero.example.gse.keolislecteurv1.database.records.DumpRecord;

public class AlarmReceiver extends BroadcastReceiver{
    public void showNotification(Context context, String title, AlarmRecord a){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.transpole_app);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(a.text);
        Intent targetIntent = new Intent(context, HomeActivity.class);

        try {
            DatabaseHelper dbh = DatabaseHelper.getInstance();
            DumpRecord d = new DumpRecord();
            // Takes the first dump row for the alarm's card id; if none matches, get(0) throws,
            // and the catch leaves targetIntent without flags or extras while the notification is
            // still shown.
            d = d.query("id_carte="+a.cardId, dbh.getReadableDatabase()).get(0);
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            targetIntent.putExtra("cardContents", d.data.toString());
            targetIntent.putExtra("dumpTimestamp", d.creationDate);
        } catch (Exception e) {
            ErrorLogger.log("notif", AlarmReceiver.class, e);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(targetIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(971, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);


        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Notification id 0 is fixed, so a new alarm replaces any notification already shown
            // instead of adding another.
            notificationManager.notify(0, mBuilder.build());
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle b = intent.getExtras();
            int idAlarm = b.getInt("id_alarm");
            DatabaseHelper dbh = DatabaseHelper.getInstance();
            AlarmRecord a = new AlarmRecord();
            a.loadById(dbh.getReadableDatabase(), idAlarm);
            showNotification(context, "Titre de transport bientot périmé...", a);
        } catch (Exception e){
            ErrorLogger.log("onReceive", AlarmReceiver.class, e);
        }
    }
}
