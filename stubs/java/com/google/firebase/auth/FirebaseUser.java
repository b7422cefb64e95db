// Stand-in for Firebase Auth's user (not served here): its ID token names the user for the case server stand-in.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final Uri photoUrl;

    FirebaseUser(String uid, String displayName, Uri photoUrl) {
        this.uid = uid;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /** The token is "stub:uid|displayName|photoUrl", the photo part empty when there is none. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        String token = "stub:" + uid + "|" + displayName + "|" + (photoUrl == null ? "" : photoUrl.toString());
        return Tasks.forResult(new GetTokenResult(token));
    }
}
