/*
 * Robolectric tests of signing in and out from the profile screen and from the results comments
 * tab. Each test clicks a provider button, takes the intent the activity started for a result, and
 * feeds back a hand-built answer through receiveResult. That way the app's own result handling
 * runs without the provider's UI. settle then lets the sign-in work finish before the views,
 * FirebaseAuth's current user and the recorded analytics events are checked.
 */
package com.norrerix.prognosis.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.ProfileActivity;
import com.norrerix.prognosis.activity.ResultsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;

/**
 * Sign in and out: the provider's own screen is answered as Android would after a user signs
 * in there; from that result on, the app's code signs the user in, the panels follow and
 * Analytics hears of it.
 */
@RunWith(AppTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from fresh singletons and an empty static event list, so events from
        // earlier tests cannot satisfy the last-match lookups in ResultsSupport.event.
        TestSupport.resetSingletons();
        FirebaseAnalytics.loggedEvents.clear();
        // Registration comes after the reset, so every test starts as a registered user.
        TestSupport.register();
    }

    /** SignInHubActivity's answer: zaa(id, idToken, email, name, given, family, photo, expiry s, obfuscated id, scopes). */
    private static Intent googleResult(String name) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1001", ResultsSupport.googleIdToken("1001", name),
                "reader@example.com", name, null, null, null, System.currentTimeMillis() / 1000 + 3600, "1001", new HashSet<>());
        // The extras carry the account and a success status, which is how the sign-in screen
        // reports a completed sign-in.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    private static LoginClient.Request facebookRequest(Intent started) {
        // Reads back the login request the SDK packed into the started intent, so the fake answer
        // can be built for that same request.
        return started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
    }

    @Test
    public void googleSignInOnProfileScreenThenLogout() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Lets the screen finish its startup work before the button is clicked.
        TestSupport.settle(100);
        profile.findViewById(R.id.google_button).performClick();
        // The loading view appears as soon as the click starts sign-in, before any answer comes
        // back.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.loading_view).getVisibility());
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());

        // Delivers RESULT_OK with the fake account to the request the button started, as Android
        // would when the provider's screen closes.
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK, googleResult("Dr Reader"));
        TestSupport.settle(100);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_container).getVisibility());
        assertEquals("Dr Reader", ResultsSupport.text(profile, R.id.user_name));
        // The lookup returns the whole last "login" entry, so this also checks its service
        // parameter.
        assertEquals("login service=google", ResultsSupport.event("login"));

        // Logout has to clear the Firebase user, swap the panels back and record its own event.
        profile.findViewById(R.id.logout_button).performClick();
        TestSupport.settle(100);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_container).getVisibility());
        assertEquals("logout", ResultsSupport.event("logout"));
    }

    @Test
    public void facebookSignInFromCommentsTab() throws Exception {
        ResultsActivity results = ResultsSupport.finishPlay(ResultsSupport.downloadedCase("101_en"), new int[0], new int[0]);
        ((ViewPager) results.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The pager has just been moved to page 2, the comments tab, and settle lets it lay out
        // before its sign-in buttons are used.
        TestSupport.settle(100);
        results.findViewById(R.id.facebook_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(results).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());

        LoginClient.Request request = facebookRequest(started.intent);
        // The token is granted exactly the permissions the request asked for, so the SDK treats it
        // as the answer to that request.
        AccessToken token = new AccessToken("facebook-token", FacebookSdk.getApplicationId(), "2002", request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // Wraps a success result for the original request under the key the login fragment reads.
        Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        shadowOf(results).receiveResult(started.intent, Activity.RESULT_OK, data);
        TestSupport.settle(100);
        // The Firebase uid carries the provider prefix, which shows the Facebook token reached the
        // app's Firebase sign-in.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().getUid().startsWith("facebook:"));
        // Once the user is signed in, the authentication panel on the tab hides.
        assertEquals(View.GONE, results.findViewById(R.id.authentication_container).getVisibility());
        assertEquals("login service=facebook", ResultsSupport.event("login"));
    }

    @Test
    public void cancelledSignInBringsTheButtonsBack() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestSupport.settle(100);
        profile.findViewById(R.id.google_button).performClick();
        Intent google = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The cancel answer carries only a status and no account; the screen must drop its loading
        // state and show the login buttons again.
        shadowOf(profile).receiveResult(google, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        TestSupport.settle(100);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.loading_view).getVisibility());

        profile.findViewById(R.id.facebook_button).performClick();
        Intent facebook = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The cancel result is built for the request just started, so the SDK matches it to that
        // login.
        Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createCancelResult(facebookRequest(facebook), "cancelled"));
        shadowOf(profile).receiveResult(facebook, Activity.RESULT_CANCELED, data);
        TestSupport.settle(100);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.loading_view).getVisibility());
        // Neither cancel leaves a signed-in user or records a login event.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(ResultsSupport.event("login"));
    }
}
