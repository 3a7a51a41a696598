/*
 * Acts only on BOOT_COMPLETED and starts the package's own launch intent in a new task, so the app
 * comes up by itself after a reboot.
 */
package br.com.peldevik.visiopro.boot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's launch activity at boot while the startup option that BootPlugin stores is on.
 */
public final class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
    // The flag defaults to false, so nothing starts until it has been stored as true; BootTest
    // stores it through the Boot plugin's setEnabled.
    if (!context.getSharedPreferences("visiopro_boot_v1", Activity.MODE_PRIVATE).getBoolean("enabled", false)) return;
    // NEW_TASK is needed because a receiver has no activity to start from.
    context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
