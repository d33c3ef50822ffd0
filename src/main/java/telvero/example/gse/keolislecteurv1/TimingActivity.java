/*
 * Debug screen that lists per-request timing stats from the UsageTracker singleton, with buttons
 * to reset them, show them as semicolon-separated text and copy that text to the clipboard. The
 * JSON array in tasks is the shared snapshot: the list adapter, the dump and the copy all read it,
 * and only the clear button refreshes it, so stats gathered while the screen is open appear only
 * after a reset.
 */
package telvero.example.gse.keolislecteurv1;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import base.common.android.app.utils.ErrorLogger;

import telvero.example.gse.keolislecteurv1.adapter.TaskStatsAdapter;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimingActivity extends BaseActivity {

    /**
     * Snapshot from UsageTracker.toJson, taken in onCreate and replaced only after a reset.
     */
    JSONArray tasks;

    TaskStatsAdapter adapter;
    public String toCsv(JSONArray array){
        // The header names five columns; each entry adds a row of name, time, occurences,
        // latestOccurence and comment, with any ";" inside a value turned into "|" so the column
        // count stays at five, e.g. name "a;b" with time "12" starts the row "a|b;12;". Rows end
        // with a trailing separator and CRLF.
        String returned = "requete;temps;occurences;dernier appel;reponse;\r\n";
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                returned += object.getString("name").replace(";", "|") + ";"
                        + object.getString("time").replace(";", "|") + ";"
                        + object.getString("occurences").replace(";", "|") + ";"
                        + object.getString("latestOccurence").replace(";", "|") + ";"
                                + object.getString("comment").replace(";", "|") + ";"
                        + "\r\n";
            }

        }catch (Exception e){
            // Any failure, such as a missing key, stops the loop and is logged; the rows already
            // built are still returned.
            ErrorLogger.log("toCsv", TimingActivity.class, e);
        }
        return returned;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timing);
        tasks = UsageTracker.getInstance().toJson();
        adapter = new TaskStatsAdapter(getApplicationContext(), tasks, R.layout.itemlist_monitoring);
        findListView(R.id.listOfTasks).setAdapter(adapter);

        findViewById(R.id.clearTasks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracker is cleared, then a fresh snapshot is handed to the adapter before
                // notifying, so the list and later dumps show the emptied stats.
                UsageTracker.getInstance().reset();
                tasks = UsageTracker.getInstance().toJson();
                adapter.setItems(tasks);
                adapter.notifyDataSetChanged();
            }
        });
        findButton(R.id.showDump).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The CSV is rebuilt from the current snapshot on every press.
                findTextView(R.id.dump).setText(toCsv(tasks));
                setVisible(R.id.dumpContainer);
            }
        });

        findButton(R.id.hideDump).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGone(R.id.dumpContainer);
            }
        });

        findButton(R.id.copyDump).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message;
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = null;
                // getSystemService can return null; then nothing is copied and the error message
                // is shown instead.
                if (clipboard != null) {
                    clip = ClipData.newPlainText("label", toCsv(tasks));
                    clipboard.setPrimaryClip(clip);
                    message = "dump copié dans presse-papier";
                } else {
                    message = "dump non copié, erreur";
                }

                showWarning(message);
            }
        });

    }

    @Override
    public void onCardTypeDetected(AbstractCard.TagType tagType) {

    }

    @Override
    public void onButtonClicked(int id) {

    }

    @Override
    public void onCardProcessed(JSONObject jsonObject, boolean status, String message) {

    }

    @Override
    public String getScreenTitle() {
        return "timing";
    }
}
