/*
 * Exposes activation through ContentProvider.call for command-line use and refuses every caller
 * other than the shell user and this app's own uid. All data methods throw. call dispatches on the
 * method name to ActivationStore. It returns a Bundle whose result string is JSON: either the
 * status fields with ok set to true, or a fixed rejection that carries no detail.
 */
package br.com.peldevik.visiopro.activation;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

public final class ActivationProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        final int uid = Binder.getCallingUid();
        if (uid != android.os.Process.SHELL_UID && uid != android.os.Process.myUid()) throw new SecurityException("ADB_SHELL_ONLY");
        final Bundle output = new Bundle();
        // Clears the caller identity so store and network work run as this app; it is restored in
        // finally even when a request fails.
        final long identity = Binder.clearCallingIdentity();
        try {
            final JSONObject result;
            if ("status".equals(method)) {
                result = ActivationStore.status(getContext());
            } else if ("activate".equals(method) && arg != null) {
                // Limit -1 keeps empty trailing pieces, so the argument must be exactly uuid:code.
                // Example: "A:B" gives two parts and proceeds, "A:B:C" gives three and is
                // rejected, and "A:" gives an empty code that fails later in formatting.
                final String[] parts = arg.split(":", -1);
                if (parts.length != 2) throw new IllegalArgumentException("INVALID_REQUEST");
                result = ActivationStore.apply(getContext(), parts[0], parts[1]);
            } else if ("activate_grant".equals(method) && arg != null) {
                // Caps the encoded size before decoding; the payload is URL-safe Base64 of JSON
                // holding uuid, code and grant, and accept gets a null nonce for such pushed
                // grants.
                if (arg.length() > 16384) throw new IllegalArgumentException("INVALID_REQUEST");
                final JSONObject request = new JSONObject(new String(Base64.decode(arg, Base64.NO_WRAP | Base64.URL_SAFE), "UTF-8"));
                result = ActivationStore.accept(getContext(), request.getString("uuid"), request.getString("code"), request.getJSONObject("grant"), null);
            } else {
                throw new IllegalArgumentException("UNKNOWN_METHOD");
            }
            output.putString("result", result.put("ok", true).toString());
        } catch (Exception error) {
            // Any failure, including a null arg or an unknown method, collapses to the same
            // rejection, so the caller learns nothing about the cause.
            output.putString("result", "{\"ok\":false,\"error\":\"ACTIVATION_REJECTED\"}");
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
        return output;
    }
}
