/*
 * Keeps a local JSON catalogue of cases in step with the server, downloads single cases, and
 * fetches, posts and deletes case comments. A lazily built shared instance loads the cached
 * catalogue from CASES_FILE and starts an immediate refresh. refreshCases sends the stored
 * last-call time, applies the disabled and modified cases from the reply to casesJSON on a worker
 * thread, rewrites the file and reloads CasesList. Refresh status and progress go out as local
 * broadcasts, and in-progress case downloads are tracked in downloadingCases. Comment actions
 * report STARTED, FAILED or SUCCESS to the caller's Handler through Message.arg1.
 */
package com.norrerix.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrerix.prognosis.Config;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Case;
import com.norrerix.prognosis.logic.model.CaseComment;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrognosisAPI {
    // The system property prognosis.api_url points the app at another server (the stand-in in stubs/).
    public static String API_ENDPOINT_URL = System.getProperty("prognosis.api_url", "https://www.prognosisapp.com/api5/");

    /**
     * Built once at class load from API_ENDPOINT_URL, so a later change to API_ENDPOINT_URL leaves
     * these URLs as they were, while the download paths below read API_ENDPOINT_URL at call time.
     */
    private static String CASES_LIST_API = API_ENDPOINT_URL + "cases.php";
    private static String CASE_COMMENTS_API = API_ENDPOINT_URL + "get_case_comments.php";
    private static String ADD_CASE_COMMENT_API = API_ENDPOINT_URL + "add_case_comment.php";
    private static String DELETE_CASE_COMMENT_API = API_ENDPOINT_URL + "delete_case_comment.php";
    public static String GEO_LOCATION_API = API_ENDPOINT_URL + "geo.php";

    /**
     * Preference key for the timestamp, in seconds, of the last fully successful refresh; the same
     * name is also the request parameter that carries it.
     */
    private static String LAST_API_CALL_KEY = "last_api_call";

    public static String CASES_REFRESH_STATUS_UPDATED_BROADCAST = "com.norrerix.prognosis.cases_refresh_status_updated";
    public static String CASES_REFRESH_PROGRESS_BROADCAST = "com.norrerix.prognosis.cases_refresh_progress";
    /**
     * Intent extra holding a double from 0.0 to 1.0 in CASES_REFRESH_PROGRESS_BROADCAST.
     */
    public static String CASES_REFRESH_PROGRESS_BROADCAST_PROGRESS = "progress_value";
    private static String JSON_FILES_PATH = "cases/json/";
    private static String MENU_IMAGES_PATH = "cases/images/menu/";
    private static String EXAMINE_IMAGES_PATH = "cases/images/examine/";


    public static String CASES_FILE = "cases_api5.json";
    /**
     * Status codes placed in Message.arg1 for the Handler given to addCaseComment and
     * deleteComment; only SUCCESS carries a CaseComment[] in Message.obj.
     */
    public static int COMMENT_ACTION_STARTED = 0;
    public static int COMMENT_ACTION_FAILED = 1;
    public static int COMMENT_ACTION_SUCCESS = 2;

    private final LocalBroadcastManager broadcastManager;
    /**
     * True while a refresh thread runs; refreshCases returns at once while it is set, and callers
     * read it through isCasesRefreshing().
     */
    private boolean isCasesRefreshing;
    /**
     * Timestamp in seconds of the last refresh attempt, kept in memory only, so throttling starts
     * fresh for each new instance.
     */
    private long lastTriedTime;
    private SharedPreferences mPrefs;
    /**
     * Full case IDs whose downloads are in progress; only key presence matters. Concurrent because
     * download threads remove entries while other threads query them.
     */
    private ConcurrentHashMap<String,Boolean> downloadingCases;

    private static PrognosisAPI sharedManager;

    /**
     * Catalogue keyed by full case ID, each value the case object the server sent; written to
     * CASES_FILE after a refresh that changed it.
     */
    private JSONObject casesJSON;

    public PrognosisAPI() {
        isCasesRefreshing = false;
        lastTriedTime = 0;

        // A missing or unreadable cache file is reported to Crashlytics and replaced by an empty
        // catalogue, so the instance is still usable.
        try {
            casesJSON = NorreRixAPI.getSharedInstance().readJSONObject(CASES_FILE);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);

            casesJSON = new JSONObject();
        }

        downloadingCases = new ConcurrentHashMap<>();

        mPrefs = PrognosisApp.getAppContext().getSharedPreferences("api_settings", Context.MODE_PRIVATE);
        broadcastManager = LocalBroadcastManager.getInstance(PrognosisApp.getAppContext());
        // Runs an unthrottled refresh as soon as the instance is created.
        this.refreshCases(true);
    }

    /**
     * Creates the instance on first use, which also starts a network refresh; later calls return
     * the same object.
     */
    public static PrognosisAPI getSharedInstance(){
        if (sharedManager == null)
            sharedManager = new PrognosisAPI();

        return sharedManager;
    }

    /**
     * Starts one background refresh unless one is running. With immediate false it is skipped when
     * the last attempt was less than the remote-config refresh time ago, in seconds: with a 600 s
     * setting and a last try at 1000, a call at 1300 returns because 300 < 600.
     */
    public void refreshCases(final boolean immediate){
        if (isCasesRefreshing)
            return;

        // Seconds since the epoch; lastTriedTime and the stored last-call time use the same unit.
        final long currentTime = Calendar.getInstance().getTime().getTime() / 1000;

        if (!immediate) {
            long refresh_time = FirebaseRemoteConfig.getInstance().getLong(Config.FIREBASE_REMOTE_CONFIG_KEY_CASES_REFRESH_TIME);
            if (currentTime - lastTriedTime < refresh_time) {
                return;
            }
        }

        // Recorded before the request runs, so a failed attempt still counts toward the throttle.
        lastTriedTime = currentTime;

        // 0 when no refresh has ever stored a time; sent as last_api_call with the request.
        final long lastAPITime = mPrefs.getLong(LAST_API_CALL_KEY, 0);

        isCasesRefreshing = true;

        // Listeners read isCasesRefreshing() on this broadcast; the same intent is sent again once
        // the network work ends.
        Intent statusUpdatedInt = new Intent();
        statusUpdatedInt.setAction(PrognosisAPI.CASES_REFRESH_STATUS_UPDATED_BROADCAST);
        broadcastManager.sendBroadcast(statusUpdatedInt);

        Thread getMainCasesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // casesDownloaded marks that casesJSON changed and must be saved;
                // enableNextAPICall turns false on any failure, so the stored time is not advanced
                // and the next refresh sends the old time again.
                boolean casesDownloaded = false;
                boolean enableNextAPICall = true;

                try {
                    ContentValues getCasesParams = new ContentValues();
                    getCasesParams.put(LAST_API_CALL_KEY, lastAPITime);

                    JSONObject apiObject = NorreRixAPI.getSharedInstance().callAPIJSONObject(NorreRixAPI.HTTP_METHOD_GET, CASES_LIST_API, getCasesParams);
                    // Disabled IDs are removed only when present, and only an actual removal
                    // counts as a change.
                    if(apiObject.has("disabled")) {
                        JSONArray disabledResults = apiObject.getJSONArray("disabled");
                        for (int i = 0; i < disabledResults.length(); i++) {
                            String caseID = disabledResults.getString(i);
                            if (casesJSON.has(caseID)) {
                                casesDownloaded = true;
                                casesJSON.remove(caseID);
                            }
                        }
                    }
                    if(apiObject.has("modified")) {
                        JSONArray modifiedResults = apiObject.getJSONArray("modified");
                        for (int i = 0; i < modifiedResults.length(); i++) {
                            Intent refreshProgressIntent = new Intent();
                            refreshProgressIntent.setAction(PrognosisAPI.CASES_REFRESH_PROGRESS_BROADCAST);
                            // Progress is sent before each case, so with 4 modified cases
                            // listeners get 0.0, 0.25, 0.5 and 0.75, then 1.0 after the loop.
                            refreshProgressIntent.putExtra(CASES_REFRESH_PROGRESS_BROADCAST_PROGRESS, (double) i / (double) modifiedResults.length());
                            broadcastManager.sendBroadcast(refreshProgressIntent);

                            JSONObject jsonObject = modifiedResults.getJSONObject(i);
                            // The menu image is saved as the case id plus .png, and its hash is
                            // passed to downloadFile along with the URL.
                            String menuImageFileName = jsonObject.getString("id") + ".png";
                            String menuImageHash = jsonObject.getString("menu_image_hash");
                            boolean result = NorreRixAPI.getSharedInstance().downloadFile(API_ENDPOINT_URL + MENU_IMAGES_PATH + menuImageFileName, menuImageHash, menuImageFileName);

                            // A case enters casesJSON only after its menu image downloads; on
                            // failure any old entry stays and the stored time is not advanced.
                            if (result) {
                                casesDownloaded = true;
                                // The key joins id and language, e.g. id 12 and lang en give
                                // 12_en, so each language version is a separate entry.
                                String fullID = jsonObject.getString("id") + "_" + jsonObject.getString("lang");
                                casesJSON.put(fullID, jsonObject);
                            } else
                                enableNextAPICall = false;
                        }

                        Intent refreshProgressIntent = new Intent();
                        refreshProgressIntent.setAction(PrognosisAPI.CASES_REFRESH_PROGRESS_BROADCAST);
                        refreshProgressIntent.putExtra(CASES_REFRESH_PROGRESS_BROADCAST_PROGRESS, 1.0);
                        broadcastManager.sendBroadcast(refreshProgressIntent);
                    }
                }
                catch (Exception exception)
                {
                    // Any parse or network error ends the loop early; changes already merged are
                    // still saved below if casesDownloaded is set.
                    enableNextAPICall = false;

                    FirebaseCrashlytics.getInstance().recordException(exception);
                    exception.printStackTrace();
                }

                // Cleared before the file is written, so the end-of-refresh status broadcast goes
                // out without waiting for the save or the reload.
                isCasesRefreshing = false;

                broadcastManager.sendBroadcast(statusUpdatedInt);

                // When the refresh changed nothing, the file is not rewritten, no time is stored
                // and CasesList is not reloaded.
                if (casesDownloaded) {
                    try {
                        NorreRixAPI.getSharedInstance().writeToFile(CASES_FILE, casesJSON);
                    }
                    catch (Exception exception)
                    {
                        enableNextAPICall = false;

                        FirebaseCrashlytics.getInstance().recordException(exception);
                        exception.printStackTrace();
                    }

                    // The time stored is the one taken when the refresh began, not when it ended.
                    if (enableNextAPICall) {
                        SharedPreferences.Editor mEditor = mPrefs.edit();
                        mEditor.putLong(LAST_API_CALL_KEY, currentTime);
                        mEditor.apply();
                    }

                    // Runs even when the write above failed.
                    CasesList.getSharedInstance().reloadCases();
                }

            }
        });

        getMainCasesThread.start();
    }

    public boolean isCasesRefreshing() {
        return isCasesRefreshing;
    }

    /**
     * Marks the case as downloading and broadcasts a property update, then on a worker thread
     * fetches the case JSON and, only if that succeeded, its examine image. The mark is cleared
     * and the broadcast sent again whatever the outcome, and the analytics event is logged even
     * when a download failed.
     */
    public void downloadCase(final Case theCase)
    {
        downloadingCases.put(theCase.getFullCaseID(), true);
        final Intent casePropertyUpdatedIntent = new Intent();
        casePropertyUpdatedIntent.setAction(Case.CASE_PROPERTY_UPDATED_BROADCAST);
        casePropertyUpdatedIntent.putExtra(Case.CASE_PROPERTY_UPDATED_BROADCAST_FULL_CASE_ID_PROPERTY, theCase.getFullCaseID());
        broadcastManager.sendBroadcast(casePropertyUpdatedIntent);

        Thread downloadCaseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = NorreRixAPI.getSharedInstance().downloadFile(API_ENDPOINT_URL + JSON_FILES_PATH + theCase.getCaseJsonFile(), theCase.getCaseJsonFileHash(), theCase.getCaseJsonFile());
                    if(result){
                        result = NorreRixAPI.getSharedInstance().downloadFile(API_ENDPOINT_URL + EXAMINE_IMAGES_PATH + theCase.getCaseExamineImage(), theCase.getCaseExamineImageHash(), theCase.getCaseExamineImage());
                    }
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }

                Analytics.getSharedInstance().downloadCase(theCase.getCaseID(), theCase.getCaseLanguage());

                // Removed before the second broadcast, so receivers that call isCaseDownloading
                // see false.
                downloadingCases.remove(theCase.getFullCaseID());

                broadcastManager.sendBroadcast(casePropertyUpdatedIntent);
            }
        });

        downloadCaseThread.start();
    }

    /**
     * Keys are full case IDs, as downloadCase stores them, so callers must pass that form.
     */
    public boolean isCaseDownloading(String caseID) {
        return downloadingCases.containsKey(caseID);
    }

    /**
     * Blocks the calling thread on the network request. Any failure yields an empty array, the
     * same result as a case with no comments.
     */
    public CaseComment[] getCaseComments(String caseID, String caseLanguage) {

        ContentValues getCaseCommentsParams = new ContentValues();
        getCaseCommentsParams.put("case_id", caseID);
        getCaseCommentsParams.put("lang", caseLanguage);

        try {
            JSONArray apiJSONArray = NorreRixAPI.getSharedInstance().callAPIJSONArray(NorreRixAPI.HTTP_METHOD_GET, CASE_COMMENTS_API, getCaseCommentsParams);

            return parseCommentsJSON(apiJSONArray);

        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
        }

        return new CaseComment[0];
    }

    /**
     * Message.obtain takes a message from the global pool; each one is passed straight to
     * Handler.sendMessage.
     */
    private Message commentActionStartedMessage() {
        Message message = Message.obtain();
        message.arg1 = COMMENT_ACTION_STARTED;
        return message;
    }

    private Message commentActionFailedMessage() {
        Message message = Message.obtain();
        message.arg1 = COMMENT_ACTION_FAILED;
        return message;
    }

    private Message commentActionSuccessMessage(CaseComment[] comments) {
        Message message = Message.obtain();
        message.arg1 = COMMENT_ACTION_SUCCESS;
        message.obj = comments;
        return message;
    }

    /**
     * Sends STARTED at once on the caller's thread. It then fetches the Firebase ID token
     * (forceRefresh is false, so a cached unexpired token is reused) and posts the comment on a
     * worker thread. FAILED is sent when no user is signed in, the token fetch fails, the request
     * throws or the server answers without success. SUCCESS carries the comment list from the
     * response.
     */
    public void addCaseComment(final String caseID, final String language, final String comment, final Handler handler) {
        try {
            handler.sendMessage(commentActionStartedMessage());

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            final String token = task.getResult().getToken();

                            // The request gets its own thread because a Task listener added
                            // without an executor runs on the main thread.
                            Thread addCommentThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ContentValues addCommentParams = new ContentValues();
                                        addCommentParams.put("case_id", caseID);
                                        addCommentParams.put("lang", language);
                                        addCommentParams.put("comment", comment);
                                        addCommentParams.put("token", token);

                                        JSONObject jsonObject = NorreRixAPI.getSharedInstance().callAPIJSONObject(NorreRixAPI.HTTP_METHOD_POST, ADD_CASE_COMMENT_API, addCommentParams);
                                        // A missing success field counts as failure; a successful
                                        // reply without a comments array throws and is reported as
                                        // FAILED.
                                        if (jsonObject.optBoolean("success", false)) {
                                            JSONArray commentsArray = jsonObject.getJSONArray("comments");
                                            handler.sendMessage(commentActionSuccessMessage(parseCommentsJSON(commentsArray)));
                                        } else {
                                            handler.sendMessage(commentActionFailedMessage());
                                        }

                                    } catch (Exception exception) {
                                        handler.sendMessage(commentActionFailedMessage());

                                        exception.printStackTrace();
                                    }
                                }
                            });

                            addCommentThread.start();

                        } else {
                            handler.sendMessage(commentActionFailedMessage());
                        }
                    }
                });
            } else {
                handler.sendMessage(commentActionFailedMessage());
            }
        }
        catch (Exception exception)
        {
            // Reached only for exceptions thrown before the listener is attached; errors in the
            // worker are caught there and only printed.
            handler.sendMessage(commentActionFailedMessage());

            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Same flow as addCaseComment: STARTED at once, then the token fetch and a worker-thread POST
     * of comment_id and token, sending FAILED when no user is signed in, the token fetch fails,
     * the request throws or the reply is unsuccessful, and SUCCESS with the returned comment list.
     */
    public void deleteComment(final String mongoID, final Handler handler)  {
        try {
            handler.sendMessage(commentActionStartedMessage());

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if(user != null) {
                user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            final String token = task.getResult().getToken();

                            Thread deleteCommentThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ContentValues deleteCommentParams = new ContentValues();
                                        deleteCommentParams.put("comment_id", mongoID);
                                        deleteCommentParams.put("token", token);

                                        JSONObject jsonObject = NorreRixAPI.getSharedInstance().callAPIJSONObject(NorreRixAPI.HTTP_METHOD_POST, DELETE_CASE_COMMENT_API, deleteCommentParams);
                                        if (jsonObject.optBoolean("success", false)) {
                                            JSONArray commentsArray = jsonObject.getJSONArray("comments");
                                            handler.sendMessage(commentActionSuccessMessage(parseCommentsJSON(commentsArray)));
                                        } else {
                                            handler.sendMessage(commentActionFailedMessage());
                                        }

                                    } catch (Exception exception) {
                                        handler.sendMessage(commentActionFailedMessage());

                                        exception.printStackTrace();
                                    }
                                }
                            });

                            deleteCommentThread.start();
                        }
                        else {
                            handler.sendMessage(commentActionFailedMessage());
                        }
                    }
                });
            }
            else {
                handler.sendMessage(commentActionFailedMessage());
            }
        }
        catch (Exception exception)
        {
            handler.sendMessage(commentActionFailedMessage());

            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }


    /**
     * All or nothing: if any element fails to parse, the result is an empty array rather than the
     * comments read so far.
     */
    private CaseComment[] parseCommentsJSON(JSONArray array) {
        try {
            CaseComment[] caseComments = new CaseComment[array.length()];
            for (int i = 0; i < array.length();i++) {
                JSONObject comment = array.getJSONObject(i);
                caseComments[i] = new CaseComment(comment);
            }
            return caseComments;

        } catch (Exception exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        return new CaseComment[0];
    }
}
