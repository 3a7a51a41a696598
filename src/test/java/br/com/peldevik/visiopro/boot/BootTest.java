/*
 * Drives the Boot plugin and the boot broadcast. It checks that the startup option begins off with
 * a permission still needed, that the permission call opens the overlay settings screen, and that
 * a boot launches MainActivity only once the option is on.
 */
package br.com.peldevik.visiopro.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import br.com.peldevik.visiopro.MainActivity;
import br.com.peldevik.visiopro.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private final Page page = new Page();

    @Test public void startupOption() throws Exception {
        JSONObject state = page.json("Boot", "get", "[]");
        assertFalse(state.getBoolean("enabled"));
        // A fresh host has not granted the overlay permission, so needsPermission starts true.
        assertTrue(state.getBoolean("needsPermission"));
        assertTrue(page.json("Boot", "setEnabled", "[true]").getBoolean("enabled"));
        assertTrue(page.json("Boot", "get", "[]").getBoolean("enabled"));
    }

    @Test public void openPermissionShowsTheOverlayScreen() throws Exception {
        page.json("Boot", "openPermission", "[]");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(page.app.get()).getNextStartedActivity().getAction());
    }

    @Test public void bootStartsTheAppOnlyWhenEnabled() throws Exception {
        assertEquals("none", page.boot());
        page.json("Boot", "setEnabled", "[true]");
        // Once it is enabled, the same broadcast starts the app's launch activity.
        assertEquals(MainActivity.class.getName(), page.boot());
    }
}
