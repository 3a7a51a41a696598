/*
 * Handles the package installer's result broadcast for this app's own update action and turns each
 * install status into a saved update state. Success clears the downloaded package and its
 * candidate entry. A user abort, any other failure, or an exception while handling the result
 * leaves the state at "ready" with progress 100 and a reason code.
 */
package br.com.peldevik.visiopro.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent result) {
    // Broadcasts with any other action are ignored.
    if (!(context.getPackageName() + ".UPDATE_RESULT").equals(result.getAction())) return;
    // A result without a status counts as a failure.
    int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    try {
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        Intent confirmation = result.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirmation == null) throw new IllegalStateException();
        // Starting an activity from a receiver context needs a new task.
        confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(confirmation);
        UpdateManager.save(context, "installing", "", 100);
      } else if (status == PackageInstaller.STATUS_SUCCESS) {
        UpdateManager.apk(context).delete();
        UpdateManager.prefs(context).edit().remove("candidate").apply();
        UpdateManager.save(context, "current", "", 0);
      } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
        UpdateManager.save(context, "ready", "CANCELLED", 100);
      } else UpdateManager.save(context, "ready", "INSTALL_FAILED", 100);
    } catch (Exception ignored) { UpdateManager.save(context, "ready", "INSTALL_FAILED", 100); }
  }
}
