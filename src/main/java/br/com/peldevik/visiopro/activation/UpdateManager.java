/*
 * Checks for, downloads, verifies and installs app updates from the pinned host, and keeps
 * progress in preferences so status can report it. check fetches a signed release description,
 * validates it with release and stores it as the candidate. download streams that candidate to
 * update.part, verifies it and renames it to update.apk. install verifies the file again and hands
 * it to PackageInstaller, whose result goes to UpdateReceiver. recover resets states left behind
 * by an interrupted process, and error turns exceptions into display codes.
 */
package br.com.peldevik.visiopro.activation;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import br.com.peldevik.visiopro.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps update state in one preferences file. busy allows a single check or download at a time, and
 * cancel is polled once per downloaded chunk.
 */
final class UpdateManager {
    static final String PREF = "visiopro_updates_v1";
    /**
     * Hex SHA-256 of the expected signing certificate, compared both with the signed release and
     * with the downloaded archive's single signer.
     */
    static final String CERT = "f915587f6433404ff8d21dacc5efc8d0f8a095bc7578e00a115ae8e0f1e27732";
    static final AtomicBoolean busy = new AtomicBoolean(false);
    static final AtomicBoolean cancel = new AtomicBoolean(false);
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
    static File directory(Context context) {
        File value = new File(context.getFilesDir(), "updates"); if (!value.isDirectory() && !value.mkdirs()) throw new IllegalStateException("STORAGE_FAILED"); return value;
    }
    static File apk(Context context) {
        return new File(directory(context), "update.apk");
    }
    static void save(Context context, String state, String message, int progress) {
        // commit writes synchronously, so a failed write is raised at once as SAVE_FAILED; state,
        // error and progress are always written together.
        if (!prefs(context).edit().putString("state", state).putString("error", message)
            .putInt("progress", progress).commit()) throw new IllegalStateException("SAVE_FAILED");
    }
    static long version(PackageInfo info) {
        // From Android P the long code includes the major version in its upper bits, while earlier
        // releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }
    static PackageInfo installed(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    }

    static JSONObject status(Context context) throws Exception {
        SharedPreferences p = prefs(context);
        JSONObject value = new JSONObject().put("state", p.getString("state", "idle"))
            .put("error", p.getString("error", "")).put("progress", p.getInt("progress", 0))
            .put("currentVersion", installed(context).versionName).put("currentCode", version(installed(context)))
            .put("canInstall", canInstall(context));
        String candidate = p.getString("candidate", "");
        if (!candidate.isEmpty()) try {
            JSONObject c = new JSONObject(candidate);
            value.put("versionName", c.getString("version_name")).put("versionCode", c.getLong("version_code"))
                .put("size", c.getLong("size")).put("notes", c.optString("notes", ""));
        } catch (JSONException ignored) {}
        return value;
    }

    static void recover(Context context) throws Exception {
        String candidate = prefs(context).getString("candidate", "");
        // When the installed version has reached the candidate's code, the update has been
        // applied, so the stored APK and candidate are dropped and the state becomes current.
        if (!candidate.isEmpty() && version(installed(context)) >= new JSONObject(candidate).getLong("version_code")) {
            apk(context).delete(); prefs(context).edit().remove("candidate").apply(); save(context, "current", "", 0); return;
        }
        String state = prefs(context).getString("state", "");
        // These states only hold while work is running, so after a restart they fall back to ready
        // when a finished APK exists, and to idle otherwise.
        if ("downloading".equals(state) || "installing".equals(state) || "permission".equals(state)) {
            save(context, apk(context).isFile() ? "ready" : "idle", "", 0);
        }
        new File(directory(context), "update.part").delete();
    }

    static boolean canInstall(Context context) {
        // Before Android O there is no per-app install permission, so this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    static void permission(Activity activity) {
        Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES : Settings.ACTION_SECURITY_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    static HttpsURLConnection connection(String address, int timeout) throws Exception {
        URL url = new URL(address);
        // Only HTTPS to the fixed host on the default port or 443, with no user info, is accepted,
        // so a release URL cannot lead elsewhere.
        if (!"https".equals(url.getProtocol())
            || !"api.example".equals(url.getHost()) || url.getUserInfo() != null
            || (url.getPort() != -1 && url.getPort() != 443)) throw new SecurityException("INVALID_URL");
        HttpsURLConnection value = (HttpsURLConnection) url.openConnection();
        LegacyTls.apply(value); value.setConnectTimeout(timeout); value.setReadTimeout(timeout);
        value.setInstanceFollowRedirects(false); return value;
    }

    static JSONObject release(JSONObject signed, long current) throws Exception {
        JSONObject release = signed.getJSONObject("release");
        long size = release.getLong("size"); String url = release.getString("url");
        // Every rule must hold: same package, a version code above current but within int range,
        // min_sdk met, size from 1024 bytes to 150 MiB, the pinned certificate digest, a
        // 64-character hex hash, and a dotted numeric URL and version name.
        if (!BuildConfig.APPLICATION_ID.equals(release.getString("package")) ||
            release.getLong("version_code") <= current || release.getLong("version_code") > Integer.MAX_VALUE ||
            release.getInt("min_sdk") > Build.VERSION.SDK_INT || size < 1024 || size > 150L * 1024L * 1024L ||
            !CERT.equals(release.getString("certificate_sha256")) || !release.getString("sha256").matches("[a-f0-9]{64}") ||
            !url.matches("https://api\\.example/downloads/VisioPRO-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk") ||
            !release.getString("version_name").matches("[0-9]+\\.[0-9]+\\.[0-9]+")) throw new SecurityException("INVALID_RELEASE");
        return release;
    }

    static JSONObject check(Context context, boolean manual) throws Exception {
        // While another check or download holds busy, the current status is returned and nothing
        // else happens.
        if (!busy.compareAndSet(false, true)) return status(context);
        try {
            long now = SystemClock.elapsedRealtime(); SharedPreferences p = prefs(context);
            // Automatic checks are throttled on time since boot; requiring now >= attempt_elapsed
            // ignores a stamp from before a reboot. Example: an attempt at 1,000,000 ms with a
            // 300,000 ms retry skips automatic checks until 1,300,000 ms.
            if (!manual && p.getLong("attempt_elapsed", 0) > 0 && now >= p.getLong("attempt_elapsed", 0)
                && now - p.getLong("attempt_elapsed", 0) < p.getLong("retry_ms", 5L * 60L * 1000L)) return status(context);
            // The attempt is stamped before any network call with a 5-minute retry, so a failed
            // check retries after 5 minutes; only success raises it to 6 hours.
            p.edit().putLong("attempt_elapsed", now).putLong("retry_ms", 5L * 60L * 1000L).apply();
            String nonce = ServerClient.nonce(); long version = version(installed(context));
            save(context, "checking", "", 0);
            // The query carries the installed version, SDK level and a fresh nonce to the same
            // pinned host as the license call.
            HttpsURLConnection connection = connection(ServerClient.ENDPOINT.replace("/licenses/validate", "/updates/latest") +
                "?version_code=" + version + "&sdk=" + Build.VERSION.SDK_INT + "&nonce=" + nonce, 8000);
            try {
                if (connection.getResponseCode() != 200) throw new IOException("NETWORK_UNAVAILABLE");
                ByteArrayOutputStream output = new ByteArrayOutputStream(); InputStream input = connection.getInputStream();
                byte[] buffer = new byte[1024]; int count;
                while ((count = input.read(buffer)) != -1) { if (output.size() + count > 32768) throw new SecurityException("INVALID_RESPONSE"); output.write(buffer, 0, count); }
                input.close();
                JSONObject signed = ServerClient.signedBody(new JSONObject(output.toString("UTF-8")));
                // The signed body must echo this request's nonce, version and SDK level, so a
                // signed reply made for another request is rejected.
                if (signed.getInt("v") != 1 || !"visiopro-update".equals(signed.getString("kind")) ||
                    !nonce.equals(signed.getString("nonce")) || signed.getLong("requested_version") != version ||
                    signed.getInt("requested_sdk") != Build.VERSION.SDK_INT) throw new SecurityException("INVALID_RESPONSE");
                if (!signed.getBoolean("available")) { p.edit().remove("candidate").apply(); apk(context).delete(); save(context, "current", "", 0); }
                else {
                    JSONObject release = release(signed, version); String old = p.getString("candidate", "");
                    // A stored candidate with the same sha256 keeps the APK already downloaded; a
                    // different or unreadable old candidate leaves same false, and the stale file
                    // is deleted.
                    boolean same = false; try { same = !old.isEmpty() && new JSONObject(old).getString("sha256").equals(release.getString("sha256")); } catch (JSONException ignored) {}
                    if (!same) apk(context).delete();
                    if (!p.edit().putString("candidate", release.toString()).commit()) throw new IOException("SAVE_FAILED");
                    // The state is ready only when the matching APK is still on disk; otherwise
                    // the update must be downloaded.
                    save(context, same && apk(context).isFile() ? "ready" : "available", "", 0);
                }
                p.edit().putLong("retry_ms", 6L * 60L * 60L * 1000L).apply(); return status(context);
            } finally { connection.disconnect(); }
        } finally { busy.set(false); }
    }

    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); InputStream input = new FileInputStream(file);
        try { byte[] buffer = new byte[65536]; int count; while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count); }
        finally { input.close(); } return hex(digest.digest());
    }
    static String hex(byte[] bytes) { StringBuilder value = new StringBuilder(); for (byte item : bytes) value.append(String.format(Locale.US, "%02x", item & 0xff)); return value.toString(); }
    /**
     * With no stored candidate this yields an empty object, and later reads of its fields throw
     * JSONException.
     */
    static JSONObject candidate(Context context) throws Exception { return new JSONObject(prefs(context).getString("candidate", "{}")); }

    static void verify(Context context, File file, JSONObject expected) throws Exception {
        if (file.length() != expected.getLong("size") || !digest(file).equals(expected.getString("sha256"))) throw new SecurityException("INVALID_APK");
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // The archive must be this package, with exactly the expected version code and name, newer
        // than the installed build, and signed by one certificate whose SHA-256 equals CERT.
        if (archive == null || !context.getPackageName().equals(archive.packageName) ||
            version(archive) != expected.getLong("version_code") || version(archive) <= version(installed(context)) ||
            !archive.versionName.equals(expected.getString("version_name")) || archive.signatures == null ||
            archive.signatures.length != 1 || !CERT.equals(hex(MessageDigest.getInstance("SHA-256").digest(archive.signatures[0].toByteArray())))) {
            throw new SecurityException("INVALID_APK");
        }
    }

    static JSONObject download(Context context) throws Exception {
        File part = new File(directory(context), "update.part");
        // cancel is cleared only after busy is taken, so a cancel left over from an earlier run
        // does not stop this download.
        if (!busy.compareAndSet(false, true)) return status(context); cancel.set(false);
        try {
            // The stored candidate is validated again against the currently installed version, so
            // a candidate that is no longer newer is refused.
            JSONObject expected = candidate(context); release(new JSONObject().put("release", expected), version(installed(context)));
            // Requires three times the APK size plus 10 MiB of free space; for example, a 50 MiB
            // APK needs 160 MiB usable.
            long size = expected.getLong("size"); if (directory(context).getUsableSpace() < size * 3 + 10L * 1024L * 1024L) throw new IOException("NO_SPACE");
            save(context, "downloading", "", 0); HttpsURLConnection connection = connection(expected.getString("url"), 15000);
            try {
                if (connection.getResponseCode() != 200) throw new IOException("DOWNLOAD_FAILED");
                InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[65536]; long total = 0; int count; int last = -1;
                    while ((count = input.read(buffer)) != -1) {
                        if (cancel.get()) throw new InterruptedIOException("CANCELLED");
                        // Bytes beyond the announced size are rejected at once rather than after
                        // the whole download.
                        total += count; if (total > size) throw new SecurityException("INVALID_APK");
                        // Progress is saved only when the whole percentage changes, so there are
                        // at most 101 writes; for example, 5 MiB of 20 MiB gives 25.
                        output.write(buffer, 0, count); int percent = (int) (total * 100L / size);
                        if (percent != last) { save(context, "downloading", "", percent); last = percent; }
                    }
                    output.getFD().sync();
                } finally { output.close(); input.close(); }
            } finally { connection.disconnect(); }
            // Verification runs on the partial file, and a cancel that arrived meanwhile still
            // aborts before the APK is replaced.
            verify(context, part, expected); if (cancel.get()) throw new InterruptedIOException("CANCELLED");
            apk(context).delete(); if (!part.renameTo(apk(context))) throw new IOException("SAVE_FAILED");
            save(context, "ready", "", 100); return status(context);
        } catch (Exception error) { part.delete(); throw error; }
        finally { busy.set(false); }
    }

    static void install(Context context) throws Exception {
        // The APK is verified again here because it stays on disk between download and install.
        JSONObject expected = candidate(context); File file = apk(context); verify(context, file, expected);
        // Without install permission the state becomes permission and nothing is installed;
        // recover later turns it back into ready or idle.
        if (!canInstall(context)) { save(context, "permission", "", 100); return; }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName()); params.setSize(file.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        int sessionId = installer.createSession(params); PackageInstaller.Session session = null;
        try {
            session = installer.openSession(sessionId); OutputStream output = session.openWrite("base.apk", 0, file.length()); InputStream input = new FileInputStream(file);
            try { byte[] buffer = new byte[65536]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); session.fsync(output); }
            finally { input.close(); output.close(); }
            Intent result = new Intent(context, UpdateReceiver.class).setAction(context.getPackageName() + ".UPDATE_RESULT");
            // The installer adds result extras to this intent, which needs a mutable PendingIntent
            // from Android S; using the session id as request code keeps each session's intent
            // separate.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, result, flags);
            // installing is saved before commit, so recover can reset it if the process dies
            // before a result arrives.
            save(context, "installing", "", 100); session.commit(pending.getIntentSender());
        } catch (Throwable error) { if (session != null) session.close(); installer.abandonSession(sessionId); throw error; }
        if (session != null) session.close();
    }

    static String error(Exception error) {
        String value = error.getMessage();
        // NO_SPACE and CANCELLED pass through, every other SecurityException, including URL,
        // release and response checks, becomes INVALID_APK, and anything else becomes one generic
        // code.
        if ("NO_SPACE".equals(value) || "CANCELLED".equals(value)) return value;
        return error instanceof SecurityException ? "INVALID_APK" : "NETWORK_OR_INSTALL_FAILED";
    }
}
