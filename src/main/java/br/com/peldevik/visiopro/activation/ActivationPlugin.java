/*
 * Bridges web-layer actions to ActivationStore and keeps a background refresh loop running. The
 * first execute call captures the application context and starts a single worker thread. Every 15
 * seconds that thread reads status, which charges foreground time, and while the app is resumed it
 * tries a throttled license refresh. Calls that only read or toggle state answer on the caller's
 * thread. Activation and refresh reach the server and run on the worker, so all network work and
 * the throttle timestamps stay on that one thread.
 */
package br.com.peldevik.visiopro.activation;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivationPlugin extends CordovaPlugin {
    /**
     * Single thread, so scheduled ticks, queued refreshes and activate/refresh requests never
     * overlap; lastAttempt and lastSuccess are only touched from tasks running on it.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private Context context;
    private boolean started = false;
    /**
     * Volatile because lifecycle and execute threads write it while the worker reads it; it gates
     * automatic refreshes only, not requested ones.
     */
    private volatile boolean resumed = true;
    private long lastAttempt = 0;
    private long lastSuccess = 0;

    /**
     * Synchronized and guarded by started so concurrent first calls schedule the timer once; the
     * first tick comes 15 seconds after startup, then 15 seconds after each tick ends.
     */
    private synchronized void start() {
        if (started) return;
        context = cordova.getActivity().getApplicationContext();
        started = true;
        worker.scheduleWithFixedDelay(new Runnable() { public void run() {
            try {
                // Polled even while paused so foreground time is checkpointed regularly; failures
                // are swallowed because an exception escaping a fixed-delay task would cancel all
                // later runs.
                ActivationStore.status(context);
                if (resumed) automaticRefresh(false);
            } catch (Exception ignored) {}
        }}, 15, 15, TimeUnit.SECONDS);
    }

    private void automaticRefresh(boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (!force) {
            // Throttle: after any attempt, successful or not, wait 15 minutes; after a success,
            // wait 4 hours. Example: with a success at t=0, ticks keep returning here until t=4h
            // even though the last attempt is older than 15 minutes.
            if (lastAttempt > 0 && now - lastAttempt < 15 * 60_000) return;
            if (lastSuccess > 0 && now - lastSuccess < 4 * 60 * 60_000) return;
        }
        // Recorded before the call so a failing refresh still counts toward the 15-minute
        // back-off.
        lastAttempt = now;
        try {
            // Refreshes only when a code is stored; without one there is nothing to renew.
            if (ActivationStore.status(context).optBoolean("hasLicense")) {
                ActivationStore.refresh(context);
                lastSuccess = SystemClock.elapsedRealtime();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Maps any failure to a fixed token: I/O errors become NETWORK_UNAVAILABLE, the two license
     * states thrown by ActivationStore.accept pass through, and every other message is replaced.
     */
    private String safeError(Exception e) {
        if (e instanceof IOException) return "NETWORK_UNAVAILABLE";
        final String message = e.getMessage();
        if ("LICENSE_BLOCKED".equals(message) || "LICENSE_NOT_REGISTERED".equals(message)) return message;
        return "VALIDATION_REJECTED";
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callback) throws JSONException {
        start();
        if ("get".equals(action) || "tick".equals(action) || "resume".equals(action)) {
            try {
                // tick only polls and leaves foreground accounting untouched; get and resume mark
                // the app as in use.
                if (!"tick".equals(action)) {
                    resumed = true;
                    ActivationStore.foreground(context, true);
                }
                callback.success(ActivationStore.status(context));
                // Status is answered first from stored data, then a refresh is queued, which the
                // throttle usually turns into a no-op.
                worker.execute(new Runnable() { public void run() { automaticRefresh(false); } });
            } catch (Exception error) { callback.error("ACTIVATION_UNAVAILABLE"); }
            return true;
        }
        if ("pause".equals(action)) {
            resumed = false;
            try { ActivationStore.foreground(context, false); callback.success(ActivationStore.status(context)); }
            catch (Exception error) { callback.error("ACTIVATION_UNAVAILABLE"); }
            return true;
        }
        if ("activate".equals(action) || "refresh".equals(action)) {
            // Runs on the worker because apply and refresh do network I/O; the code is the first
            // argument, empty if absent, and an empty code fails formatting inside accept.
            worker.execute(new Runnable() { public void run() {
                try {
                    final JSONObject result = "activate".equals(action)
                        ? ActivationStore.apply(context, ActivationStore.uuid(context), args.optString(0, ""))
                        : ActivationStore.refresh(context);
                    lastSuccess = SystemClock.elapsedRealtime();
                    callback.success(result);
                } catch (Exception error) { callback.error(safeError(error)); }
            }});
            return true;
        }
        if ("ack".equals(action)) {
            try { callback.success(ActivationStore.acknowledge(context, args.optString(0, ""))); }
            catch (Exception error) { callback.error("INVALID_IMPORT"); }
            return true;
        }
        // Returning false lets Cordova report the action as invalid.
        return false;
    }

    /**
     * context stays null until the first execute call, so lifecycle events before that skip the
     * store.
     */
    @Override public void onPause(boolean multitasking) { resumed = false; if (context != null) try { ActivationStore.foreground(context, false); } catch (Exception ignored) {} }
    @Override public void onResume(boolean multitasking) {
        resumed = true;
        if (context != null) {
            try { ActivationStore.foreground(context, true); } catch (Exception ignored) {}
            worker.execute(new Runnable() { public void run() { automaticRefresh(false); } });
        }
    }
    @Override public void onDestroy() { resumed = false; if (context != null) try { ActivationStore.foreground(context, false); } catch (Exception ignored) {} worker.shutdownNow(); }
}
