/*
 * Calls the activation provider as the adb shell and as other uids would. It checks that status is
 * served only to the shell and the app itself, and that every bad request gets the same refusal
 * reply rather than an exception.
 */
package br.com.peldevik.visiopro.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.util.Base64;

import br.com.peldevik.visiopro.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationProviderTest {
    /**
     * The one refusal reply every failed provider call returns in these tests.
     */
    private static final String REJECTED = "{\"ok\":false,\"error\":\"ACTIVATION_REJECTED\"}";
    private final Page page = new Page();

    @Test public void statusForTheAdbShellAndTheAppOnly() throws Exception {
        JSONObject status = new JSONObject(page.content(Process.SHELL_UID, "status", null));
        assertTrue(status.getBoolean("ok"));
        // The ANDROID_ID that Page stores, returned uppercased.
        assertEquals("0123456789ABCDEF", status.getString("uuid"));
        assertTrue(new JSONObject(page.content(Process.myUid(), "status", null)).getBoolean("ok"));
        // Any other uid, here 10123, is refused with an exception instead of a reply.
        assertThrows(SecurityException.class, () -> page.content(10123, "status", null));
    }

    @Test public void malformedRequestsAreRejected() {
        // A uuid with no code is refused.
        assertEquals(REJECTED, page.content(Process.SHELL_UID, "activate", "0123456789ABCDEF"));
        // A uuid other than this device's is refused as well.
        assertEquals(REJECTED, page.content(Process.SHELL_UID, "activate", "FEDCBA9876543210:ABCD-EFGH-JKMN-PQRS"));
        // An unknown method gets the refusal reply rather than an error.
        assertEquals(REJECTED, page.content(Process.SHELL_UID, "unknown", "x"));
    }

    /** A grant that the server's key did not sign is refused and stores nothing. */
    @Test public void forgedGrantIsRejected() throws Exception {
        JSONObject grant = new JSONObject().put("schema", 1).put("payload", "e30").put("signature", "AAAA");
        String request = new JSONObject().put("uuid", "0123456789ABCDEF").put("code", "ABCD-EFGH-JKMN-PQRS").put("grant", grant).toString();
        // The request JSON is sent as URL-safe Base64 with no line breaks, which is how the
        // activate_grant argument is carried.
        assertEquals(REJECTED, page.content(Process.SHELL_UID, "activate_grant", Base64.encodeToString(request.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP)));
        // The state is still needs_online, so the refused grant left nothing behind.
        assertEquals("needs_online", new JSONObject(page.content(Process.SHELL_UID, "status", null)).getString("state"));
    }
}
