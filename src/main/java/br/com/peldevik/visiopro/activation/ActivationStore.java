/*
 * Persists the license grant and meters offline use. A grant verified by ServerClient allows 100
 * hours of foreground time, measured from SystemClock.elapsedRealtime gaps whenever foreground,
 * status or accept run a checkpoint. status, accept, foreground and acknowledge are synchronized
 * on the class, and static fields hold the foreground flag, the last checkpoint time and a cached
 * verification, so every caller in the process shares one meter. apply fetches a new grant outside
 * the lock and hands it to accept, which rejects stale grants and resets the meter; status derives
 * the reported state from the grant, the used time and the blocked flag.
 */
package br.com.peldevik.visiopro.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Locale;

import org.json.JSONObject;

public final class ActivationStore {
    private static final String PREF = "visiopro_adb_activation_v1";
    /**
     * 100 hours in milliseconds (360,000,000), matching the 360000 offlineLimitSeconds that status
     * reports.
     */
    private static final long LIMIT_MS = 100L * 60 * 60 * 1000;
    /**
     * Elapsed-realtime of the last checkpoint while in the foreground, 0 otherwise; only the gap
     * since this value is charged.
     */
    private static long lastElapsed = 0;
    private static boolean foreground = false;
    /**
     * Memo of the last verified permit, reused only while envelope, uuid and code all equal the
     * cached keys below.
     */
    private static JSONObject cachedPermit = null;
    private static String cachedEnvelope = "";
    private static String cachedUuid = "";
    private static String cachedCode = "";

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREF, Context.MODE_PRIVATE); }

    public static String uuid(Context context) {
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Requires exactly 16 hex digits and upper-cases them, so comparisons with expected uuids
        // are case-independent.
        if (value == null || !value.matches("[a-fA-F0-9]{16}")) throw new IllegalStateException("UUID_UNAVAILABLE");
        return value.toUpperCase(Locale.US);
    }

    private static void checkpoint(Context context) {
        final long now = SystemClock.elapsedRealtime();
        final SharedPreferences pref = prefs(context);
        // Charges time only while in the foreground, after a previous checkpoint, when the clock
        // has not gone backwards and a grant is stored.
        if (foreground && lastElapsed > 0 && now >= lastElapsed && !pref.getString("permit", "").isEmpty()) {
            final long used = Math.max(0, pref.getLong("used_ms", 0));
            final long delta = now - lastElapsed;
            // Saturates at the limit without overflow by comparing the gap with the time left
            // instead of adding first. Example: used 99h and gap 2h gives 2h >= 1h, so 100h is
            // stored; used 10h and gap 30min gives 10.5h.
            final long updated = used >= LIMIT_MS || delta >= LIMIT_MS - used ? LIMIT_MS : used + delta;
            if (!pref.edit().putLong("used_ms", updated).commit()) throw new IllegalStateException("SAVE_FAILED");
        }
        // Moves the window start to now so the same interval is never charged twice.
        lastElapsed = foreground ? now : 0;
    }
    public static synchronized void foreground(Context context, boolean active) {
        // Checkpoints first so time up to this moment is billed under the old flag before it
        // flips.
        checkpoint(context); foreground = active; lastElapsed = active ? SystemClock.elapsedRealtime() : 0;
    }

    private static JSONObject permit(Context context, String uuid, String code) throws Exception {
        final String envelope = prefs(context).getString("permit", "");
        if (envelope.isEmpty() || code.isEmpty()) return null;
        // Reverifies only when a key changes; if verify throws, the old cache fields stay as they
        // were and the exception propagates.
        if (cachedPermit == null || !cachedEnvelope.equals(envelope) || !cachedUuid.equals(uuid) || !cachedCode.equals(code)) {
            cachedPermit = ServerClient.verify(new JSONObject(envelope), uuid, code, null);
            cachedEnvelope = envelope; cachedUuid = uuid; cachedCode = code;
        }
        return cachedPermit;
    }

    public static synchronized JSONObject status(Context context) throws Exception {
        checkpoint(context);
        final String uuid = uuid(context);
        final SharedPreferences pref = prefs(context);
        final String code = pref.getString("code", "");
        JSONObject cached = null;
        // A grant that fails verification is treated like no grant, giving needs_online unless the
        // blocked flag is set.
        try { cached = permit(context, uuid, code); } catch (Exception ignored) {}
        final boolean blocked = pref.getBoolean("server_blocked", false);
        final long used = Math.max(0, Math.min(LIMIT_MS, pref.getLong("used_ms", 0)));
        final long remaining = cached != null ? Math.max(0, LIMIT_MS - used) : 0;
        // Active needs a verified grant in state active, no server block and time left. Example: a
        // valid grant with used_ms at 100h gives remaining 0 and state expired.
        final boolean active = cached != null && "active".equals(cached.optString("state")) && !blocked && remaining > 0;
        final String state = active ? "active" : (blocked ? "blocked" : (cached != null ? "expired" : "needs_online"));
        // remainingSeconds truncates to whole seconds; webImported is true only while active and
        // the acknowledged code is the current one.
        return new JSONObject()
            .put("protocol", 1)
            .put("licensingProtocol", 2)
            .put("serverValidationRequired", true)
            .put("uuid", uuid)
            .put("activated", active)
            .put("hasLicense", !code.isEmpty())
            .put("code", code)
            .put("state", state)
            .put("remainingSeconds", remaining / 1000)
            .put("offlineMode", "foreground_use")
            .put("offlineLimitSeconds", 360000)
            .put("webImported", active && code.equals(pref.getString("webImported", "")));
    }

    public static synchronized JSONObject accept(Context context, String expectedUuid, String code, JSONObject envelope, String expectedNonce) throws Exception {
        final String uuid = uuid(context);
        if (!uuid.equals(expectedUuid)) throw new IllegalArgumentException("UUID_MISMATCH");
        // Normalizes to XXXX-XXXX-XXXX-XXXX or throws INVALID_LICENSE before any verification.
        final String cleanCode = LicenseVerifier.format(code);
        final JSONObject permit = ServerClient.verify(envelope, uuid, cleanCode, expectedNonce);
        final SharedPreferences pref = prefs(context);
        // Checkpoints before any write so usage up to now is charged to the grant being replaced.
        checkpoint(context);
        final String state = permit.getString("state");
        if (!"active".equals(state)) {
            // Records the block only for the currently stored code; the two thrown messages are
            // the ones ActivationPlugin passes through unchanged.
            if (cleanCode.equals(pref.getString("code", "")) && !pref.edit().putBoolean("server_blocked", true).commit()) throw new IllegalStateException("SAVE_FAILED");
            throw new IllegalArgumentException("blocked".equals(state) ? "LICENSE_BLOCKED" : "LICENSE_NOT_REGISTERED");
        }
        final long issuedAt = permit.getLong("issued_at");
        final long previous = pref.getLong("server_issued_ms", 0);
        // A grant needs a strictly newer issued_at; an older or equal one is accepted only as a
        // replay of the exact stored envelope, which just returns status.
        if (issuedAt <= previous) {
            if (!pref.getString("permit", "").equals(envelope.toString())) throw new SecurityException("STALE_GRANT");
            return status(context);
        }
        // One commit stores the grant and clears used time and the block, so each new grant
        // restores the full 100 hours.
        if (!pref.edit().putString("uuid", uuid).putString("code", cleanCode).putString("permit", envelope.toString()).putLong("server_issued_ms", issuedAt).putLong("used_ms", 0).putBoolean("server_blocked", false).commit()) throw new IllegalStateException("SAVE_FAILED");
        // Forces reverification of the new envelope, and the window restarts so time before this
        // write is not charged to it.
        cachedPermit = null;
        lastElapsed = foreground ? SystemClock.elapsedRealtime() : 0;
        return status(context);
    }

    /**
     * Not synchronized, so the network fetch does not hold the class lock; the same fresh nonce
     * goes to fetch and to verification in accept.
     */
    public static JSONObject apply(Context context, String expectedUuid, String code) throws Exception {
        final String uuid = uuid(context);
        if (!uuid.equals(expectedUuid)) throw new IllegalArgumentException("UUID_MISMATCH");
        final String nonce = ServerClient.nonce();
        final String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        final JSONObject envelope = ServerClient.fetch(uuid, code, version, nonce);
        return accept(context, uuid, code, envelope, nonce);
    }

    public static JSONObject refresh(Context context) throws Exception {
        final SharedPreferences pref = prefs(context);
        final String code = pref.getString("code", "");
        // Without a stored code there is nothing to renew, so status is returned with no network
        // call.
        if (code.isEmpty()) return status(context);
        // The stored code is already formatted; clean strips its hyphens, so format accepts it
        // again.
        return apply(context, uuid(context), code);
    }

    public static synchronized JSONObject acknowledge(Context context, String code) throws Exception {
        final JSONObject status = status(context);
        // Only the code that is currently active can be marked as imported.
        if (!status.getBoolean("activated") || !status.getString("code").equals(code)) throw new IllegalArgumentException("INVALID_IMPORT");
        if (!prefs(context).edit().putString("webImported", code).commit()) throw new IllegalStateException("SAVE_FAILED");
        return status(context);
    }
}
