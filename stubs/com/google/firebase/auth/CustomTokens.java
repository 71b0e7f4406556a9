/*
 * Stand-in helper (stubs/), part of the Firebase Auth stand-in: the custom tokens that the backend
 * stand-in mints and FirebaseAuth.signInWithCustomToken reads. A token is an unsigned JWT whose
 * payload names the user ({"uid": ...}), the shape of a Firebase custom token.
 */
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class CustomTokens {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private CustomTokens() {
    }

    public static String mint(String uid) {
        try {
            String header = encode(new JSONObject().put("alg", "none").put("typ", "JWT").toString());
            String payload = encode(new JSONObject().put("uid", uid).put("iat", System.currentTimeMillis() / 1000).toString());
            return header + "." + payload + ".";
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The uid that the token names, or null when it is no such token. */
    static String uidOf(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length < 2) return null;
        try {
            // Any token whose second part decodes to JSON with a non-empty uid is accepted, with
            // no signature or expiry check, unlike Firebase Auth, which verifies the signed custom
            // token on its server.
            String uid = new JSONObject(new String(Base64.decode(parts[1], FLAGS), StandardCharsets.UTF_8)).optString("uid", "");
            return uid.isEmpty() ? null : uid;
        } catch (Exception e) {
            return null;
        }
    }

    private static String encode(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), FLAGS);
    }
}
