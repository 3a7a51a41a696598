/*
 * Bridges update actions from the web layer to UpdateManager, picking a thread for each action.
 * "cancel" and "get" answer on the calling thread, "permission" runs on the UI thread, and
 * "check", "download" and "install" are queued on one background thread, so they run one at a time
 * in call order. A failing background task is saved as an "error" state and reported through the
 * success callback with the current status. Only if saving or reading that status also fails does
 * the caller get the error callback with "UPDATE_UNAVAILABLE".
 */
package br.com.peldevik.visiopro.activation;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public final class UpdatePlugin extends CordovaPlugin {
  /**
   * One thread means a download or install never overlaps an earlier check, download or install
   * that is still running.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private boolean started = false;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
    Activity activity = cordova.getActivity();
    if ("cancel".equals(action)) {
      // Only raises the shared flag and replies at once; it does not wait for a queued or running
      // task to stop.
      UpdateManager.cancel.set(true);
      try { callback.success(UpdateManager.status(activity)); } catch (Exception error) { callback.error("UPDATE_UNAVAILABLE"); }
      return true;
    }
    if ("get".equals(action)) {
      try {
        // Recovery runs on the first successful "get" only; if recover throws, started stays false
        // and the next "get" tries again.
        if (!started) { UpdateManager.recover(activity); started = true; }
        callback.success(UpdateManager.status(activity));
      } catch (Exception error) { callback.error("UPDATE_UNAVAILABLE"); }
      return true;
    }
    if ("permission".equals(action)) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          try { UpdateManager.permission(activity); callback.success(UpdateManager.status(activity)); }
          catch (Exception error) { callback.error("PERMISSION_UNAVAILABLE"); }
        }
      });
      return true;
    }
    if ("check".equals(action) || "download".equals(action) || "install".equals(action)) {
      worker.execute(new Runnable() {
        public void run() {
          try {
            // The optional first argument defaults to false when it is missing or not a boolean.
            if ("check".equals(action)) callback.success(UpdateManager.check(activity, args.optBoolean(0, false)));
            else if ("download".equals(action)) callback.success(UpdateManager.download(activity));
            else { UpdateManager.install(activity); callback.success(UpdateManager.status(activity)); }
          } catch (Exception error) {
            try {
              // Saving the failure with progress 0 lets the caller read it as an ordinary status
              // instead of a bare error code.
              UpdateManager.save(activity, "error", UpdateManager.error(error), 0); callback.success(UpdateManager.status(activity));
            } catch (Exception ignored) { callback.error("UPDATE_UNAVAILABLE"); }
          }
        }
      });
      return true;
    }
    return false;
  }

  /**
   * shutdownNow interrupts the running task and drops queued ones, so the flag and the interrupt
   * both signal the stop.
   */
  @Override public void onDestroy() { UpdateManager.cancel.set(true); worker.shutdownNow(); }
}
