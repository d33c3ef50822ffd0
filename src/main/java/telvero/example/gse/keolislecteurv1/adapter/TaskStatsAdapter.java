/*
 * Renders per-task timing statistics from a JSON array. Each object's name, total time, comment,
 * call count and latest timestamp are written as French labelled text. A mean time is computed
 * from the total and the call count. Tasks named "cardTime" or "network" show the mean and count,
 * hide the comment and darken the container. All other tasks hide the mean and count and show the
 * comment.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.ItemListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskStatsAdapter extends ItemListAdapter<JSONArray, JSONObject> {
    public TaskStatsAdapter(Context context, JSONArray items, int layoutId) {
        super(context, items, layoutId);
    }

    @Override
    public int getCount() {
        return getItems().length();
    }

    @Override
    public JSONObject getItem(int position) {
        return getItems().optJSONObject(position);
    }

    @Override
    public void bindView(JSONObject item, int position, View v) {
        // The name doubles as the switch key below. A missing name becomes "noName", which takes
        // the default branch.
        String name = item.optString("name", "noName");
        Integer titleId = R.id.taskName;
        findTextView(titleId).setText(name);


        Integer timeId = R.id.taskTime;
        findTextView(timeId).setText("temps: " + item.optString("time", "0") + " ms");

        Integer subTitleId = R.id.taskSubTitle;
        findTextView(subTitleId).setText("r\u00e9ponse: " + item.optString("comment", "aucun"));

        Integer occurenceId = R.id.taskOccurences;
        findTextView(occurenceId).setText("appel\u00e9 " + item.optString("occurences", "0") + " fois ");

        Integer latestOccurenceId = R.id.taskLastOccurence;
        findTextView(latestOccurenceId).setText("timestamp: " + item.optString("latestOccurence", "0") + " ");

        // Worked example: time 250 and occurences 4 give 62.5. Math.round turns that into 63, and
        // because avgTimeR is a double the label reads "moyenne: 63.0 ms". When occurences is
        // absent it counts as 1.
        double time = item.optInt("time", 0);
        double occs = item.optInt("occurences", 1);
        double avgTime = time / occs;
        double avgTimeR = Math.round(avgTime);
        Integer avgTimeId = R.id.meanTime;
        findTextView(avgTimeId).setText("moyenne: " + avgTimeR + " ms");
        switch (name) {
            case "cardTime":
            case "network":
                // For these two names the mean and the call count are displayed and the comment
                // line is removed.
                show(avgTimeId, occurenceId);
                hide(subTitleId);
                findLinearLayout(R.id.mainMonitoringContainer).setBackgroundColor(Color.parseColor("#55000000"));
                break;
            default:
                // subTitleId is hidden and then shown, so it ends visible while the mean and count
                // stay hidden.
                hide(avgTimeId, occurenceId, subTitleId);
                show(subTitleId);
        }

    }
}
