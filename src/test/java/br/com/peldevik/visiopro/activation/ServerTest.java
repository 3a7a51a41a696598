package br.com.peldevik.visiopro.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Process;

import br.com.peldevik.visiopro.Page;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiServer;

/** The jobs that reach https://api.example, here the stand-in, which refuses every licence and update query. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private static Path downloads;
    private Page page;

    @BeforeClass public static void startServer() throws Exception {
        downloads = Files.createTempDirectory("downloads");
        // A 4096-byte file of sevens: a real download, but not a signed APK.
        byte[] file = new byte[4096];
        Arrays.fill(file, (byte) 7);
        Files.write(downloads.resolve("VisioPRO-1.0.1.apk"), file);
        Page.startServer(downloads);
    }

    @AfterClass public static void stopServer() { ApiServer.stop(); }

    @Before public void start() {
        // The log is static and shared by every test, so it is cleared before the new Page makes
        // any request.
        ApiServer.requests.clear();
        page = new Page();
    }

    /** A release as a verified update check stores it. */
    static JSONObject candidate(long size, String sha256) throws Exception {
        return new JSONObject().put("package", "br.com.peldevik.visiopro").put("version_code", 10001).put("version_name", "1.0.1")
            .put("min_sdk", 22).put("size", size).put("sha256", sha256).put("certificate_sha256", UpdateManager.CERT)
            .put("url", "https://api.example/downloads/VisioPRO-1.0.1.apk");
    }

    @Test public void activateAsksTheLicenceServer() throws Exception {
        assertEquals("error NETWORK_UNAVAILABLE", page.exec("Activation", "activate", "[\"abcd efgh jkmn pqrs\"]"));
        String request = ApiServer.requests.get(0);
        assertTrue(request, request.startsWith("POST /api/v1/licenses/validate {"));
        JSONObject body = new JSONObject(request.substring(request.indexOf('{')));
        assertEquals("0123456789ABCDEF", body.getString("uuid"));
        assertEquals("ABCD-EFGH-JKMN-PQRS", body.getString("code"));
        assertEquals("1.0.0", body.getString("app_version"));
        // A fresh 32-character lowercase hex nonce goes with each request.
        assertTrue(body.getString("nonce").matches("[a-f0-9]{32}"));
        // The refusal stored no licence.
        assertFalse(page.json("Activation", "get", "[]").getBoolean("hasLicense"));
    }

    /** Below API 26 the request goes through LegacyTls, which lets only the licence host through. */
    @Test public void activateBelowApi26() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 25 and put back in finally, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertEquals("error NETWORK_UNAVAILABLE", page.exec("Activation", "activate", "[\"abcd efgh jkmn pqrs\"]"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(ApiServer.requests.get(0).startsWith("POST /api/v1/licenses/validate"));
    }

    @Test public void providerActivateAsksTheLicenceServer() {
        // The provider takes "uuid:code" in one argument, and exactly one validation request
        // reaches the server.
        assertEquals("{\"ok\":false,\"error\":\"ACTIVATION_REJECTED\"}", page.content(Process.SHELL_UID, "activate", "0123456789ABCDEF:abcd efgh jkmn pqrs"));
        assertEquals(1, ApiServer.requests.size());
    }

    @Test public void checkIsThrottledUnlessManual() throws Exception {
        JSONObject status = page.json("Update", "check", "[true]");
        assertEquals("error", status.getString("state"));
        // The request line ends in a space because a GET has an empty body.
        assertTrue(ApiServer.requests.get(0), ApiServer.requests.get(0).matches("GET /api/v1/updates/latest\\?version_code=10000&sdk=35&nonce=[a-f0-9]{32} "));
        // An automatic check right after a manual one is throttled and sends nothing, while
        // another manual check goes out again.
        page.json("Update", "check", "[false]");
        assertEquals(1, ApiServer.requests.size());
        page.json("Update", "check", "[true]");
        assertEquals(2, ApiServer.requests.size());
    }

    /** The download is checked against the candidate and the signer, and nothing unverified is kept. */
    @Test public void downloadRefusesWhatIsNotTheSignedRelease() throws Exception {
        File apk = downloads.resolve("VisioPRO-1.0.1.apk").toFile();
        // Tried twice: first with the file's true digest, which still fails the signer check, then
        // with an all-zero digest, which fails the hash check.
        for (String sha256 : new String[] {UpdateManager.digest(apk), "00".repeat(32)}) {
            UpdateManager.prefs(page.context).edit().putString("candidate", candidate(apk.length(), sha256).toString()).commit();
            JSONObject status = page.json("Update", "download", "[]");
            assertEquals("error", status.getString("state"));
            assertEquals("INVALID_APK", status.getString("error"));
            // Neither the partial file nor the final APK is left after a refusal.
            assertFalse(new File(UpdateManager.directory(page.context), "update.part").exists());
            assertFalse(UpdateManager.apk(page.context).exists());
        }
        // Each attempt downloaded the file once.
        assertEquals(Arrays.asList("GET /downloads/VisioPRO-1.0.1.apk ", "GET /downloads/VisioPRO-1.0.1.apk "), ApiServer.requests);
    }
}
