/*
 * Checks that the profile screen swaps its login and profile panels as the FirebaseAuth user
 * changes. The test starts signed out, signs in with a Google credential and then signs out. After
 * each step it settles the main looper so the auth state listener's callbacks reach the views.
 */
package com.norrerix.prognosis;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.norrerix.prognosis.activity.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The authentication panels follow FirebaseAuth's state: userLoggedIn shows the user, and
 * userLoggedOut brings the sign-in buttons back.
 */
@RunWith(AppTestRunner.class)
public class AuthenticationFragmentTest {

    @Before
    public void setUp() throws Exception {
        // resetSingletons also signs out of FirebaseAuth, so the first assertions see the
        // logged-out panels.
        TestSupport.resetSingletons();
        TestSupport.register();
    }

    @Test
    public void panelsFollowTheAuthState() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestSupport.settle(100);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_container).getVisibility());

        // The sign-in task is not awaited; the settle that follows gives it time and runs the
        // listener's callback on the main thread.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("opaque-token", null));
        TestSupport.settle(100);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_container).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.login_container).getVisibility());
        // The shown name must equal the Firebase user's display name, whatever the credential
        // supplied.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getDisplayName(),
                ((TextView) profile.findViewById(R.id.user_name)).getText().toString());

        FirebaseAuth.getInstance().signOut();
        TestSupport.settle(100);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_container).getVisibility());
    }
}
