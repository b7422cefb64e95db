// Stand-in for Firebase Auth's credential (not served here): carries the user it signs in.
package com.google.firebase.auth;

public class AuthCredential {
    final FirebaseUser user;

    AuthCredential(FirebaseUser user) {
        this.user = user;
    }
}
