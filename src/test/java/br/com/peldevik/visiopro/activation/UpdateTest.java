/*
 * Drives the Update plugin and the installer's result broadcast without a server, using state
 * planted through UpdateManager's helpers. It covers recovery after an interrupted download, the
 * cancel flag, the unknown-sources screen and refusing an unverified APK. It also walks the state
 * changes each PackageInstaller status causes.
 */
package br.com.peldevik.visiopro.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import br.com.peldevik.visiopro.Page;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Page page = new Page();

    /** The first get after a start recovers what an interrupted download left; later ones only read. */
    @Test public void getRecoversAnInterruptedRunOnce() throws Exception {
        File part = new File(UpdateManager.directory(page.context), "update.part");
        assertTrue(part.createNewFile());
        // Leaves what a download stopped midway would: a part file and a stored downloading state.
        UpdateManager.save(page.context, "downloading", "", 40);
        JSONObject status = page.json("Update", "get", "[]");
        // The first get resets the state to idle and deletes the part file.
        assertEquals("idle", status.getString("state"));
        assertEquals(10000, status.getInt("currentCode"));
        assertFalse(part.exists());
        UpdateManager.save(page.context, "downloading", "", 40);
        // The same planted state is now reported as it is, because recovery ran only once.
        assertEquals("downloading", page.json("Update", "get", "[]").getString("state"));
    }

    @Test public void cancelRaisesTheFlagThatTheDownloadPolls() throws Exception {
        // The flag is static and outlives a Page, so it is cleared first.
        UpdateManager.cancel.set(false);
        assertEquals("idle", page.json("Update", "cancel", "[]").getString("state"));
        assertTrue(UpdateManager.cancel.get());
    }

    @Test public void permissionOpensTheUnknownSourcesScreen() throws Exception {
        page.json("Update", "permission", "[]");
        Intent screen = shadowOf(page.app.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.getAction());
        // The screen is opened for this package's own URI.
        assertEquals("package:br.com.peldevik.visiopro", screen.getDataString());
    }

    @Test public void installNeedsTheVerifiedApk() throws Exception {
        // The candidate's digest is all zeros and no APK was downloaded, so there is nothing
        // verified to install.
        UpdateManager.prefs(page.context).edit().putString("candidate", ServerTest.candidate(4096, "00".repeat(32)).toString()).commit();
        JSONObject status = page.json("Update", "install", "[]");
        assertEquals("error", status.getString("state"));
        assertEquals("INVALID_APK", status.getString("error"));
        // The error status still carries the candidate's version.
        assertEquals("1.0.1", status.getString("versionName"));
    }

    @Test public void installerResults() throws Exception {
        UpdateManager.prefs(page.context).edit().putString("candidate", ServerTest.candidate(4096, "00".repeat(32)).toString()).commit();
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        page.installResult(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
        // On pending user action, the installer's confirmation intent is started from the
        // application context, and the state becomes installing.
        assertEquals(confirmation.getAction(), shadowOf(page.context).getNextStartedActivity().getAction());
        assertEquals("installing ", state());
        page.installResult(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        // Aborted and failed installs return to ready with CANCELLED or INSTALL_FAILED, and
        // success gives current and removes the stored candidate.
        assertEquals("ready CANCELLED", state());
        page.installResult(PackageInstaller.STATUS_FAILURE, null);
        assertEquals("ready INSTALL_FAILED", state());
        page.installResult(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("current ", state());
        assertFalse(UpdateManager.prefs(page.context).contains("candidate"));
    }

    private String state() throws Exception {
        // Read straight from UpdateManager, so the state is checked without going through the
        // bridge.
        JSONObject status = UpdateManager.status(page.context);
        return status.getString("state") + " " + status.getString("error");
    }
}
