/*
 * Home screen that prepares the app when created. It runs the first-launch check and sends users
 * lacking a profession or GDPR agreement to ProfileActivity. It also creates the API singletons
 * early, fills the related-apps list and the message count from Firebase Remote Config,
 * initializes MoPub and registers for case update broadcasts. Each resume fetches Remote Config
 * again and reloads both lists. A deep link naming a case either plays it at once or, when the
 * case is not yet downloaded, starts the download and shows an overlay; downloadingCase links that
 * call to the broadcast receiver, which plays the case or shows an error when the download ends.
 */
package com.norrerix.prognosis.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.api.UserSyncAPI;
import com.norrerix.prognosis.Config;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.AppsAdapter;
import com.norrerix.prognosis.dialog.MessagesDialogFragment;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.UserSettings;
import com.norrerix.prognosis.logic.model.Case;
import com.norrerix.prognosis.logic.model.DashboardMessage;
import com.norrerix.prognosis.logic.model.RelatedApp;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main "Home" dashboard activity that shows up first when the app opens
 */
public class DashboardActivity extends BaseActivity {
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private AppsAdapter appsAdapter;
    private View downloadingOverlay;
    /**
     * Replaced on every loadMessages call and null until the first one runs; messagesClicked hands
     * whatever it holds to the dialog.
     */
    private List<DashboardMessage> allMessages;

    private LocalBroadcastManager broadcastManager;
    /**
     * The deep-linked case awaiting download; the receiver matches broadcasts against it and
     * clears it once the case has downloaded.
     */
    private Case downloadingCase = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_dashboard);

        // check if this is the first time the app is launched
        try {
            PrognosisApp application = (PrognosisApp) getApplication();
            // checkFirstTime throws when copying assets fails; the error is recorded and startup
            // continues.
            application.checkFirstTime();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // If the user doesn't have a profession selected, or isn't GDPR registered
        // go to the profile activity first
        if(UserSettings.getSharedInstance().getUserProfessionKey() == null || !UserSettings.getSharedInstance().isGDPRAgreed()) {
            Intent intent = new Intent(DashboardActivity.this, ProfileActivity.class);
            intent.putExtra(ProfileActivity.REGISTRATION_INTENT_EXTRA, true);
            startActivity(intent);
        }

        // Start initializing the APIs
        new Thread(new Runnable() {
            @Override
            public void run() {
                PrognosisAPI.getSharedInstance();
                CasesList.getSharedInstance();
            }
        }).start();

        // UserSyncAPI's instance is created here on the main thread, unlike the two above.
        UserSyncAPI.getSharedInstance();

        // Set up the related apps list
        RecyclerView recyclerView = findViewById(R.id.apps_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        appsAdapter = new AppsAdapter();
        recyclerView.setAdapter(appsAdapter);

        downloadingOverlay = findViewById(R.id.downloadingOverlay);
        // Hidden until a deep-linked case needs downloading.
        downloadingOverlay.setVisibility(View.GONE);

        // Load the Firebase RemoteConfig defaults
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Apps and messages load only once the bundled defaults are set, so their keys have values
        // even before any fetch.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                loadApps();
                loadMessages();
            }
        });

        // Get the width of the ad area in dp
        float adWidthPixels = getResources().getDimension(R.dimen.ad_width);
        float pixelDensity = getResources().getDisplayMetrics().density;
        // Uses the same dp conversion as AdvertisingActivity: a 1092 px ad area at density 1.5
        // gives 728 dp, which selects the tablet unit below.
        int adWidthDp = (int) (adWidthPixels / pixelDensity);

        // Use this to decide which size banner to use
        String moPubAdUnitId;
        if (adWidthDp < 728) {
            // Read right after setDefaultsAsync is started, without waiting for its completion
            // listener.
            moPubAdUnitId = FirebaseRemoteConfig.getInstance().getString(Config.FIREBASE_REMOTE_CONFIG_KEY_MOPUB_PHONE);
        } else {
            moPubAdUnitId = FirebaseRemoteConfig.getInstance().getString(Config.FIREBASE_REMOTE_CONFIG_KEY_MOPUB_TABLET);
        }

        // The SDK is built around the chosen banner unit, and the completion listener from
        // initSdkListener does nothing.
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(moPubAdUnitId).build();
        MoPub.initializeSdk(this, sdkConfiguration, initSdkListener());

        // Handles a deep link in the launching intent; onNewIntent does the same for later ones.
        handleIntent(getIntent());

        broadcastManager = LocalBroadcastManager.getInstance(PrognosisApp.getAppContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Case.CASE_PROPERTY_UPDATED_BROADCAST);
        // Registered on the application's broadcast manager, so it must be unregistered in
        // onDestroy or the receiver would keep this activity referenced.
        broadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this newer link.
        setIntent(intent);
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Only VIEW intents in the BROWSABLE category count. The third path segment is the case ID, so
     * a path /x/y/abc plays case abc, and shorter paths are ignored. Any exception is printed and
     * dropped.
     */
    private void handleIntent(Intent intent) {
        try {
            String appLinkAction = intent.getAction();
            if (Intent.ACTION_VIEW.equals(appLinkAction) && intent.hasCategory(Intent.CATEGORY_BROWSABLE)) {
                Uri appData = intent.getData();
                if (appData != null) {
                    List<String> pathSegments = appData.getPathSegments();
                    if (pathSegments.size() >= 3) {
                        playCase(pathSegments.get(2));
                    }
                }
            }
        } catch (Exception e) {
            // Something went wrong -- just leave it
            e.printStackTrace();
        }
    }

    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                /* MoPub SDK initialized. */
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetch with a cache expiration of FIREBASE_REMOTE_CONFIG_EXPIRE_SECONDS
        mFirebaseRemoteConfig.fetch(Config.FIREBASE_REMOTE_CONFIG_EXPIRE_SECONDS).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activation completes later, and the lists are loaded from its values then.
                    mFirebaseRemoteConfig.activate().addOnCompleteListener(DashboardActivity.this, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> activated) {
                            loadApps();
                            loadMessages();
                        }
                    });
                } else {
                    // On a failed fetch the lists are rebuilt from the values already active, or
                    // from the defaults.
                    loadApps();
                    loadMessages();
                }
            }
        });
    }

    /**
     * Load the list of related apps from Firebase Remote Config
     */
    private void loadApps() {
        try {
            List<RelatedApp> apps = new ArrayList<>();
            // An unparsable value or a non-object element throws, so the whole list is skipped and
            // the adapter keeps its previous apps.
            JSONArray appsJSON = new JSONArray(mFirebaseRemoteConfig.getString(Config.FIREBASE_REMOTE_CONFIG_KEY_APPS));
            for(int i = 0; i < appsJSON.length(); i++) {
                JSONObject appJSON = appsJSON.getJSONObject(i);
                RelatedApp app = new RelatedApp(appJSON);
                apps.add(app);
            }

            appsAdapter.setApps(apps);
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Load a list of "Messages" from Firebase Remote Config
     */
    private void loadMessages() {
        try {

            int unreadMessages = 0;
            // Replaced before parsing, so a failure part way through leaves only the messages read
            // up to that point.
            allMessages = new ArrayList<>();
            JSONArray messagesJSON = new JSONArray(mFirebaseRemoteConfig.getString(Config.FIREBASE_REMOTE_CONFIG_KEY_MESSAGES));
            for(int i = 0; i < messagesJSON.length(); i++) {
                JSONObject messageJSON = messagesJSON.getJSONObject(i);
                DashboardMessage message = new DashboardMessage(messageJSON);
                allMessages.add(message);

                // For example, three messages of which one is read give an indicator showing 2.
                if(!message.isRead()) {
                    unreadMessages++;
                }
            }

            TextView unreadCountIndicator = findViewById(R.id.message_count_indicator);
            if(unreadMessages > 0) {
                unreadCountIndicator.setText(String.valueOf(unreadMessages));
                unreadCountIndicator.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the indicator's layout space.
                unreadCountIndicator.setVisibility(View.INVISIBLE);
            }
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // HANDLE BUTTON PRESS
    public void messagesClicked(View view) {
        MessagesDialogFragment dialog = new MessagesDialogFragment();
        dialog.setMessages(allMessages);
        // Shown with getFragmentManager, the framework manager, rather than the support manager
        // the other activities use for their fragments.
        dialog.show(getFragmentManager(), "messages");

        TextView unreadCountIndicator = findViewById(R.id.message_count_indicator);
        // The indicator is hidden on opening regardless of read state; the next loadMessages
        // recounts it from each message's isRead.
        unreadCountIndicator.setVisibility(View.INVISIBLE);
    }

    public void playClicked(View view) {
        startActivity(new Intent(this, MainMenuActivity.class));
    }

    public void progressClicked(View view) {
        startActivity(new Intent(this, OverallProgressActivity.class));
    }

    public void profileClicked(View view) {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    public void languagesClicked(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void inviteClicked(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_title));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message));

        // Share the intent
        startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_friends)));

        Analytics.getSharedInstance().inviteFriends("dashboard", "unknown");
    }

    /**
     * An unknown case ID does nothing; a downloaded case plays now, otherwise the download is
     * started and its outcome arrives through broadcastReceiver.
     */
    private void playCase(String caseID) {
        Case playCase = CasesList.getSharedInstance().getCase(caseID);

        if(playCase != null) {
            if(playCase.isCaseDownloaded()) {
                playCase(playCase);
            } else {
                // Set before the download starts so the receiver can match this case's updates.
                downloadingCase = playCase;
                downloadingOverlay.setVisibility(View.VISIBLE);
                PrognosisAPI.getSharedInstance().downloadCase(playCase);
            }
        }
    }

    private void showDownloadError() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.download_error);
        alert.setPositiveButton(R.string.ok, null);
        alert.create().show();
    }

    /**
     * Plays only a downloaded case, passing it to PlayActivity as an intent extra.
     */
    private void playCase(Case playCase) {
        if(playCase.isCaseDownloaded()) {
            Intent playIntent = new Intent(DashboardActivity.this, PlayActivity.class);
            playIntent.putExtra(Case.INTENT_EXTRA_CASE, playCase);
            startActivity(playIntent);
        }
    }

    /**
     * Reacts only to updates for downloadingCase. A downloaded case is played and the overlay
     * hidden; a case neither downloaded nor downloading means the download failed; a case still
     * downloading leaves the overlay shown.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Case.CASE_PROPERTY_UPDATED_BROADCAST)) {
                String fullCaseID = intent.getStringExtra(Case.CASE_PROPERTY_UPDATED_BROADCAST_FULL_CASE_ID_PROPERTY);

                // Updates sent by case ID alone carry no full case ID, so they match nothing here.
                if(downloadingCase != null && downloadingCase.getFullCaseID().equals(fullCaseID)) {
                    if(downloadingCase.isCaseDownloaded()) {
                        // The case finished downloading, so play it and hide the overlay
                        playCase(downloadingCase);
                        // Cleared after playing so later updates for the same case are ignored.
                        downloadingCase = null;
                        downloadingOverlay.setVisibility(View.GONE);
                    } else {
                        if(!downloadingCase.isCaseDownloading()) {
                            // It's not downloading, but it's not downloaded either, so it must be an error
                            downloadingOverlay.setVisibility(View.GONE);
                            showDownloadError();
                        }
                    }
                }
            }
        }
    };
}
