/*
 * After boot, shows a toast and reschedules each stored alarm whose date_alarm lies after the
 * current time in milliseconds; alarms already past are left unscheduled.
 */
package telvero.example.gse.keolislecteurv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.Keep;

import java.util.ArrayList;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.AlarmRecord;

@Keep
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Toast.makeText(context, "Booting Completed", Toast.LENGTH_LONG).show();
        DatabaseHelper dbh = DatabaseHelper.getInstance();
        // The filter is a SQL condition built by concatenation; at a current time of 1000 it reads
        // date_alarm >1000.
        ArrayList<AlarmRecord> all = new AlarmRecord().query("date_alarm >"+System.currentTimeMillis(), dbh.getReadableDatabase());
        for (int i = 0; i < all.size(); i++) {
            SpirtechApplication.scheduleAlarm(all.get(i), false);
        }
    }

}
