// Stand-in for Firebase Auth's Facebook provider (not served here): the user is named after the access token.
package com.google.firebase.auth;

public final class FacebookAuthProvider {

    /** The token is opaque, so the uid is a short stable hash of it. */
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(new FirebaseUser("facebook:" + Integer.toHexString(accessToken.hashCode()), "Facebook user", null));
    }
}
