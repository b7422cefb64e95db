/*
 * Holds the catalogue entry for one case, parsed from a JSON object, and derives its full ID (ID
 * plus language) and its image file names. It also reads and writes the user's state for the case:
 * score and favourite live in the "cases" SharedPreferences under keys built from the short case
 * ID, so every language variant of a case shares them. Each change is announced by a local
 * broadcast carrying that ID. Download state comes from hash checks through NorreRixAPI.
 * getCaseDetailed loads the case's JSON file into a CaseDetailed.
 */
package com.norrerix.prognosis.logic.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrerix.api.NorreRixAPI;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.api.UserSyncAPI;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.logic.Analytics;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sorts ascending by first-enabled time. compareTo casts its argument to Case, so comparing
 * against any other type throws ClassCastException.
 */
public class Case implements Comparable, Serializable {

    public static String CASE_PREFERENCES_NAME = "cases";
    
    public static String CASE_PROPERTY_UPDATED_BROADCAST = "case_property_updated";
    public static String CASE_PROPERTY_UPDATED_BROADCAST_FULL_CASE_ID_PROPERTY = "full_case_id";
    public static String CASE_PROPERTY_UPDATED_BROADCAST_CASE_ID_PROPERTY = "case_id";

    public static String INTENT_EXTRA_CASE = "case_intent_extra";
    public static String INTENT_EXTRA_SHOW_RESULTS_DIRECTLY = "show_results_directly_intent_extra";
    public static String INTENT_EXTRA_SPECIALTY = "specialty_intent_extra";

    /**
     * Sentinel for "never played": getScore returns it when nothing is stored, and isCasePlayed
     * compares against it. setScore only stores values above the current score, so a first score
     * must be greater than -10 to be kept.
     */
    public static int CASE_DEFAULT_SCORE = -10;

    private String caseID = "";
    private String full_case_id = "";
    private String caseName = "";
    private String caseLanguage = "";
    private String caseJsonFile = "";
    private String caseMenuImage = "";
    private String caseExamineImage = "";
    private String caseCoreSpecialty = "";
    private Specialty[] caseSubSpecialties = new Specialty[0];
    private String caseDisease = "";
    private long caseLastModified = 0;
    private long caseCreatedTime = 0;
    private long caseFirstEnabledTime = 0;
    private boolean caseMainMenu = false;
    private String[] caseOldCaseIDs = new String[0];
    private String caseJsonFileHash = "";
    private String caseMenuImageHash = "";
    private String caseExamineImageHash = "";



    /**
     * constructor
     */
    public Case(JSONObject jsonObj) {

        // Keys are read in order. The first missing or mistyped key stops parsing and is reported
        // to Crashlytics instead of thrown. Later fields keep their defaults ("", 0 or an empty
        // array).
        try {
            this.caseID = jsonObj.getString("id");

            this.caseName = jsonObj.getString("name");
            this.caseLanguage = jsonObj.getString("lang");
            this.caseJsonFile = jsonObj.getString("json_file");

            this.caseCoreSpecialty = jsonObj.getString("specialty");

            JSONArray subSpecJson = jsonObj.getJSONArray("subspecialties");
            caseSubSpecialties = new Specialty[subSpecJson.length()];
            for (int i = 0; i < subSpecJson.length(); i++) {
                caseSubSpecialties[i] = new Specialty(subSpecJson.getString(i), false);
            }

            this.caseDisease = jsonObj.getString("disease");
            this.caseLastModified = jsonObj.getLong("last_modified_time");
            this.caseCreatedTime = jsonObj.getLong("created_time");
            this.caseFirstEnabledTime = jsonObj.getLong("first_enabled_time");

            this.caseMainMenu = jsonObj.getBoolean("main_menu");

            // old_ids is the only optional key. When it is absent the case has no legacy IDs, and
            // the legacy score lookup in getScore finds nothing.
            if (jsonObj.has("old_ids")) {
                JSONArray oldCaseIDsJson = jsonObj.getJSONArray("old_ids");
                caseOldCaseIDs = new String[oldCaseIDsJson.length()];
                for (int i = 0; i < oldCaseIDsJson.length(); i++) {
                    caseOldCaseIDs[i] = oldCaseIDsJson.getString(i);
                }
            } else {
                caseOldCaseIDs = new String[0];
            }

            // Example: id "abc" with lang "fr" gives full ID "abc_fr", menu image "abc.png"
            // (shared by all languages) and examine image "abc_fr.png" (one per language). If an
            // earlier key fails, these derived names stay "".
            this.full_case_id = this.caseID + "_" + this.caseLanguage;
            this.caseMenuImage = this.caseID + ".png";
            this.caseExamineImage = this.full_case_id + ".png";
            caseJsonFileHash = jsonObj.getString("json_hash");
            caseExamineImageHash = jsonObj.getString("examine_image_hash");
            caseMenuImageHash = jsonObj.getString("menu_image_hash");

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Public Methods
    public String getCaseID() { return caseID; }
    public String getFullCaseID() { return full_case_id; }
    public String getCaseJsonFile() { return caseJsonFile; }
    public String getCaseName() { return caseName; }
    public String getCaseMenuImage() { return caseMenuImage; }
    public String getCaseExamineImage() { return caseExamineImage; }
    /**
     * Builds a new Specialty on each call with the flag true, while sub-specialties are built with
     * false.
     */
    public Specialty getCaseCoreSpecialty() { return new Specialty(caseCoreSpecialty, true); }
    public String getCaseDisease() { return caseDisease; }
    public long getCaseLastModified() { return caseLastModified; }
    public long getCaseCreatedTime() { return caseCreatedTime; }
    public long getCaseFirstEnabledTime() { return caseFirstEnabledTime; }
    public boolean isCaseMainMenu() { return caseMainMenu; }
    public String getCaseJsonFileHash() { return caseJsonFileHash; }
    public String getCaseMenuImageHash() { return caseMenuImageHash; }
    public String getCaseExamineImageHash() { return caseExamineImageHash; }


    public String getCaseLanguage() { return caseLanguage; }
    /**
     * Picks the coloured flag when the case files validate and the gray flag otherwise. Any
     * language other than es, fr, it or pt falls back to the English flag. Each call re-runs both
     * file hash checks.
     */
    public int getCaseLanguageFlag() {

        if( isCaseDownloaded() ) {
            if (caseLanguage.equals("es"))
                return R.drawable.flag_es;
            else if (caseLanguage.equals("fr"))
                return R.drawable.flag_fr;
            else if (caseLanguage.equals("it"))
                return R.drawable.flag_it;
            else if (caseLanguage.equals("pt"))
                return R.drawable.flag_pt;
            else
                return R.drawable.flag_en;
        } else {
            if (caseLanguage.equals("es"))
                return R.drawable.flag_es_gray;
            else if (caseLanguage.equals("fr"))
                return R.drawable.flag_fr_gray;
            else if (caseLanguage.equals("it"))
                return R.drawable.flag_it_gray;
            else if (caseLanguage.equals("pt"))
                return R.drawable.flag_pt_gray;
            else
                return R.drawable.flag_en_gray;
        }
    }

    public Specialty[] getCaseSubSpecialties() { return caseSubSpecialties; }

    public boolean isCasePlayed() {
        return getScore() != CASE_DEFAULT_SCORE;
    }

    /**
     * Both the examine image and the JSON file must match their hashes; the menu image is not
     * checked. The && short-circuits, so the JSON file is not validated when the image check
     * fails.
     */
    public boolean isCaseDownloaded() {
        return (
                NorreRixAPI.getSharedInstance().validateFile(caseExamineImage, caseExamineImageHash)
                &&
                NorreRixAPI.getSharedInstance().validateFile(caseJsonFile, caseJsonFileHash)
                );
    }
    public boolean isCaseDownloading() {
        return  PrognosisAPI.getSharedInstance().isCaseDownloading(this.full_case_id);
    }


    /**
     * Keyed by the short case ID, so favouriting one language variant favourites them all.
     */
    public boolean isCaseFavorited() {

        SharedPreferences preferences = PrognosisApp.getAppContext()
                .getSharedPreferences(CASE_PREFERENCES_NAME, Context.MODE_PRIVATE);

        return preferences.getBoolean(caseFavoritePropertyKey(caseID), false);
    }
    public void setFavorite(boolean isFavorite) {

        SharedPreferences preferences = PrognosisApp.getAppContext()
                .getSharedPreferences(CASE_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(caseFavoritePropertyKey(caseID), isFavorite);

        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // listeners that re-query isCaseFavorited on the broadcast see the new value.
        editor.apply();

        sendCasePropertyBroadcast(false);

        // Favouriting logs analytics and flags the user data for a later sync. Unfavouriting
        // instead asks the sync API to remove the ID from favourites.
        if( isFavorite )
        {
           Analytics.getSharedInstance().favoriteCase(this);
           UserSyncAPI.getSharedInstance().setNeedsSyncing();

        }
        else
        {
            UserSyncAPI.getSharedInstance().removeFromFavorites(getCaseID());

        }

    }

    /**
     * Keeps only the best score. Example: with 6 stored, setScore(5) does nothing and sends no
     * broadcast, while setScore(8) stores 8. A score found only under a legacy old ID also counts
     * as the current score here.
     */
    public void setScore(int score) {

        if(score > getScore()) {

            SharedPreferences preferences = PrognosisApp.getAppContext()
                    .getSharedPreferences(CASE_PREFERENCES_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(caseScorePropertyKey(caseID), score);

            editor.apply();
            sendCasePropertyBroadcast(false);
            UserSyncAPI.getSharedInstance().setNeedsSyncing();
        }
    }

    /**
     * The flag decides which extra key is sent, so receivers must check for both keys. In the code
     * shown it is always called with false, which sends the short case ID.
     */
    private void sendCasePropertyBroadcast(boolean fullCaseID) {

        Intent intent = new Intent();
        intent.setAction(CASE_PROPERTY_UPDATED_BROADCAST);

        if (fullCaseID)
            intent.putExtra(CASE_PROPERTY_UPDATED_BROADCAST_FULL_CASE_ID_PROPERTY, getFullCaseID());
        else
            intent.putExtra(CASE_PROPERTY_UPDATED_BROADCAST_CASE_ID_PROPERTY, getCaseID());

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PrognosisApp.getAppContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    public int getScore() {

        SharedPreferences preferences = PrognosisApp.getAppContext()
                .getSharedPreferences(CASE_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // contains() is checked first so that a missing key falls through to the legacy lookup
        // rather than returning the default at once.
        if (preferences.contains(caseScorePropertyKey(caseID)))
            return preferences.getInt(caseScorePropertyKey(caseID), CASE_DEFAULT_SCORE);

        // Fall back to scores stored under the case's old IDs
        SharedPreferences oldPreferences = PrognosisApp.getAppContext()
                .getSharedPreferences("case_scores", Context.MODE_PRIVATE);

        for (int i = 0; i < caseOldCaseIDs.length; i++) {
            // The legacy "case_scores" store keys scores by old ID plus ".json". Old IDs are tried
            // in array order and the first hit wins. Example: old_ids ["a","b"] checks "a.json",
            // then "b.json".
            String oldCaseID = caseOldCaseIDs[i] + ".json";
            if (oldPreferences.contains(oldCaseID))
                return oldPreferences.getInt(oldCaseID, CASE_DEFAULT_SCORE);
        }

        return CASE_DEFAULT_SCORE;
    }

    public int getRating() {

        // An unplayed case (-10) maps to rating 0 through the thresholds in getRatingForScore.
        return CaseDetailed.getRatingForScore(this.getScore());
    }

    /**
     * Errors from reading the file propagate to the caller. Errors while parsing its contents are
     * absorbed inside the CaseDetailed constructor.
     */
    public CaseDetailed getCaseDetailed() throws Exception {
        return new CaseDetailed(this, NorreRixAPI.getSharedInstance().readJSONObject(this.caseJsonFile));
    }

    /**
     * Example: caseID "abc" gives "case_score_abc" and "case_favorite_abc".
     */
    public static String caseScorePropertyKey(String caseID) { return "case_score_" + caseID; }
    public static String caseFavoritePropertyKey(String caseID) { return "case_favorite_" + caseID; }

    @Override
    public int compareTo(Object o) {
        return Long.compare(caseFirstEnabledTime, ((Case)o).getCaseFirstEnabledTime());
    }
}
