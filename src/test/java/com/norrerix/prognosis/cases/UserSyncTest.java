package com.norrerix.prognosis.cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.DashboardActivity;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.UserSettings;
import com.norrerix.prognosis.logic.model.Case;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * User sync: the dashboard starts UserSyncAPI, whose loop sends an unsynced profile at once and,
 * on a later pass once a user is signed in, sends favourites, removals and scores to sync.php and
 * merges the server's answer into the case preferences.
 */
@RunWith(AppTestRunner.class)
public class UserSyncTest {

    /** Notes the URL of every HTTP request the process makes. */
    private static class RequestLog extends CookieHandler {
        final List<String> urls = Collections.synchronizedList(new ArrayList<>());
        /** Run once, on the app's next sync.php request, while it is in flight. */
        volatile Runnable onSync;

        @Override
        public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
            urls.add(uri.toString());
            if (onSync != null && uri.getPath().endsWith("/sync.php") && Looper.myLooper() == null) {
                onSync.run();
                onSync = null;
            }
            return Collections.emptyMap();
        }

        @Override
        public void put(URI uri, Map<String, List<String>> headers) {
        }

        long count(String part) {
            synchronized (urls) {
                return urls.stream().filter(url -> url.contains(part)).count();
            }
        }
    }

    private final RequestLog requests = new RequestLog();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        CookieHandler.setDefault(requests);
    }

    @After
    public void tearDown() {
        CookieHandler.setDefault(null);
    }

    /** What the server holds for the token's user, after applying the given form fields. */
    private static JSONObject sync(String token, String fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("prognosis.api_url") + "sync.php").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("token=" + URLEncoder.encode(token, "UTF-8") + fields).getBytes("UTF-8"));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** The sync loop runs every 15 seconds. */
    private static void waitForSyncPass(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 120; i++) {
            if (condition.call()) {
                return;
            }
            TestSupport.settle(250);
        }
        throw new AssertionError("no sync pass did it");
    }

    @Test
    public void syncSendsTheProfileOnceAndMergesFavouritesAndScoresOfTheSignedInUser() throws Exception {
        UserSettings.getSharedInstance().setUserProperties("doctor", "cardiology", "General hospital", "ann@example.com", "registrar");
        Robolectric.buildActivity(DashboardActivity.class).setup();
        TestSupport.waitFor(() -> UserSettings.getSharedInstance().isProfileSynced());
        assertEquals(1, requests.count("sync_profile.php"));

        TestSupport.waitFor(() -> CasesList.getSharedInstance().getCase("107_en") != null);
        CasesList cases = CasesList.getSharedInstance();
        cases.getCase("103_en").setFavorite(true);
        cases.getCase("102_en").setFavorite(true);
        cases.getCase("102_en").setFavorite(false);
        cases.getCase("101_en").setScore(5);

        // The app hears of the sign-in on the main looper, so the server has this user's favourites
        // and scores from another device before the app can sync.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("sync-user", null));
        String token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
        sync(token, "&favorites[0]=104&favorites[1]=102&scores[103]=9&scores[101]=2");

        SharedPreferences local = RuntimeEnvironment.getApplication().getSharedPreferences(Case.CASE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        waitForSyncPass(() -> local.getBoolean(Case.caseFavoritePropertyKey("104"), false));
        assertEquals(9, local.getInt(Case.caseScorePropertyKey("103"), Case.CASE_DEFAULT_SCORE));
        assertEquals(5, local.getInt(Case.caseScorePropertyKey("101"), Case.CASE_DEFAULT_SCORE));
        assertFalse(local.getBoolean(Case.caseFavoritePropertyKey("102"), false));
        assertTrue(cases.getCase("104_en").isCaseFavorited());

        JSONObject server = sync(token, "");
        assertEquals("[\"104\",\"103\"]", server.getJSONArray("favorites").toString());
        assertEquals(5, server.getJSONObject("scores").getInt("101"));
        assertEquals(9, server.getJSONObject("scores").getInt("103"));

        TestSupport.settle(500);
        assertEquals(1, requests.count("sync_profile.php"));

        // A favourite removed while a sync is in flight reaches the server on the next pass.
        requests.onSync = () -> cases.getCase("103_en").setFavorite(false);
        cases.getCase("101_en").setScore(6);
        waitForSyncPass(() -> requests.onSync == null);
        waitForSyncPass(() -> !sync(token, "").getJSONArray("favorites").toString().contains("103"));
        assertFalse(local.getBoolean(Case.caseFavoritePropertyKey("103"), true));
    }
}
