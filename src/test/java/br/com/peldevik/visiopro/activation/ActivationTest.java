/*
 * Exercises the Activation plugin through the bridge without a licence. It checks that every
 * action reports the same unlicensed status, and that codes are refused locally. It also checks
 * that foreground time is added to a stored used_ms total only while a permit exists and the
 * activity is in the foreground.
 */
package br.com.peldevik.visiopro.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.peldevik.visiopro.Page;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private final Page page = new Page();

    @Test public void statusWithoutLicence() throws Exception {
        // Every action, including refresh, answers with the same unlicensed status.
        for (String action : new String[] {"get", "resume", "tick", "pause", "refresh"}) {
            JSONObject status = page.json("Activation", action, "[]");
            assertEquals("needs_online", status.getString("state"));
            assertEquals("0123456789ABCDEF", status.getString("uuid"));
            assertFalse(status.getBoolean("activated"));
            assertFalse(status.getBoolean("hasLicense"));
        }
    }

    @Test public void importOnlyOfTheActiveCode() throws Exception {
        // Without an active code, acknowledging any code fails with INVALID_IMPORT.
        assertEquals("error INVALID_IMPORT", page.exec("Activation", "ack", "[\"ABCD-EFGH-JKMN-PQRS\"]"));
    }

    @Test public void malformedCodeIsRejectedBeforeTheServer() throws Exception {
        assertEquals("error VALIDATION_REJECTED", page.exec("Activation", "activate", "[\"ABCD-EFGH-IJKL-MNOU\"]"));
    }

    /** Foreground time counts against the offline budget once a permit is stored, and stops at 100 hours. */
    @Test public void foregroundUseIsCountedUpToTheBudget() throws Exception {
        // Any stored permit, even "{}", turns on the counting.
        page.context.getSharedPreferences("visiopro_adb_activation_v1", 0).edit().putString("permit", "{}").commit();
        page.exec("Activation", "get", "[]");
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        page.exec("Activation", "pause", "[]");
        ShadowSystemClock.advanceBy(Duration.ofHours(5));
        // Trace: get starts the clock, 2 h pass, pause counts them, and the 5 h while paused are
        // not counted. The tick adds nothing, so used is 2 h.
        page.exec("Activation", "tick", "[]");
        assertEquals(Duration.ofHours(2).toMillis(), used());
        page.app.pause().resume();
        ShadowSystemClock.advanceBy(Duration.ofHours(99));
        page.app.pause();
        // The lifecycle pause/resume restarts counting, and 99 more hours would make 101 h, but
        // the total stops at 100 h.
        assertEquals(Duration.ofHours(100).toMillis(), used());
    }

    /**
     * The -1 default shows whether the key was never written.
     */
    private long used() { return page.context.getSharedPreferences("visiopro_adb_activation_v1", 0).getLong("used_ms", -1); }
}
