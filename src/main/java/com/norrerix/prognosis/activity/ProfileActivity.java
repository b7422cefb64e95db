/*
 * Edits the user profile, or collects it for registration when the intent flag is set. Fields are
 * filled from UserSettings; profession and specialty are picked in SelectProfileItemActivity, and
 * onActivityResult stores the returned name and key and refreshes the save button. Saving needs
 * both keys and a successful setUserProperties call before the screen closes. In registration mode
 * the title changes, the authentication fragment is not added, and back closes the whole task.
 * Terms opens a URL from remote config.
 */
package com.norrerix.prognosis.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrerix.prognosis.Config;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.fragment.ProfileAuthenticationFragment;
import com.norrerix.prognosis.logic.UserSettings;

public class ProfileActivity extends BaseActivity {

    public static final String REGISTRATION_INTENT_EXTRA = "registration";

    /**
     * Distinct request codes tell the two pickers apart in onActivityResult.
     */
    private static final int PROFESSION_REQUEST_CODE = 0;
    private static final int SPECIALTY_REQUEST_CODE = 1;

    private boolean registration = false;

    private TextView professionTextView;
    private TextView specialtyTextView;
    private TextView workspaceTextView;
    private TextView emailTextView;
    private TextView currentPositionTextView;
    private TextView saveButton;
    /**
     * Keys are kept apart from the names shown on screen; null means nothing is chosen yet.
     */
    private String professionKey;
    private String specialtyKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        if (getIntent().getBooleanExtra(REGISTRATION_INTENT_EXTRA, false)) {
            registration = true;
            TextView screenTitle = (TextView) findViewById(R.id.screen_title);
            screenTitle.setText(R.string.registration);
        }

        professionTextView = (TextView) findViewById(R.id.profession_text);
        specialtyTextView = (TextView) findViewById(R.id.specialty_text);
        workspaceTextView = (TextView) findViewById(R.id.place_of_work_input);
        emailTextView = (TextView) findViewById(R.id.email_input);
        currentPositionTextView = (TextView) findViewById(R.id.current_position);
        professionTextView.setText(UserSettings.getSharedInstance().getUserProfessionName());
        specialtyTextView.setText(UserSettings.getSharedInstance().getUserSpecialtyName());
        workspaceTextView.setText(UserSettings.getSharedInstance().getUserWorkplace());
        emailTextView.setText(UserSettings.getSharedInstance().getUserEmail());
        currentPositionTextView.setText(UserSettings.getSharedInstance().getUserCurrentPosition());
        saveButton = (TextView) findViewById(R.id.save_button);

        specialtyKey = UserSettings.getSharedInstance().getUserSpecialtyKey();
        professionKey = UserSettings.getSharedInstance().getUserProfessionKey();

        // The first state comes from the stored keys, so a new user starts with saving disabled.
        enableSaveButton();

        // Authentication is only offered when editing, not during registration.
        if (!registration) {
            ProfileAuthenticationFragment authenticationFragment = new ProfileAuthenticationFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.authentication_container, authenticationFragment).commit();
        }
    }

    private void enableSaveButton() {
        // Enabled only with both keys set, e.g. a chosen profession with no specialty keeps it
        // disabled.
        if (professionKey == null || specialtyKey == null) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }
    }

    public void saveClicked(View view) {
        boolean success = true;
        // Short-circuit: setUserProperties is only called when both keys are set, and if it
        // returns false the screen stays open with the entries kept.
        if (professionKey == null || specialtyKey == null || !UserSettings.getSharedInstance().setUserProperties(professionKey, specialtyKey, workspaceTextView.getText().toString(), emailTextView.getText().toString(), currentPositionTextView.getText().toString())) {    success = false;
        }
        if (success) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (registration) {
            // finishAffinity also closes the activities below in this task, so backing out of
            // registration leaves the app instead of reaching earlier screens.
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes without saving in either mode, unlike back during registration.
     */
    public void cancelClicked(View view) {
        finish();
    }

    public void termsClicked(View view) {
        // The URL comes from Firebase Remote Config and is opened with a view intent for whatever
        // app handles it.
        String termsURL = FirebaseRemoteConfig.getInstance().getString(Config.FIREBASE_REMOTE_CONFIG_KEY_TERMS_URL);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(termsURL));
        startActivity(intent);
    }

    public void professionClicked(View view) {
        Intent intent = new Intent(this, SelectProfileItemActivity.class);
        // The picker gets a raw JSON resource, the names of its headings and content entries, and
        // a title.
        intent.putExtra(SelectProfileItemActivity.JSON_RESOURCE_INTENT_EXTRA, R.raw.professions);
        intent.putExtra(SelectProfileItemActivity.HEADINGS_KEY_INTENT_EXTRA, "profession_headings");
        intent.putExtra(SelectProfileItemActivity.CONTENT_KEY_INTENT_EXTRA, "professions");
        intent.putExtra(SelectProfileItemActivity.TITLE_NAME_INTENT_EXTRA, getString(R.string.select_profession));
        startActivityForResult(intent, PROFESSION_REQUEST_CODE);
    }

    public void specialtyClicked(View view) {
        Intent intent = new Intent(this, SelectProfileItemActivity.class);
        // Same picker as for profession, but with the specialties resource and subspecialty entry
        // names.
        intent.putExtra(SelectProfileItemActivity.JSON_RESOURCE_INTENT_EXTRA, R.raw.specialties);
        intent.putExtra(SelectProfileItemActivity.HEADINGS_KEY_INTENT_EXTRA, "subspecialty_headings");
        intent.putExtra(SelectProfileItemActivity.CONTENT_KEY_INTENT_EXTRA, "subspecialties");
        intent.putExtra(SelectProfileItemActivity.TITLE_NAME_INTENT_EXTRA, getString(R.string.select_specialty));
        startActivityForResult(intent, SPECIALTY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel the result data is not read, the earlier choice is kept, and the save button
        // is still refreshed.
        switch (requestCode) {
            case PROFESSION_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    professionTextView.setText(data.getStringExtra(SelectProfileItemActivity.SELECTED_ITEM_NAME_RETURN_INTENT_EXTRA));
                    professionKey = data.getStringExtra(SelectProfileItemActivity.SELECTED_ITEM_KEY_RETURN_INTENT_EXTRA);
                }
                enableSaveButton();
                break;
            }
            case SPECIALTY_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    specialtyTextView.setText(data.getStringExtra(SelectProfileItemActivity.SELECTED_ITEM_NAME_RETURN_INTENT_EXTRA));
                    specialtyKey = data.getStringExtra(SelectProfileItemActivity.SELECTED_ITEM_KEY_RETURN_INTENT_EXTRA);
                }
                enableSaveButton();
                break;
            }
        }

    }
}
