/*
 * Measures how long and how often named activities run, keyed by an id string, and reports the
 * totals as JSON. A caller calls startTimer(id) and later recordOccurrenceWithComment(id, ...),
 * which adds the elapsed time to that id's entry and clears the start time. toJson lists the
 * entries ordered by when each was last started, with entries named cardTime or network moved to
 * the front. State lives in one shared instance reached through getInstance, and reset swaps in a
 * fresh one.
 */
package telvero.example.gse.keolislecteurv1;

import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import base.common.android.app.utils.ErrorLogger;

public class UsageTracker {

    /**
     * entries holds running totals per id. startTimes holds the start millis of a pending timer,
     * with 0 meaning none is pending.
     */
    private HashMap<String,UsageEntry> entries = new HashMap<>();
    private HashMap<String,Long> startTimes = new HashMap<>();
    private static UsageTracker instance;

    private UsageTracker(){

    }

    // orders entries by ascending latestOccurence (JSONArray.remove needs API 19)
    private JSONArray sortByLatest(JSONArray source){
        JSONArray reponse = new JSONArray();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return source;

        try{
            while(source.length() > 0){
                int foundIndex = 0;
                JSONObject found = null;
                for(int i = 0; i < source.length(); i++){
                    JSONObject current = source.optJSONObject(i);
                    if(found == null ||
                            found.optLong("latestOccurence") >= current.optLong("latestOccurence")){
                        found = current;
                        foundIndex = i;
                    }
                }
                reponse.put(found);
                source.remove(foundIndex);
            }
        }catch(Exception e){
            ErrorLogger.log("sort", UsageTracker.class,e);
        }
        return reponse;
    }

    /**
     * Runs a stable partition: entries named cardTime or network come first, then all others, each
     * group keeping the order it had in source. For names [a, cardTime, b] the result is
     * [cardTime, a, b].
     */
    private JSONArray orderCardTimeFirst(JSONArray source){
        JSONArray response = new JSONArray();
        for(int i = 0; i < source.length(); i++){
            JSONObject current = source.optJSONObject(i);
            if(current.optString("name","").equals("cardTime") ||
                    current.optString("name","").equals("network")){
                response.put(current);
            }
        }
        for(int i = 0; i < source.length(); i++){
            JSONObject current = source.optJSONObject(i);
            if(!(current.optString("name","").equals("cardTime") ||
                    current.optString("name","").equals("network"))){
                response.put(current);
            }
        }
        return response;
    }

    public static UsageTracker getInstance(){
        if(instance == null){
            instance = new UsageTracker();
        }
        return instance;
    }

    /**
     * Builds one object per entry with the id and all entry fields. The HashMap iteration order
     * means nothing until the sort that follows.
     */
    public synchronized JSONArray toJson(){
        Iterator it = entries.entrySet().iterator();
        JSONArray response = new JSONArray();
        try{
            while(it.hasNext()){
                Map.Entry pair = (Map.Entry)it.next();
                JSONObject item = new JSONObject();
                UsageEntry entry = (UsageEntry)pair.getValue();
                item.put("id", pair.getKey());
                item.put("name", entry.name);
                item.put("time", entry.time);
                item.put("occurences", entry.occurrences);
                item.put("latestOccurence", entry.latestOccurence);
                item.put("comment", entry.comment);
                response.put(item);
            }
        }catch(Exception e){
            ErrorLogger.log("dumpInfo",UsageTracker.class,e);
        }
        return orderCardTimeFirst(sortByLatest(response));
    }

    /**
     * Passes an empty comment, which replaces any comment stored earlier for this id.
     */
    public void recordOccurrence(String id){
        recordOccurrenceWithComment(id,"");
    }

    public synchronized void recordOccurrenceWithComment(String id,String comment){
        // Zero means no timer was started for this id since its last record, and the call then
        // records nothing.
        long latestOcc = getStartTime(id);
        int occ = getOccurrences(id);
        // Total time is the earlier total plus this run. For example, an earlier total of 500, a
        // start at 1000 and a call at 1600 give 500 + 600 = 1100 ms, and latestOccurence then
        // stores the start, 1000, not the end.
        long time = getDuration(id) + (System.currentTimeMillis() - getStartTime(id));

        if(latestOcc != 0){
            UsageEntry entry = new UsageEntry();
            entry.time = time;
            entry.occurrences = occ + 1;
            entry.name = id;
            entry.latestOccurence = latestOcc;
            entry.comment = comment;
            entries.put(id, entry);
        }
        // The start is cleared even when nothing was recorded, so a second record without a new
        // startTimer adds nothing.
        startTimes.put(id,(long)0);
    }

    public int getOccurrences(String id){
        if(entries.containsKey(id)){
            return entries.get(id).occurrences;
        }
        return 0;
    }

    /**
     * Only replaces the shared instance; a reference obtained earlier from getInstance keeps
     * pointing at the old data.
     */
    public void reset(){
        instance = new UsageTracker();
    }

    public long getStartTime(String id){
        if(startTimes.containsKey(id)){
            return startTimes.get(id);
        }
        return 0;
    }

    public long getDuration(String id){
        if(entries.containsKey(id)){
            return entries.get(id).time;
        }
        return 0;
    }

    public synchronized void startTimer(String id){
        startTimes.put(id,System.currentTimeMillis());
    }

    class UsageEntry{
        public String name = "";
        public String comment = "";
        public long time = 0;
        public int occurrences = 0;
        public long latestOccurence = 0;

    }
}
