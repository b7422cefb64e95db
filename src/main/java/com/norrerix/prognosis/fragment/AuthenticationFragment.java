/*
 * Runs the sign-in flow shared by the screens that extend this class.
 * initializeAuthenticationFragment registers a Facebook callback and click handlers, and a click
 * calls loginStarted. The provider's answer comes back through onActivityResult, and its token
 * becomes an AuthCredential that signIn passes to FirebaseAuth. Success reaches the subclass only
 * through the auth state listener, attached in onStart and removed in onStop, which calls
 * userLoggedIn or userLoggedOut as FirebaseAuth's user changes; cancellations and failures go to
 * loginFailed. initializeAuthenticationFragment must run before any result arrives, because
 * onActivityResult uses the callbackManager it creates.
 */
package com.norrerix.prognosis.fragment;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.norrerix.prognosis.logic.Analytics;

import java.util.Arrays;

/**
 * Signs in through Facebook or Google and then FirebaseAuth. Subclasses hand over their buttons
 * and show the state reported to the four callbacks.
 */
public abstract class AuthenticationFragment extends Fragment {

    /**
     * Tells a Google sign-in result apart in onActivityResult; results with any other request code
     * go to the Facebook callback manager.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;
    /**
     * requestIdToken asks Google for an ID token issued for this web client ID, and that token is
     * what GoogleAuthProvider turns into a Firebase credential.
     */
    private static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";

    /**
     * Created in initializeAuthenticationFragment and null until then.
     */
    private CallbackManager callbackManager;

    /**
     * Kept in a final field so the same instance added in onStart is the one removed in onStop.
     */
    private final FirebaseAuth.AuthStateListener authStateListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth auth) {
            FirebaseUser user = auth.getCurrentUser();
            if (user != null) {
                userLoggedIn(user);
            } else {
                userLoggedOut();
            }
        }
    };

    protected abstract void loginStarted();

    /**
     * Reached on a Facebook cancel or error, a Google ApiException, or a failed Firebase sign-in,
     * so it ends any started login that produced no user.
     */
    protected abstract void loginFailed();

    /**
     * Called by the listener with the current user, both after a sign-in and when the listener is
     * attached while a user is already signed in.
     */
    protected abstract void userLoggedIn(FirebaseUser user);

    protected abstract void userLoggedOut();

    /**
     * Wires the sign-in buttons, and the logout button when there is one (null otherwise).
     */
    protected void initializeAuthenticationFragment(View facebookButton, View googleButton, View logoutButton) {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token becomes a Firebase credential; the service name is
                // used only for the analytics login event.
                signIn(FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken()), "facebook");
            }

            @Override
            public void onCancel() {
                loginFailed();
            }

            @Override
            public void onError(@NonNull FacebookException error) {
                loginFailed();
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginStarted();
                // Passing this fragment makes the Facebook login result arrive in this fragment's
                // onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(AuthenticationFragment.this, Arrays.asList("email", "public_profile"));
            }
        });

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginStarted();
                startActivityForResult(getGoogleSignInClient().getSignInIntent(), RC_GOOGLE_SIGN_IN);
            }
        });

        // Logout signs out of Firebase and of both providers; the auth state listener then reports
        // userLoggedOut.
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseAuth.getInstance().signOut();
                    LoginManager.getInstance().logOut();
                    getGoogleSignInClient().signOut();
                    Analytics.getSharedInstance().logout();
                }
            });
        }
    }

    /**
     * A new client is built on each call from the same options; requireContext throws if the
     * fragment is not attached.
     */
    private GoogleSignInClient getGoogleSignInClient() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GOOGLE_WEB_CLIENT_ID)
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(requireContext(), options);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            try {
                // getResult(ApiException.class) throws for a failed or cancelled Google sign-in,
                // which leads to loginFailed instead of a Firebase call.
                String idToken = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class).getIdToken();
                signIn(GoogleAuthProvider.getCredential(idToken, null), "google");
            } catch (ApiException e) {
                loginFailed();
            }
        } else {
            // The callback manager hands Facebook's result to the FacebookCallback registered in
            // initializeAuthenticationFragment.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The auth state listener reports the signed-in user; only a failure is handled here.
     */
    private void signIn(AuthCredential credential, final String service) {
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // The service string, "facebook" or "google", is what the analytics login
                    // records.
                    Analytics.getSharedInstance().login(service);
                } else {
                    loginFailed();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // FirebaseAuth calls a newly added listener with the current state, so a screen that comes
        // back to the foreground redraws for whoever is signed in.
        FirebaseAuth.getInstance().addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        FirebaseAuth.getInstance().removeAuthStateListener(authStateListener);
    }
}
