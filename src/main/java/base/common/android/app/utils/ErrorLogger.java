/*
 * Mirrors messages to the Android log and, while recording, into an in-memory queue that flushLog
 * appends to a file in the app's files directory. Every log overload ends in keep, which filters
 * by level, prefixes each entry with the current time in milliseconds and tag, and drops the
 * oldest entries past the cap. All state is static and shared, and the methods that change it are
 * synchronized on the class. Recording starts with startLog, which also empties the queue, and
 * ends with stopLog or clear.
 */
package base.common.android.app.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes to the Android log and keeps an error log of bounded size: what is logged between
 * startLog and stopLog is kept, and flushLog writes it to the app's files.
 */
public final class ErrorLogger {

    public static final String LOG_FILE = "error_log.txt";

    /**
     * Oldest entry at the head; keep appends at the tail and trims from the head.
     */
    private static final Deque<String> entries = new ArrayDeque<>();
    /**
     * Shared by both filters: the Android output of the level overload and keep. The default lets
     * every Android level through.
     */
    private static int minLevel = Log.VERBOSE;
    /**
     * With a cap of 0 or less, every new entry is dropped at once.
     */
    private static int maxEntries = 200;
    private static boolean recording;
    private static File directory;

    private ErrorLogger() {
    }

    public static synchronized void init(Context context) {
        directory = context.getFilesDir();
    }

    /** @param level the lowest Android log level written (-1: all); @param max entries kept */
    public static synchronized void configure(int level, int max) {
        minLevel = level;
        maxEntries = max;
    }

    public static synchronized void clear() {
        entries.clear();
        recording = false;
    }

    public static synchronized void startLog(Context context) {
        init(context);
        entries.clear();
        recording = true;
    }

    public static synchronized void stopLog() {
        recording = false;
    }

    public static synchronized void flushLog(Context context) {
        init(context);
        // Opened in append mode, so successive flushes build up in the same file.
        File file = new File(directory, LOG_FILE);
        try (FileWriter writer = new FileWriter(file, true)) {
            for (String entry : entries) {
                writer.write(entry);
                writer.write('\n');
            }
            // Reached only after every entry was written; on an IOException the queue is kept
            // whole for the next flush.
            entries.clear();
        } catch (IOException e) {
            Log.e("ErrorLogger", "flushLog", e);
        }
    }

    public static void log(String tag, Class<?> origin, Exception e) {
        log(tag, origin, e, null);
    }

    public static void log(String tag, Class<?> origin, Exception e, String message) {
        // Example: origin Foo and message "bad" give "Foo: bad"; a null message gives just "Foo".
        String text = origin.getSimpleName() + (message == null ? "" : ": " + message);
        Log.e(tag, text, e);
        // Android always gets this at error level, with no minLevel check; the entry is kept at
        // ERROR, so only a minLevel above ERROR drops it.
        keep(Log.ERROR, tag, text + (e == null ? "" : " " + e));
    }

    public static void log(String tag, int level, String message) {
        if (level >= minLevel) {
            Log.println(level, tag, message);
        }
        keep(level, tag, message);
    }

    public static void log(String tag, String message) {
        log(tag, Log.DEBUG, message);
    }

    private static synchronized void keep(int level, String tag, String text) {
        if (!recording || level < minLevel) {
            return;
        }
        entries.addLast(System.currentTimeMillis() + " " + tag + " " + text);
        // A loop, not a single removal, so lowering maxEntries through configure trims the whole
        // excess on the next kept entry.
        while (entries.size() > maxEntries) {
            entries.removeFirst();
        }
    }
}
