/*
 * Keeps the user's local settings in three SharedPreferences files. The first holds case languages
 * and the replay-case choice. The second holds the profile: profession, specialty, optional
 * workplace, email and position, plus consent and sync flags. The third holds per-popup statuses
 * and a last-shown time. The constructor loads profession and specialty catalogs from raw JSON
 * into maps keyed by each item's "key", so stored profile keys can be resolved to display fields.
 * Saving a profile marks it unsynced and pushes profession, specialty and languages to Firebase
 * Analytics. canShowPopup gates popups on a played-case threshold, time intervals and the status
 * that setPopupStatus writes.
 */
package com.norrerix.prognosis.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrerix.api.NorreRixAPI;
import com.norrerix.prognosis.Config;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSettings {
    private static String USER_PROFILE_SYNCED_KEY = "user_profile_synced";
    private static String USER_PROFESSION_KEY = "user_profession";
    private static String USER_SPECIALTY_KEY = "user_specialty";
    private static String USER_WORKPLACE_KEY = "user_workplace";
    private static String USER_EMAIL_KEY = "user_email";
    private static String USER_CURRENT_POSITION_KEY = "user_current_position";
    private static String USER_GDPR_AGREED = "user_gdpr_agreed";
    private static String USER_LANGUAGES_KEY = "user_languages";
    private static String USER_REPLAY_CASE_KEY = "user_replay_case";
    private static String POPUP_LAST_SHOWN_TIME = "popup_last_shown_time";

    /**
     * Replay-case values stored under the replay key; NOT_SELECTED is what getUserReplayCase
     * returns when nothing has been saved.
     */
    public static final int REPLAY_CASE_STATUS_NOT_SELECTED = 0;
    public static final int REPLAY_CASE_STATUS_REPLAY = 1;
    public static final int REPLAY_CASE_STATUS_SHOW_EXPLANATION = 2;

    /**
     * Popup status values stored per popup key in popupSettings and read back by canShowPopup.
     */
    public static final int POPUP_STATUS_NOT_SHOWN = 0;
    public static final int POPUP_STATUS_DISMISSED = 1;
    public static final int POPUP_STATUS_AGREED = 2;
    public static final int POPUP_STATUS_REMIND_LATER = 3;

    /**
     * Created lazily by getSharedInstance; the constructor is also public, and every instance
     * reads the same preference files.
     */
    private static UserSettings sharedInstance;

    /**
     * Field initializers run before the constructor body, so the preference lookups below can use
     * this context.
     */
    private Context context = PrognosisApp.getAppContext();
    private SharedPreferences userSettings;
    private SharedPreferences profileSettings;
    private SharedPreferences popupSettings;

    /**
     * Catalogs keyed by each item's "key"; they stay empty when loading fails.
     */
    private HashMap<String, JSONObject> allProfessions;
    private HashMap<String, JSONObject> allSpecialties;

    /**
     * The first call builds the instance, which reads both raw JSON catalogs; later calls return
     * that same object.
     */
    public static UserSettings getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new UserSettings();
        }
        return sharedInstance;
    }

    public UserSettings() {
        userSettings = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
        profileSettings = context.getSharedPreferences("profile_settings", Context.MODE_PRIVATE);
        popupSettings = context.getSharedPreferences("popup_settings", Context.MODE_PRIVATE);
        allProfessions = readProfileItemJSON(R.raw.professions, "professions");
        allSpecialties = readProfileItemJSON(R.raw.specialties, "subspecialties");
    }

    /**
     * Flattens a JSON object whose rootKey value maps category names to arrays of items into one
     * map keyed by each item's "key" string; category names are dropped. Example:
     * {"professions":{"A":[{"key":"gp","text":"GP"}]}} yields gp -> that item. When the same key
     * appears twice, the item read last wins. On any error the exception goes to Crashlytics and
     * the map keeps whatever was added before the failure.
     */
    private HashMap<String, JSONObject> readProfileItemJSON(int rawId, String rootKey) {
        HashMap<String, JSONObject> items = new HashMap<String, JSONObject>();
        try {
            JSONObject json = NorreRixAPI.getSharedInstance().readJSONObject(rawId).getJSONObject(rootKey);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String categoryName = keys.next();
                JSONArray itemsInCategory = json.getJSONArray(categoryName);
                for (int i = 0; i < itemsInCategory.length(); i++) {
                    JSONObject item = itemsInCategory.getJSONObject(i);
                    items.put(item.getString("key"), item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return items;
    }

    /**
     * Replaces the language set and the replay status in one apply, which updates memory at once
     * and writes to disk in the background.
     */
    public void saveUserSettings(Set<String> caseLanguages, int replayCaseStatus) {
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putStringSet(USER_LANGUAGES_KEY, caseLanguages);
        editor.putInt(USER_REPLAY_CASE_KEY, replayCaseStatus);
        editor.apply();
    }

    public void saveUserReplayCaseSetting(int replayCaseStatus) {
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putInt(USER_REPLAY_CASE_KEY, replayCaseStatus);
        editor.apply();
    }

    /**
     * A saved set, even an empty one, is returned as it is; otherwise a default is computed on
     * each call and never stored.
     */
    public Set<String> getUserLanguages() {
        if (userSettings.contains(USER_LANGUAGES_KEY)) {
            return userSettings.getStringSet(USER_LANGUAGES_KEY, new HashSet<String>());
        } else {
            // Default is the device locale's language when it is listed in R.array.language_codes,
            // else "en". Example: locale "de" with "de" listed gives {"de"}; an unlisted "xx"
            // gives {"en"}.
            HashSet<String> languages = new HashSet<String>();
            String[] supportedLanguageCodes = context.getResources().getStringArray(R.array.language_codes);
            String userLanguage = Locale.getDefault().getLanguage();
            for (int i = 0; i < supportedLanguageCodes.length; i++) {
                if (supportedLanguageCodes[i].equals(userLanguage)) {
                    languages.add(supportedLanguageCodes[i]);
                    break;
                }
            }

            if (languages.size() == 0) {
                languages.add("en");
            }

            return languages;
        }
    }

    public int getUserReplayCase() {
        return userSettings.getInt(USER_REPLAY_CASE_KEY, REPLAY_CASE_STATUS_NOT_SELECTED);
    }

    /**
     * Profession and specialty are sent only when stored and non-empty; the language set is always
     * sent, comma-joined, such as "en,de".
     */
    public void setFirebaseUserProperties() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(PrognosisApp.getAppContext());
        String userProfession = getUserProfessionKey();
        if (userProfession != null && !userProfession.isEmpty()) {
            firebaseAnalytics.setUserProperty("profession", userProfession);
        }
        String userSpecialty = getUserSpecialtyKey();
        if (userSpecialty != null && !userSpecialty.isEmpty()) {
            firebaseAnalytics.setUserProperty("specialty", userSpecialty);
        }
        firebaseAnalytics.setUserProperty("case_languages", TextUtils.join(",", getUserLanguages()));
    }

    /**
     * Profession and specialty are required: if either is null or empty, nothing is written and
     * false is returned. Optional fields that are blank are removed rather than stored empty, so
     * their getters return null.
     */
    public boolean setUserProperties(String profession, String specialty, String workplace, String email, String currentPosition) {
        if (profession == null || profession.isEmpty() || specialty == null || specialty.isEmpty()) return false;

        SharedPreferences.Editor editor = profileSettings.edit();
        editor.putString(USER_PROFESSION_KEY, profession);
        editor.putString(USER_SPECIALTY_KEY, specialty);
        if (workplace != null && !workplace.isEmpty()) {
            editor.putString(USER_WORKPLACE_KEY, workplace);
        } else {
            editor.remove(USER_WORKPLACE_KEY);
        }
        if (email != null && !email.isEmpty()) {
            editor.putString(USER_EMAIL_KEY, email);
        } else {
            editor.remove(USER_EMAIL_KEY);
        }
        if (currentPosition != null && !currentPosition.isEmpty()) {
            editor.putString(USER_CURRENT_POSITION_KEY, currentPosition);
        } else {
            editor.remove(USER_CURRENT_POSITION_KEY);
        }
        // Saving a profile also records GDPR agreement and clears the synced flag, so
        // isProfileSynced reports false until setProfileSynced(true) is called.
        editor.putBoolean(USER_GDPR_AGREED, true);
        editor.putBoolean(USER_PROFILE_SYNCED_KEY, false);
        editor.apply();
        // apply() has already updated the in-memory preferences, so the getters called here see
        // the values just saved.
        setFirebaseUserProperties();
        return true;
    }

    /**
     * Builds a comma-separated keyword string from specialty, profession, case id and case
     * language, skipping any that are null or empty, then appends a fixed flag. Example: specialty
     * "cardio", no profession, case "42", language "en" gives
     * "specialty:cardio,case_id:42,case_lang:en,admob_integrated:true".
     */
    public String getMoPubKeywords(String caseId, String caseLanguage) {
        List<String> keywords = new ArrayList<String>();
        String userSpecialty = getUserSpecialtyKey();
        if (userSpecialty != null && !userSpecialty.isEmpty()) {
            keywords.add("specialty:" + userSpecialty);
        }
        String userProfession = getUserProfessionKey();
        if (userProfession != null && !userProfession.isEmpty()) {
            keywords.add("profession:" + userProfession);
        }
        if (caseId != null && !caseId.isEmpty()) {
            keywords.add("case_id:" + caseId);
        }
        if (caseLanguage != null && !caseLanguage.isEmpty()) {
            keywords.add("case_lang:" + caseLanguage);
        }

        keywords.add("admob_integrated:true");

        return TextUtils.join(",", keywords);
    }

    public boolean isProfileSynced() {
        return profileSettings.getBoolean(USER_PROFILE_SYNCED_KEY, false);
    }

    public boolean isGDPRAgreed() {
        return profileSettings.getBoolean(USER_GDPR_AGREED, false);
    }

    public void setProfileSynced(boolean isSynced) {
        SharedPreferences.Editor editor = profileSettings.edit();
        editor.putBoolean(USER_PROFILE_SYNCED_KEY, isSynced);
        editor.apply();
    }

    public String getUserProfessionKey() {
        return profileSettings.getString(USER_PROFESSION_KEY, null);
    }

    public String getUserSpecialtyKey() {
        return profileSettings.getString(USER_SPECIALTY_KEY, null);
    }

    public String getUserWorkplace() {
        return profileSettings.getString(USER_WORKPLACE_KEY, null);
    }

    public String getUserEmail() {
        return profileSettings.getString(USER_EMAIL_KEY, null);
    }

    public String getUserCurrentPosition() {
        return profileSettings.getString(USER_CURRENT_POSITION_KEY, null);
    }

    public String getUserProfessionName() {
        return getUserProfessionOption("text");
    }

    /**
     * Looks up the stored profession key in the catalog and returns the named field of its item.
     * Returns null when no profession is stored or the key is not in the catalog; optString gives
     * an empty string when the item lacks the field.
     */
    public String getUserProfessionOption(String key) {
        String userProfession = getUserProfessionKey();
        if (userProfession == null) {
            return null;
        }
        if (!allProfessions.containsKey(userProfession)) {
            return null;
        }
        return allProfessions.get(userProfession).optString(key);
    }

    public String getUserSpecialtyName() {
        return getUserSpecialtyOption("text");
    }

    /**
     * Same lookup for the specialty, against the catalog loaded from the "subspecialties" root.
     */
    public String getUserSpecialtyOption(String key) {
        String userSpecialty = getUserSpecialtyKey();
        if (userSpecialty == null) {
            return null;
        }
        if (!allSpecialties.containsKey(userSpecialty)) {
            return null;
        }
        return allSpecialties.get(userSpecialty).optString(key);
    }

    /**
     * A popup that has never been given a status reads as NOT_SHOWN.
     */
    public int getPopupStatus(String popupKey) {
        return popupSettings.getInt(popupKey, POPUP_STATUS_NOT_SHOWN);
    }

    /**
     * Stores the status, then reports it to analytics by name. A value outside the four constants
     * is stored as given but reported as "not_shown"; REMIND_LATER is reported as "show_later".
     */
    public void setPopupStatus(String popupKey, int status) {
        SharedPreferences.Editor editor = popupSettings.edit();
        editor.putInt(popupKey, status);
        editor.apply();
        String statusString;
        switch (status) {
            case POPUP_STATUS_NOT_SHOWN:
            default:
                statusString = "not_shown";
                break;
            case POPUP_STATUS_DISMISSED:
                statusString = "dismissed";
                break;
            case POPUP_STATUS_AGREED:
                statusString = "agreed";
                break;
            case POPUP_STATUS_REMIND_LATER:
                statusString = "show_later";
                break;
        }
        Analytics.getSharedInstance().popupShown(popupKey, statusString);
    }

    /**
     * Records the current time in whole seconds since the epoch; canShowPopup measures all its
     * intervals from this value.
     */
    public void setPopupShown() {
        long currentTime = Calendar.getInstance().getTime().getTime() / 1000;
        SharedPreferences.Editor editor = popupSettings.edit();
        editor.putLong(POPUP_LAST_SHOWN_TIME, currentTime);
        editor.apply();
    }

    /**
     * Checks run in order, and the first one that fails returns false: enough played cases, then
     * enough seconds since any popup was last shown (the remote-config interval and a fixed
     * floor), then this popup's own status.
     */
    public boolean canShowPopup(String popupKey) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        int totalPlayedCases = CasesList.getSharedInstance().totalCasesPlayed;
        // Example: with a threshold of 5 and 3 cases played, no popup is allowed.
        if (remoteConfig.getLong(Config.FIREBASE_REMOTE_CONFIG_KEY_NUMBER_OF_PLAYED_CASES_FOR_POPUPS) > totalPlayedCases) {
            return false;
        }

        // With no recorded time the start is 0, so the elapsed seconds equal the current epoch
        // seconds and both interval checks pass.
        long lastPopupShownTime = popupSettings.getLong(POPUP_LAST_SHOWN_TIME, 0);
        long currentTime = Calendar.getInstance().getTime().getTime() / 1000;
        long secondsSinceLastShown = currentTime - lastPopupShownTime;
        if (secondsSinceLastShown < remoteConfig.getLong(Config.FIREBASE_REMOTE_CONFIG_KEY_SECONDS_BETWEEN_POPUPS)) {
            return false;
        }
        // never show popups less than five minutes apart
        if (secondsSinceLastShown < 300) {
            return false;
        }

        int popupStatus = getPopupStatus(popupKey);
        // Dismissed and agreed popups are never shown again. Remind-later popups wait the reminder
        // interval, measured from the last time any popup was shown, not from when this status was
        // set.
        switch (popupStatus) {
            case POPUP_STATUS_DISMISSED:
            case POPUP_STATUS_AGREED:
                return false;
            case POPUP_STATUS_REMIND_LATER:
                return (secondsSinceLastShown >= remoteConfig.getLong(Config.FIREBASE_REMOTE_CONFIG_KEY_SECONDS_BETWEEN_REMINDERS));
            case POPUP_STATUS_NOT_SHOWN:
            default:
                return true;
        }
    }

}
