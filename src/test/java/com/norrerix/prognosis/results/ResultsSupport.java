/*
 * Static helpers for the results and sign-in Robolectric tests, all working on the app's shared
 * singletons. downloadedCase starts the app the way the dashboard does, waits for the refreshed
 * cases list and downloads one case. finishPlay takes that downloaded case through play and opens
 * the results screen that play starts. The other helpers read back what a screen shows or what
 * analytics recorded. downloadedCase must come before finishPlay, because play needs a downloaded
 * case.
 */
package com.norrerix.prognosis.results;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.PlayActivity;
import com.norrerix.prognosis.activity.ResultsActivity;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Case;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Steps the results and sign-in tests share. */
final class ResultsSupport {

    /**
     * Starts as the dashboard does (bundled index, cases list, refresh from the server), waits for
     * the refreshed list, then downloads the case.
     */
    static Case downloadedCase(String fullCaseID) throws Exception {
        ((PrognosisApp) RuntimeEnvironment.getApplication()).checkFirstTime();
        // The cases list is created, and the receiver registered, before PrognosisAPI is first
        // touched, so the update broadcast that follows its refresh cannot arrive before anyone is
        // listening.
        CasesList.getSharedInstance();
        // A one-element array lets the anonymous receiver set the flag and the lambda read it; a
        // plain local would have to be effectively final.
        final boolean[] reloaded = {false};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloaded[0] = true;
            }
        }, new IntentFilter(CasesList.CASES_LIST_UPDATED_BROADCAST));
        PrognosisAPI.getSharedInstance();
        // Blocks until the receiver has seen the list-updated broadcast, so getCase below reads
        // the refreshed list rather than the bundled one.
        TestSupport.waitFor(() -> reloaded[0]);
        Case theCase = CasesList.getSharedInstance().getCase(fullCaseID);
        // The download is only started here; the wait ends once the API stops reporting this ID as
        // downloading, and the assertion then tells a finished download from a failed one.
        PrognosisAPI.getSharedInstance().downloadCase(theCase);
        TestSupport.waitFor(() -> !PrognosisAPI.getSharedInstance().isCaseDownloading(fullCaseID));
        assertTrue(theCase.isCaseDownloaded());
        return theCase;
    }

    /** Plays the case choosing the given rows, finishes it and opens the results it starts. */
    static ResultsActivity finishPlay(Case theCase, int[] investigations, int[] management) {
        // The case travels as an intent extra, the same way play receives it when the app starts
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra(Case.INTENT_EXTRA_CASE, theCase);
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        for (int i : investigations) {
            play.caseDetailed.performInvestigation(i);
        }
        for (int i : management) {
            play.caseDetailed.performManagement(i, true);
        }
        // Finishing makes PlayActivity start the results screen; getNextStartedActivity takes that
        // intent, and building from it runs ResultsActivity through setup with the extras play
        // passed on.
        play.finishManagingClicked();
        return Robolectric.buildActivity(ResultsActivity.class, shadowOf(play).getNextStartedActivity()).setup().get();
    }

    /** A JWT-shaped Google ID token naming the user, as the provider's sign-in screen returns. */
    static String googleIdToken(String subject, String name) {
        // Subject and name are pasted into the JSON unescaped, so callers must pass values without
        // quotes or backslashes.
        String claims = "{\"sub\":\"" + subject + "\",\"name\":\"" + name + "\"}";
        // URL-safe alphabet with no padding and no line breaks, as a JWT segment requires.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        // Only the middle segment carries content; the first and last segments are fixed strings.
        return "e30." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".sig";
    }

    /** The last logged analytics event of that name, or null. */
    static String event(String name) {
        String found = null;
        // Iterates while holding the list's own monitor, so a writer that synchronizes on the same
        // list cannot change it in the middle of the loop.
        synchronized (FirebaseAnalytics.loggedEvents) {
            for (String event : FirebaseAnalytics.loggedEvents) {
                // Matches either the bare name or the name followed by a space and its parameters.
                // For example, "login" matches "login service=google" but not "logout". The loop
                // runs to the end, so the last match wins.
                if (event.equals(name) || event.startsWith(name + " ")) {
                    found = event;
                }
            }
        }
        return found;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Every child of the rating container is cast to CheckBox, so a child of any other type would
     * throw; the result is the number of checked boxes.
     */
    static int checkedStars(ResultsActivity results) {
        ViewGroup stars = results.findViewById(R.id.rating_container);
        int checked = 0;
        for (int i = 0; i < stars.getChildCount(); i++) {
            checked += ((CheckBox) stars.getChildAt(i)).isChecked() ? 1 : 0;
        }
        return checked;
    }

    /** The texts of the shown rows' views with that id. */
    static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        // Only rows currently attached to the list are visited, and rows without a TextView of
        // that id, such as headers, add nothing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The shown comment row by that user. */
    static View row(ViewGroup list, String userName) {
        // Returns the first row whose username matches exactly. A missing row throws
        // AssertionError instead of returning null, so the test fails right here rather than
        // later.
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.username);
            if (name != null && ((TextView) name).getText().toString().equals(userName)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no comment row by " + userName);
    }
}
