// Stand-in for Firebase Auth's Google provider (not served here): the user comes from the ID token's claims.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class GoogleAuthProvider {

    /**
     * A JWT ID token gives the user's sub, name and picture; any other token text gives a uid
     * hashed from it.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        String[] parts = idToken.split("\\.");
        if (parts.length == 3) {
            try {
                byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                String picture = claims.optString("picture", null);
                return new AuthCredential(new FirebaseUser("google:" + claims.getString("sub"),
                        claims.optString("name", "Google user"), picture == null ? null : Uri.parse(picture)));
            } catch (IllegalArgumentException | JSONException e) {
                // Not a readable JWT: fall through to the plain token.
            }
        }
        return new AuthCredential(new FirebaseUser("google:" + Integer.toHexString(idToken.hashCode()), "Google user", null));
    }
}
