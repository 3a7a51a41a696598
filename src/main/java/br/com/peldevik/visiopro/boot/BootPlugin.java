package br.com.peldevik.visiopro.boot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BootPlugin extends CordovaPlugin {
  /**
   * Builds the reply sent by every action. Below Android 10 the SDK check short-circuits, so
   * needsPermission is false and the overlay check is skipped.
   */
  private JSONObject state(Activity activity) throws JSONException {
    return new JSONObject()
      .put("enabled", activity.getSharedPreferences("visiopro_boot_v1", Activity.MODE_PRIVATE).getBoolean("enabled", false))
      .put("needsPermission", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(activity));
  }

  /**
   * Stores a start-at-boot option in private preferences and reports it together with whether the
   * overlay permission is still missing. "setEnabled" writes the flag and replies with fresh
   * state. "openPermission" opens the overlay settings screen for this app on Android 10 and later
   * when the permission is absent.
   */
  @Override public boolean execute(String action, JSONArray args, final CallbackContext callback) throws JSONException {
    final Activity activity = cordova.getActivity();
    if ("get".equals(action)) { callback.success(state(activity)); return true; }
    if ("setEnabled".equals(action)) {
      // commit writes synchronously and returns whether it worked, so success is sent only after
      // the flag is stored.
      if (activity.getSharedPreferences("visiopro_boot_v1", Activity.MODE_PRIVATE).edit()
        .putBoolean("enabled", args.optBoolean(0, false)).commit()) callback.success(state(activity));
      else callback.error("Unable to save startup option");
      return true;
    }
    if ("openPermission".equals(action)) {
      // Launching the settings screen is done on the UI thread.
      activity.runOnUiThread(new Runnable() { public void run() {
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
          }
          // Replies right after launching settings, so the state reflects the permission before
          // the user has acted.
          callback.success(state(activity));
        } catch (Exception error) { callback.error("Startup permission screen unavailable"); }
      }});
      return true;
    }
    return false;
  }
}
