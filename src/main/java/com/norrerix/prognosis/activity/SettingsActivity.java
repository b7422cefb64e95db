/*
 * Edits the user's content languages and case-replay choice, then saves them. onCreate inflates
 * one checkbox for each entry of the language name array. A box is checked when the matching code
 * from the parallel code array is in the saved set. saveClicked reads the boxes back by the same
 * index, rejects an empty selection with a toast, saves, reloads the cases list on a background
 * thread and closes the screen. termsClicked opens the terms address from remote config with a
 * view intent.
 */
package com.norrerix.prognosis.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrerix.prognosis.Config;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.UserSettings;

import java.util.HashSet;
import java.util.Set;

public class SettingsActivity extends BaseActivity {

    /**
     * Index i pairs with language_names[i] and language_codes[i], so the two arrays must match in
     * length and order, or a box gets the wrong code.
     */
    private CheckBox[] languageCheckboxes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        LinearLayout languagesContainer = (LinearLayout) findViewById(R.id.languages_container);

        String[] languages = getResources().getStringArray(R.array.language_names);
        String[] languageCodes = getResources().getStringArray(R.array.language_codes);

        languageCheckboxes = new CheckBox[languages.length];
        Set<String> userLanguages = UserSettings.getSharedInstance().getUserLanguages();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < languages.length; ++i) {
            // Inflated without a parent, then added to the container explicitly below.
            languageCheckboxes[i] = (CheckBox) inflater.inflate(R.layout.item_language, null);
            languageCheckboxes[i].setText(languages[i]);

            // The saved set holds codes, not display names, so the check goes through the parallel
            // code array.
            if (userLanguages.contains(languageCodes[i])) {
                languageCheckboxes[i].setChecked(true);
            } else {
                languageCheckboxes[i].setChecked(false);
            }

            languagesContainer.addView(languageCheckboxes[i]);
        }

        // The checked replay option stands for showing the explanation.
        if (UserSettings.getSharedInstance().getUserReplayCase() == UserSettings.REPLAY_CASE_STATUS_SHOW_EXPLANATION) {
            // Any other stored value leaves the box as the layout sets it.
            CheckBox replayCheckBox = (CheckBox) findViewById(R.id.replay_checkbox);
            replayCheckBox.setChecked(true);
        }
    }

    public void saveClicked(View view) {

        Set<String> userLanguages = new HashSet<>();
        String[] languageCodes = getResources().getStringArray(R.array.language_codes);
        for (int i = 0; i < languageCheckboxes.length; ++i) {
            if (languageCheckboxes[i].isChecked()) {
                userLanguages.add(languageCodes[i]);
            }
        }

        // At least one language is required; with none checked, nothing is saved and the screen
        // stays open.
        if (userLanguages.isEmpty()) {
            Toast.makeText(this, R.string.invalid_settings_error, Toast.LENGTH_LONG).show();
            return;
        }

        CheckBox replayCheckbox = (CheckBox) findViewById(R.id.replay_checkbox);
        // Checked means show the explanation, the value onCreate tests for; unchecked means replay.
        int replay = replayCheckbox.isChecked() ? UserSettings.REPLAY_CASE_STATUS_SHOW_EXPLANATION : UserSettings.REPLAY_CASE_STATUS_REPLAY;

        // Settings are written before the reload thread starts and before the screen finishes.
        UserSettings.getSharedInstance().saveUserSettings(userLanguages, replay);

        // The reload runs off the main thread and is not waited for; finish() follows at once.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CasesList.getSharedInstance().reloadCases();
            }
        });

        thread.start();

        finish();
    }

    public void termsClicked(View view) {
        // The address is read from remote config at click time, so it follows the current remote
        // value.
        String url = FirebaseRemoteConfig.getInstance().getString(Config.FIREBASE_REMOTE_CONFIG_KEY_TERMS_URL);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
}
