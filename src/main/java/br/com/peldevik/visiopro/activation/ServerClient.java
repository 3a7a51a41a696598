/*
 * Obtains and checks license grants from the validation server. nonce makes a fresh random value,
 * fetch POSTs it with the uuid, formatted code and app version and returns the raw JSON envelope,
 * and verify hands that envelope to signedBody before matching the decoded grant against the
 * request. signedBody checks an RSA SHA-256 signature over the payload before decoding it, and the
 * parsed public key is kept in a static field after first use. Failures are thrown as exceptions
 * whose messages are short codes.
 */
package br.com.peldevik.visiopro.activation;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ServerClient {
    /**
     * UpdateManager swaps this path suffix to build its update URL, so both kinds of request go to
     * the same host.
     */
    static final String ENDPOINT = "https://api.example/api/v1/licenses/validate";
    private static PublicKey publicKey;

    static String nonce() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        // Masking with 0xff keeps negative bytes to two digits, so 16 bytes always give 32
        // lowercase hex characters, the exact shape verify requires of a grant nonce.
        for (byte item : bytes) value.append(String.format(Locale.US, "%02x", item & 0xff));
        return value.toString();
    }

    static JSONObject fetch(String uuid, String code, String version, String nonce) throws Exception {
        JSONObject body = new JSONObject()
            .put("uuid", uuid)
            .put("code", LicenseVerifier.format(code))
            .put("app_version", version)
            .put("nonce", nonce);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        LegacyTls.apply(connection);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        // Redirects are not followed, so any 3xx reply fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            byte[] data = body.toString().getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream output = connection.getOutputStream();
            output.write(data);
            output.close();
            if (connection.getResponseCode() != 200) throw new IOException("VALIDATION_UNAVAILABLE");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            InputStream input = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The limit is checked before writing, so the buffered body never exceeds 16384
                // bytes, and a longer reply is rejected rather than cut short.
                if (response.size() + count > 16384) throw new IOException("INVALID_RESPONSE");
                response.write(buffer, 0, count);
            }
            input.close();
            return new JSONObject(response.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject signedBody(JSONObject response) throws Exception {
        if (response.getInt("schema") != 1) throw new SecurityException("INVALID_GRANT");
        String payload = response.getString("payload");
        String signature = response.getString("signature");
        if (payload.length() > 8192 || signature.length() > 1024) throw new SecurityException("INVALID_GRANT");
        // The key is parsed once under the class lock and then reused by every later call on any
        // thread.
        synchronized (ServerClient.class) {
            if (publicKey == null) {
                publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(ServerPublicKey.DER, Base64.DEFAULT)));
            }
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        // The signature covers the base64 payload text itself, so the payload is decoded into JSON
        // only after verification succeeds.
        verifier.update(payload.getBytes("US-ASCII"));
        if (!verifier.verify(Base64.decode(signature, Base64.URL_SAFE | Base64.NO_WRAP))) {
            throw new SecurityException("INVALID_SIGNATURE");
        }
        return new JSONObject(new String(
            Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8"));
    }

    static JSONObject verify(JSONObject response, String uuid, String code, String nonce) throws Exception {
        JSONObject body = signedBody(response);
        if (body.getInt("v") != 1 || !"visiopro-license".equals(body.getString("kind"))
            || !uuid.equals(body.getString("uuid")) || !LicenseVerifier.digest(code).equals(body.getString("code_sha256"))
            || body.getLong("issued_at") <= 0 || !body.getString("nonce").matches("[a-f0-9]{32}")) {
            throw new SecurityException("GRANT_MISMATCH");
        }
        // A null nonce skips this match, leaving only the format check above.
        if (nonce != null && !nonce.equals(body.getString("nonce"))) throw new SecurityException("NONCE_MISMATCH");
        String state = body.getString("state");
        if (!"active".equals(state) && !"blocked".equals(state) && !"invalid".equals(state)) {
            throw new SecurityException("INVALID_STATE");
        }
        // An active grant must carry exactly 360000 seconds, that is 100 hours of offline use,
        // while the other states never read this field.
        if ("active".equals(state) && body.getLong("offline_seconds") != 360000) {
            throw new SecurityException("INVALID_BUDGET");
        }
        return body;
    }
}
