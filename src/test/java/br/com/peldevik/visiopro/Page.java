/*
 * Runs the app inside Robolectric and drives it the way its outside callers would. The constructor
 * builds MainActivity and replays a page load to get Cordova's bridge and its secret. exec then
 * sends plugin calls through that bridge and polls its message queue until the matching callback
 * shows up. content, installResult and boot stand in for the adb shell, the package installer and
 * the system. Each of them runs the main looper, so the app's handlers have finished before the
 * call returns. One Page is one app instance, and its call counter keeps callback ids unique
 * within it.
 */
package br.com.peldevik.visiopro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import br.com.peldevik.visiopro.activation.UpdateReceiver;

import java.nio.file.Path;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowWebView;

import stubs.ApiServer;

/**
 * Starts the app in its host and plays the parts around it: the web page's (what cordova.js does,
 * through Cordova's own bridge), the adb shell's (content call) and the system's (the activity's
 * lifecycle and broadcasts).
 */
public final class Page {
    /**
     * Stored as the device's ANDROID_ID before the activity starts; the tests expect it back,
     * uppercased, as the uuid.
     */
    private static final String ANDROID_ID = "0123456789abcdef";
    private static final String URL = "file:///android_asset/www/index.html";
    public final Application context = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> app;
    private final ExposedJsApi bridge;
    private final int secret;
    /**
     * Counter appended to the service name to make each callback id: an "Activation" call followed
     * by an "Update" call gives Activation1, then Update2.
     */
    private int calls = 0;

    public Page() {
        // Written before buildActivity, so the value is already in place when the app first reads
        // it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // What a loaded page does: the page starts, cordova.js asks for the bridge secret, the page finishes.
        WebView view = app.get().findViewById(100);
        ShadowWebView web = shadowOf(view);
        web.getWebViewClient().onPageStarted(view, URL, null);
        JsPromptResult prompt = new JsPromptResult(result -> {});
        // The prompt text is the one cordova.js sends to get the bridge secret; the number in the
        // result must be passed to every later exec and retrieveJsMessages call.
        web.getWebChromeClient().onJsPrompt(view, URL, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        // The calls go in the order a real load makes them: page started, secret requested, page
        // finished.
        web.getWebViewClient().onPageFinished(view, URL);
        bridge = (ExposedJsApi) web.getJavascriptInterface("_cordovaNative");
    }

    /** Starts the API stand-in, serving the files of downloads, with the certificate the build made. */
    public static void startServer(Path downloads) throws Exception {
        ApiServer.start(downloads, "target/android/api.p12", "changeit");
    }

    /** cordova.exec: "success JSON" or "error MESSAGE", as the page's callbacks get them. */
    public String exec(String service, String action, String args) throws Exception {
        String id = service + ++calls;
        // exec itself returns any messages that are already queued, so a synchronous reply is
        // found before any polling.
        String messages = bridge.exec(secret, service, action, id, args);
        // Checks every 10 ms for up to 30 seconds. Each round looks for the reply, then idles the
        // main looper so posted plugin work and callbacks can run, then fetches the newly queued
        // messages.
        for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            String reply = reply(messages, id);
            if (reply != null) return reply;
            idle();
            messages = bridge.retrieveJsMessages(secret, false);
        }
        throw new AssertionError("no reply to " + service + " " + action);
    }

    public JSONObject json(String service, String action, String args) throws Exception {
        String reply = exec(service, action, args);
        // An error reply fails the test with its own text; a success payload must parse as a JSON
        // object.
        if (!reply.startsWith("success ")) throw new AssertionError(reply);
        return new JSONObject(reply.substring("success ".length()));
    }

    /**
     * Finds the reply to callback id among the bridge's messages, each "LENGTH MESSAGE"; a result is
     * "S|F KEEP STATUS ID PAYLOAD" with "s" before a text payload.
     */
    private static String reply(String messages, String id) {
        // Walks the length-prefixed messages and stops at the end or at a '*' marker. For example,
        // "22 S01 Activation1 shello" has space at index 2 and moves at to 25. The 22-character
        // message "S01 Activation1 shello" then splits into S01, Activation1 and shello, which
        // gives "success hello".
        for (int at = 0; messages != null && at < messages.length() && messages.charAt(at) != '*';) {
            int space = messages.indexOf(' ', at);
            at = space + 1 + Integer.parseInt(messages.substring(at, space));
            String[] parts = messages.substring(space + 1, at).split(" ", 3);
            if (parts.length == 3 && parts[1].equals(id)) {
                // A first field starting with S is a success and anything else an error; the text
                // marker s is dropped, while JSON payloads come through as they are.
                return (parts[0].startsWith("S") ? "success " : "error ") + (parts[2].startsWith("s") ? parts[2].substring(1) : parts[2]);
            }
        }
        return null;
    }

    /** adb shell content call --uri content://br.com.peldevik.visiopro.activation --method M --arg A, from uid. */
    public String content(int uid, String method, String arg) {
        // The provider sees this uid as its caller, and the finally block restores it even when
        // the call throws, as it does for uid 10123 in ActivationProviderTest.
        ShadowBinder.setCallingUid(uid);
        try {
            return context.getContentResolver().call(Uri.parse("content://br.com.peldevik.visiopro.activation"), method, arg, null).getString("result");
        } finally {
            ShadowBinder.reset();
        }
    }

    /** The installer's result broadcast, to the PendingIntent that UpdateManager.install hands it. */
    public void installResult(int status, Intent confirmation) {
        // The explicit class delivers the broadcast straight to UpdateReceiver. The extras carry
        // the installer status and, for pending user action, the confirmation intent to start.
        context.sendBroadcast(new Intent(context.getPackageName() + ".UPDATE_RESULT").setClass(context, UpdateReceiver.class)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirmation));
        idle();
    }

    /** The system's BOOT_COMPLETED broadcast; the activity it started, or "none". */
    public String boot() {
        // Clears earlier starts so that only an activity started by this broadcast is reported.
        shadowOf(context).clearNextStartedActivities();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(context).getNextStartedActivity();
        return started == null ? "none" : started.getComponent().getClassName();
    }

    /**
     * Runs everything queued on the main looper, which is how broadcasts and posted callbacks get
     * delivered in Robolectric.
     */
    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
