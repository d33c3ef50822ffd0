/*
 * Runs one SOAP request off the main thread and reports once on the main thread, racing the
 * request against an optional timeout. start first posts the timeout runnable to a main-looper
 * Handler. It then hands runRequest to a pool shared by all tasks and posts the outcome back
 * through the same Handler. Both the timeout path and the result path must win a compareAndSet on
 * delivered before calling the callback, so whichever runs first reports and the other does
 * nothing. An exception from runRequest is logged and reported like a null result.
 */
package telvero.example.gse.keolislecteurv1.recharge;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.EnvSecrets;

/**
 * One SOAP request: runRequest runs on a background thread, and exactly one callback arrives on
 * the main thread: onResult(result, "") on success, onResult(null, "immediate failure") when
 * runRequest gives null, onFailure("timeout") when timeoutMs passes first (a late result is then
 * dropped).
 */
public abstract class SoapTask<Params, Progress, Result> {

    /**
     * One pool for every task: a cached pool makes a thread when none is idle and reuses idle
     * ones. Daemon threads never keep the JVM from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "SoapTask");
        thread.setDaemon(true);
        return thread;
    });

    private final Callback<Result> callback;
    private final Long timeoutMs;
    /**
     * Flipped once, on the main thread, by whichever of the timeout or the result runnable gets
     * there first. A second start on the same instance therefore reports nothing.
     */
    private final AtomicBoolean delivered = new AtomicBoolean(false);

    public SoapTask(Callback<Result> callback, Long timeoutMs) {
        this.callback = callback;
        this.timeoutMs = timeoutMs;
    }

    public abstract Result runRequest(Params... params);

    protected SoapClient getSoapClient() {
        return new SoapClient(EnvSecrets.getDebugKey("prod"), EnvSecrets.getPrimaryKey("prod"));
    }

    @SafeVarargs
    public final void start(final Params... params) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (delivered.compareAndSet(false, true) && callback != null) {
                    callback.onFailure("timeout");
                }
            }
        };
        // A null, zero or negative timeout posts no timeout runnable, so only the result path can
        // report.
        if (timeoutMs != null && timeoutMs > 0) {
            mainHandler.postDelayed(timeout, timeoutMs);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    result = runRequest(params);
                } catch (Exception e) {
                    // The exception is swallowed here, so result stays null and the callback sees
                    // "immediate failure" rather than a crash.
                    ErrorLogger.log("runRequest", SoapTask.class, e);
                }
                final Result finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!delivered.compareAndSet(false, true)) {
                            return;
                        }
                        // The result won the race, so the pending timeout is dropped from the
                        // queue. The flag alone would already make it a no-op.
                        mainHandler.removeCallbacks(timeout);
                        if (callback == null) {
                            return;
                        }
                        if (finalResult == null) {
                            callback.onResult(null, "immediate failure");
                        } else {
                            callback.onResult(finalResult, "");
                        }
                    }
                });
            }
        });
    }

    public interface Callback<T> {
        void onResult(T result, String err);

        void onFailure(String err);
    }
}
