/*
 * Keeps the signed-in user's favorites, case scores and profile in step with the server from one
 * background thread that calls sync every SYNC_INTERVAL seconds. Callers only mark work:
 * setNeedsSyncing and removeFromFavorites raise a flag, and the next pass posts local favorites,
 * queued removals and scores, merges the reply into the case preferences and broadcasts each
 * changed case. An auth listener keeps userLogged current, which gates the data sync; the profile
 * sync instead depends on an email and an unsynced profile in UserSettings. Merging only raises
 * scores and only adds favorites.
 */
package com.norrerix.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.UserSettings;
import com.norrerix.prognosis.logic.model.Case;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSyncAPI {
    private static UserSyncAPI sharedInstance;
    private static String USER_SYNC_URL = PrognosisAPI.API_ENDPOINT_URL + "sync.php";
    private static String PROFILE_SYNC_URL = PrognosisAPI.API_ENDPOINT_URL + "sync_profile.php";
    /**
     * Seconds between passes; the loop sleeps SYNC_INTERVAL * 1000 ms, 15000 ms at 15.
     */
    private static int SYNC_INTERVAL = 15;

    private boolean userLogged;
    /**
     * Set by callers and on failures, cleared when a data sync starts; syncData does nothing while
     * it is false.
     */
    private boolean needsSyncing;
    /**
     * Last ID token seen; syncData refreshes it before each request and sends it as the token
     * parameter.
     */
    private String userToken;
    private boolean isSyncing;
    private boolean isProfileSyncing;
    /**
     * Case IDs unfavorited locally and not yet sent in a successful sync; removeFromFavorites
     * appends to it and syncData trims it from the front.
     */
    private List<String> favoritesRemoved;

    public UserSyncAPI() {
        userLogged = false;
        needsSyncing = false;
        userToken = "";
        isSyncing = false;
        isProfileSyncing = false;

        // Tracks sign-in state. userLogged becomes true only once the token arrives; each data
        // sync then asks for the token again, as it expires after about an hour.
        FirebaseAuth.getInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if(user != null) {
                    user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                userLogged  = true;
                                userToken = task.getResult().getToken();
                            }
                        }
                    });
                } else {
                    userLogged = false;
                }
            }
        });

        // Synchronized because removeFromFavorites and the sync thread use it from different
        // threads.
        favoritesRemoved = Collections.synchronizedList(new ArrayList<String>());

        // Set at start so the first pass after sign-in sends local state.
        needsSyncing = true;
        Thread syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop ends only when an exception escapes sync or the sleep, after which
                    // this instance runs no further passes.
                    while (true) {
                        sync();

                        Thread.sleep(SYNC_INTERVAL * 1000);
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();

                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }
        });

        syncThread.start();



    }

    /**
     * Built on first use; that call registers the auth listener and starts the sync thread.
     */
    public static UserSyncAPI getSharedInstance(){
        if (sharedInstance == null)
            sharedInstance = new UserSyncAPI();

        return sharedInstance;
    }

    public void setNeedsSyncing() {
        needsSyncing = true;
    }

    /**
     * The ID is queued and the flag set; it reaches the server on the next pass, up to
     * SYNC_INTERVAL seconds later.
     */
    public void removeFromFavorites(final String caseID) {
        favoritesRemoved.add(caseID);
        setNeedsSyncing();
    }

    private void sync()
    {
        // Both run in turn on the sync thread, so a slow data request delays the profile sync.
        syncData();
        syncProfile();

    }

    /**
     * Skipped when the profile is already synced or no email is set; otherwise only the non-null
     * fields are posted, and the synced mark is set only on an ok reply, so a failed pass retries
     * on every interval.
     */
    private void syncProfile() {
        if(isProfileSyncing)
            return;

        if(UserSettings.getSharedInstance().isProfileSynced())
            return;

        String email = UserSettings.getSharedInstance().getUserEmail();

        if (email == null)
            return;

        isProfileSyncing = true;

        ContentValues syncProfileParams = new ContentValues();

        String workplace = UserSettings.getSharedInstance().getUserWorkplace();
        String current_position = UserSettings.getSharedInstance().getUserCurrentPosition();
        String profession = UserSettings.getSharedInstance().getUserProfessionKey();
        String specialty = UserSettings.getSharedInstance().getUserSpecialtyKey();

        syncProfileParams.put("email", email);

        if (workplace != null)
            syncProfileParams.put("workplace", workplace);
        if (current_position != null)
            syncProfileParams.put("current_position", current_position);
        if (profession != null)
            syncProfileParams.put("profession", profession);
        if (specialty != null)
            syncProfileParams.put("specialty", specialty);

        syncProfileParams.put("gdpr_agreed", UserSettings.getSharedInstance().isGDPRAgreed());

        try {
            JSONObject response = NorreRixAPI.getSharedInstance().callAPIJSONObject(NorreRixAPI.HTTP_METHOD_POST, PROFILE_SYNC_URL, syncProfileParams);

            if (response.optBoolean("ok", false))
                UserSettings.getSharedInstance().setProfileSynced(true);

        } catch (Exception exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        isProfileSyncing = false;
    }

    /**
     * Runs only when flagged, signed in and not already running. The flag is cleared when the
     * request starts, so a change made while it runs flags the next pass, and set again on
     * failure, so failures retry on every interval.
     */
    private void syncData() {
        if (!needsSyncing)
            return;

        if (!userLogged)
            return;

        if (isSyncing)
            return;

        isSyncing = true;
        needsSyncing = false;

        // Snapshots taken before the request; local changes after this point go in the next pass.
        String[] favoriteCases = CasesList.getSharedInstance().getFavoriteIDs();
        HashMap<String,Integer> caseScores = CasesList.getSharedInstance().getCaseScores();
        // The removals this request sends; ones added while it runs stay queued for the next pass.
        List<String> removedSent = new ArrayList<>(favoritesRemoved);

        ContentValues params = new ContentValues();

        for (int i = 0;i<favoriteCases.length;i++) {
            // Sent as indexed form keys, e.g. favorites[0] and favorites[1] for two favorites.
            params.put("favorites[" + i + "]", favoriteCases[i]);
        }

        for (int i = 0;i<removedSent.size();i++) {
            params.put("favorites_removed[" + i + "]", removedSent.get(i));
        }

        for (Map.Entry<String,Integer> entry : caseScores.entrySet())
        {
            // Each score is keyed by its case ID, as scores[id].
            params.put("scores[" + entry.getKey() + "]", entry.getValue());
        }

        try {
            // getIdToken(false) gives the cached token while it is valid and a new one after.
            userToken = Tasks.await(FirebaseAuth.getInstance().getCurrentUser().getIdToken(false)).getToken();
            params.put("token", userToken);
            JSONObject response = NorreRixAPI.getSharedInstance().callAPIJSONObject(NorreRixAPI.HTTP_METHOD_POST, USER_SYNC_URL, params);

            // Cases with update status
            List<String> updatedCases = new ArrayList<>();

            SharedPreferences sp = PrognosisApp.getAppContext().getSharedPreferences(Case.CASE_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // Write case points
            Object scoresObject = response.get("scores");
            // A scores value of any other type leaves local scores untouched.
            if(scoresObject instanceof JSONObject) {
                JSONObject scores = (JSONObject)scoresObject;
                Iterator<String> iterator = scores.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    int currentScore = scores.getInt(key);
                    int prevScore = sp.getInt(Case.caseScorePropertyKey(key), Case.CASE_DEFAULT_SCORE);
                    // Only a higher server score replaces the local one: local 5 with server 3
                    // keeps 5, while server 7 writes 7 and marks the case updated.
                    if (currentScore > prevScore) {
                        editor.putInt(Case.caseScorePropertyKey(key), currentScore);
                        updatedCases.add(key);
                    }
                }
            }

            // Write favorite status
            JSONArray favorites = response.getJSONArray("favorites");
            for (int i = 0;i<favorites.length();i++) {
                String caseID = favorites.getString(i);

                boolean currentFavoriteStatus = sp.getBoolean(Case.caseFavoritePropertyKey(caseID), false);
                // Server favorites are only ever added locally; this loop never clears a local
                // favorite, and skips one whose removal is still queued.
                if (!currentFavoriteStatus && !favoritesRemoved.contains(caseID))
                {
                    editor.putBoolean(Case.caseFavoritePropertyKey(caseID), true);
                    updatedCases.add(caseID);
                }
            }

            editor.apply();

            // Removes exactly the entries sent, which are the oldest because new ones are
            // appended; reached only on success, so after a failure the whole queue is sent again.
            favoritesRemoved.subList(0, removedSent.size()).clear();

            // Notify of update
            for (int i = 0;i<updatedCases.size();i++) {
                String caseID = updatedCases.get(i);
                Intent intent = new Intent();
                intent.setAction(Case.CASE_PROPERTY_UPDATED_BROADCAST);
                intent.putExtra(Case.CASE_PROPERTY_UPDATED_BROADCAST_CASE_ID_PROPERTY, caseID);
                // The extra holds the ID as the server gave it, under the CASE_ID key rather than
                // the full-ID key that downloadCase uses.
                LocalBroadcastManager.getInstance(PrognosisApp.getAppContext()).sendBroadcast(intent);
            }
        } catch (Exception exception) {
            // Sets the flag again so the next interval retries.
            needsSyncing = true;

            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        // Cleared on both paths so the next flagged pass can run.
        isSyncing = false;
    }
}
