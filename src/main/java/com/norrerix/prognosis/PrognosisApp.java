/*
 * Application subclass that keeps a static application context, activates Facebook app events,
 * pushes user properties to Firebase and starts the Google Mobile Ads SDK when the process starts.
 * DashboardActivity calls checkFirstTime on create. That method copies the bundled menu images and
 * the cases file into storage when needed. It then compares the stored version name with the
 * installed one and resets the rate popup when they differ.
 */
package com.norrerix.prognosis;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import androidx.multidex.MultiDexApplication;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrerix.api.NorreRixAPI;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.dialog.RateDialogFragment;
import com.norrerix.prognosis.logic.UserSettings;

import java.io.InputStream;

public class PrognosisApp extends MultiDexApplication {
    private static final String LAST_VERSION_PREFERENCES_KEY = "last_version_5.2";
    private static final String PREFERENCES_NAME = "first_time_run";
    /**
     * Set in onCreate; getAppContext returns null if called before the application has been
     * created.
     */
    private static Context context;

    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        AppEventsLogger.activateApp(this);
        UserSettings.getSharedInstance().setFirebaseUserProperties();
        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
    }

    public static Context getAppContext() {
        return context;
    }



    /**
     * Asset copying runs before the version check, so an upgrade that keeps the stored key and the
     * cases file does not recopy assets. Exceptions from copying propagate to the caller and skip
     * the version update.
     */
    public void checkFirstTime() throws Exception {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(!prefs.contains(LAST_VERSION_PREFERENCES_KEY) || !NorreRixAPI.getSharedInstance().getFile(PrognosisAPI.CASES_FILE).exists()) {
            copyAssets();
        }

        // A missing key reads as "1.0", so on first run the reset below happens unless the
        // installed version name is exactly "1.0".
        String lastVersion = prefs.getString(LAST_VERSION_PREFERENCES_KEY, "1.0");
        if(lastVersion.equals(getVersionName())) {
            return;
        }

        // Reset the rate popup state after a version change
        UserSettings.getSharedInstance().setPopupShown();
        UserSettings.getSharedInstance().setPopupStatus(RateDialogFragment.POPUP_NAME, UserSettings.POPUP_STATUS_NOT_SHOWN);

        SharedPreferences.Editor editor = prefs.edit();
        // Stored only after the reset, so the popup state is reset once per distinct version name.
        editor.putString(LAST_VERSION_PREFERENCES_KEY, getVersionName());
        editor.apply();
    }

    /**
     * Falls back to "UNKNOWN" when the package lookup fails and records the exception to
     * Crashlytics; that string is then stored and compared like any other version.
     */
    public String getVersionName() {
        String version = "UNKNOWN";

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return version;
    }

    /**
     * This copies the menu images and the cases file to the readwrite storage
     */
    private void copyAssets() throws Exception {
        // Get the asset manager for this application
        AssetManager assetManager = PrognosisApp.context.getAssets();
        // Get a list of all of the menu images
        String[] assets = assetManager.list("menu_images");
        // For each file
        for (int i = 0; i < assets.length; i++) {
            // Open a stream to read the file
            InputStream input = assetManager.open("menu_images/" + assets[i]);
            // Write the file to the internal storage
            NorreRixAPI.getSharedInstance().writeFile(assets[i], input);
        }

        // Do the same for the cases file
        InputStream input;
        input = assetManager.open(PrognosisAPI.CASES_FILE);
        NorreRixAPI.getSharedInstance().writeFile(PrognosisAPI.CASES_FILE, input);
    }
}
