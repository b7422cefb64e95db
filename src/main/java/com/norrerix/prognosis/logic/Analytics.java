/*
 * Records app usage as Firebase Analytics events through one lazily created shared instance that
 * holds the FirebaseAnalytics handle. Each public method builds a Bundle of parameters and logs a
 * custom snake_case event. Eight of them (downloadCase, playCase, search, searchSuccess, browse,
 * finishCase, share, login) first call a private helper that logs a matching predefined Firebase
 * event with standard parameter keys, so one user action produces two events. Callers pass only a
 * Case or plain strings and numbers, and no call order is required beyond getting the instance.
 */
package com.norrerix.prognosis.logic;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.logic.model.Case;

public class Analytics {
    /**
     * Set on the first getSharedInstance call and returned by every later one.
     */
    private static Analytics sharedManager;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Takes the application context from PrognosisApp, so code without a Context of its own can
     * still reach the shared instance.
     */
    public static Analytics getSharedInstance() { return getSharedInstance(PrognosisApp.getAppContext()); }

    /**
     * Only the context passed on the very first call is used to build the instance; contexts
     * passed on later calls are ignored.
     */
    public static Analytics getSharedInstance(Context context) {
        if (sharedManager == null) {
            sharedManager = new Analytics(context);
        }
        return sharedManager;
    }
    public Analytics(Context context) {
        // The handle is fetched once here and reused by every logging method below.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /*
     * Firebase Specific
     */
    private void firebaseDownloadCase(String caseID, String lang)
    {
        // The language code goes into the standard CONTENT_TYPE slot of a SELECT_CONTENT event;
        // downloadCase also logs the same two values under its own keys.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, lang);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, caseID);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Logs VIEW_ITEM; the category argument is chosen by playCase, which passes the first
     * subspecialty name when the case has one.
     */
    private void firebasePlayCase(String caseID, String caseName, String coreSpecialty)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, caseID);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, caseName);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, coreSpecialty);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * SHARE event with the sharing service in CONTENT_TYPE; share passes the full case ID here,
     * not the short one.
     */
    private void firebaseShare(String caseID, String service)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, service);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, caseID);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    /**
     * Browsing a specialty maps to the standard VIEW_ITEM_LIST event, with the specialty name as
     * ITEM_CATEGORY.
     */
    private void firebaseBrowse(String specialty)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, specialty);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * SEARCH is logged when a term is submitted; the next helper logs VIEW_SEARCH_RESULTS when a
     * result is picked.
     */
    private void firebaseSearch(String search)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, search);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    private void firebaseSearchSuccess(String search)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, search);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_SEARCH_RESULTS, bundle);
    }

    /**
     * A login is reported as the standard SIGN_UP event, with the login service as SIGN_UP_METHOD.
     */
    private void firebaseLogin(String service)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, service);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    private void firebaseFinishCase(String character, int score)
    {
        Bundle bundle = new Bundle();
        // The case ID is stored in the CHARACTER parameter of POST_SCORE, and the score goes in as
        // an int.
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, character);
        bundle.putInt(FirebaseAnalytics.Param.SCORE, score);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.POST_SCORE, bundle);
    }

    /*
     * Analytics Proper
     */
    public void dashboardMessagesView()
    {
        Bundle bundle = new Bundle();
        // Logs the event with no parameters of its own.
        mFirebaseAnalytics.logEvent("dashboard_messages_view", bundle);
    }

    public void dashboardMessagesClick(String message_id)
    {
        Bundle bundle = new Bundle();
        bundle.putString("message_id", message_id);
        mFirebaseAnalytics.logEvent("dashboard_message_click", bundle);
    }

    public void otherAppClick(String app_name)
    {
        Bundle bundle = new Bundle();
        bundle.putString("app_name", app_name);
        mFirebaseAnalytics.logEvent("other_app_click", bundle);
    }

    public void inviteFriends(String via, String result)
    {
        Bundle bundle = new Bundle();
        bundle.putString("via", via);
        bundle.putString("result", result);
        mFirebaseAnalytics.logEvent("invite_friends", bundle);
    }

    public void viewProgress(String specialty, double progress)
    {
        Bundle bundle = new Bundle();
        bundle.putString("specialty", specialty);
        // Stored with putDouble, so a fractional value such as 0.5 keeps its precision.
        bundle.putDouble("progress", progress);
        mFirebaseAnalytics.logEvent("view_progress", bundle);
    }

    public void progressAutomatic(String specialty, int cases_played)
    {
        Bundle bundle = new Bundle();
        bundle.putString("specialty", specialty);
        // CasesList.reloadCases calls this once for each subspecialty and each core specialty that
        // has at least one played case.
        bundle.putInt("cases_played", cases_played);
        mFirebaseAnalytics.logEvent("progress_automatic", bundle);

    }

    public void downloadCase(String caseID, String lang)
    {
        // Standard SELECT_CONTENT event first, then the custom download_case event with the same
        // ID and language.
        firebaseDownloadCase(caseID, lang);
        Bundle bundle = new Bundle();
        bundle.putString("case_id", caseID);
        bundle.putString("lang", lang);
        mFirebaseAnalytics.logEvent("download_case", bundle);
    }

    public void playCase(Case mCase)
    {
        // ITEM_CATEGORY gets the first subspecialty's name, or the core specialty's when the case
        // lists none.
        firebasePlayCase(mCase.getCaseID(), mCase.getCaseName(), mCase.getCaseSubSpecialties().length > 0
                ? mCase.getCaseSubSpecialties()[0].specialtyName : mCase.getCaseCoreSpecialty().specialtyName);
        Bundle bundle = new Bundle();
        // The custom play_case event records the case ID and language; the standard VIEW_ITEM
        // above records ID, name and category instead.
        bundle.putString("case_id", mCase.getCaseID());
        bundle.putString("lang", mCase.getCaseLanguage());
        mFirebaseAnalytics.logEvent("play_case", bundle);
    }

    public void viewExplanationDirectly(Case mCase)
    {
        Bundle bundle = new Bundle();
        bundle.putString("case_id", mCase.getCaseID());
        bundle.putString("lang", mCase.getCaseLanguage());
        mFirebaseAnalytics.logEvent("view_explanation_directly", bundle);
    }

    public void search(String term)
    {
        // The standard SEARCH event and the custom search_cases event carry the same term.
        firebaseSearch(term);
        Bundle bundle = new Bundle();
        bundle.putString("search_term", term);
        mFirebaseAnalytics.logEvent("search_cases", bundle);
    }

    public void searchSuccess(Case mCase, String term)
    {
        // The standard event takes only the term; the custom one also ties it to the chosen case
        // and its language.
        firebaseSearchSuccess(term);
        Bundle bundle = new Bundle();
        bundle.putString("search_term", term);
        bundle.putString("case_id", mCase.getCaseID());
        bundle.putString("lang", mCase.getCaseLanguage());
        mFirebaseAnalytics.logEvent("search_success", bundle);
    }

    public void favoriteCase(Case mCase)
    {
        Bundle bundle = new Bundle();
        bundle.putString("case_id", mCase.getCaseID());
        bundle.putString("lang", mCase.getCaseLanguage());
        mFirebaseAnalytics.logEvent("favorite_case", bundle);
    }

    public void viewFavorites()
    {
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("view_favorites", bundle);
    }

    public void popupShown(String name, String result)
    {
        Bundle bundle = new Bundle();
        bundle.putString("popup_name", name);
        bundle.putString("result", result);
        mFirebaseAnalytics.logEvent("popup_shown", bundle);
    }

    public void browse(String specialty)
    {
        // The standard VIEW_ITEM_LIST event gets the name as ITEM_CATEGORY, the custom
        // browse_cases event as "specialty".
        firebaseBrowse(specialty);
        Bundle bundle = new Bundle();
        bundle.putString("specialty", specialty);
        mFirebaseAnalytics.logEvent("browse_cases", bundle);
    }

    public void finishCase(Case mCase, int score)
    {
        // The standard POST_SCORE event gets only ID and score; the custom finish_case event adds
        // the language.
        firebaseFinishCase(mCase.getCaseID(), score);
        Bundle bundle = new Bundle();
        bundle.putString("case_id", mCase.getCaseID());
        bundle.putString("lang", mCase.getCaseLanguage());
        bundle.putInt("score", score);
        mFirebaseAnalytics.logEvent("finish_case", bundle);
    }

    // Ads Analytics
    public void adLoaded(String case_id, String lang, String adSize)
    {
        Bundle bundle = new Bundle();
        bundle.putString("case_id", case_id);
        bundle.putString("lang", lang);
        bundle.putString("ad_size", adSize);
        // Every ad_loaded event carries VALUE 1, so summing VALUE counts loads; ad_failed carries
        // no VALUE.
        bundle.putInt(FirebaseAnalytics.Param.VALUE, 1);
        mFirebaseAnalytics.logEvent("ad_loaded", bundle);
    }

    public void adFailed(String case_id, String lang, String adSize)
    {
        Bundle bundle = new Bundle();
        bundle.putString("case_id", case_id);
        bundle.putString("lang", lang);
        bundle.putString("ad_size", adSize);
        mFirebaseAnalytics.logEvent("ad_failed", bundle);
    }

    public void share(Case mCase, int score, String service)
    {
        // The standard SHARE event is keyed by getFullCaseID while share_case below uses getCaseID
        // plus lang, so the two events identify the case differently.
        firebaseShare(mCase.getFullCaseID(), service);
        Bundle bundle = new Bundle();
        bundle.putString("case_id", mCase.getCaseID());
        bundle.putString("lang", mCase.getCaseLanguage());
        bundle.putInt("score", score);
        bundle.putString("service", service);
        mFirebaseAnalytics.logEvent("share_case", bundle);
    }

    public void addComment(String case_id, String lang, int rating)
    {
        Bundle bundle = new Bundle();
        bundle.putString("case_id", case_id);
        bundle.putString("lang", lang);
        // The rating is logged under the same "score" key that finish_case and share_case use.
        bundle.putInt("score", rating);
        mFirebaseAnalytics.logEvent("add_comment", bundle);
    }

    public void deleteComment()
    {
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("delete_comment", bundle);
    }

    public void login(String service)
    {
        // The standard SIGN_UP event and the custom login event carry the same service name.
        firebaseLogin(service);
        Bundle bundle = new Bundle();
        bundle.putString("service", service);
        mFirebaseAnalytics.logEvent("login", bundle);
    }

    public void logout()
    {
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("logout", bundle);
    }
}
