/*
 * Shows the main menu's case list and a refresh indicator that follows the case refresh broadcasts
 * of the shared PrognosisAPI. onCreate sets the spinner from the current refresh state, registers
 * one receiver for status and progress actions, and adds the case list fragment once; onDestroy
 * unregisters that receiver. Every onResume asks for a case refresh and may show the rate and
 * invite popups. loadCasesData gives an adapter the main menu cases, and two click handlers open
 * the favorites and search screens.
 */
package com.norrerix.prognosis.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.CasesAdapter;
import com.norrerix.prognosis.dialog.InviteDialogFragment;
import com.norrerix.prognosis.dialog.RateDialogFragment;
import com.norrerix.prognosis.fragment.CasesListFragment;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.UserSettings;

public class MainMenuActivity extends BaseActivity {

    ProgressBar caseRefreshProgress;
    TextView caseRefreshProgressText;
    /**
     * Handles both registered actions: status updates switch the spinner, and progress updates set
     * the percentage text, each checked against the live refreshing flag rather than the intent
     * alone.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PrognosisAPI.CASES_REFRESH_STATUS_UPDATED_BROADCAST)) {
                if (PrognosisAPI.getSharedInstance().isCasesRefreshing()) {
                    caseRefreshProgress.setVisibility(View.VISIBLE);
                } else {
                    // When refreshing stops, the text is hidden too, so a last percentage does not
                    // stay on screen next to a hidden spinner.
                    caseRefreshProgressText.setVisibility(View.GONE);
                    caseRefreshProgress.setVisibility(View.GONE);
                }
            } else if (intent.getAction().equals(PrognosisAPI.CASES_REFRESH_PROGRESS_BROADCAST)) {
                // A progress broadcast that arrives after the refresh has ended hides the text
                // instead of showing a stale value.
                if (PrognosisAPI.getSharedInstance().isCasesRefreshing()) {
                    Bundle extras = intent.getExtras();
                    // The extra is a fraction scaled to a whole percent and truncated, e.g. 0.456
                    // becomes 45 and shows "45%"; a missing extra reads as 0.0, giving "0%".
                    int progressValue = (int)(extras.getDouble(PrognosisAPI.CASES_REFRESH_PROGRESS_BROADCAST_PROGRESS) * 100);
                    caseRefreshProgressText.setText(progressValue + "%");
                    caseRefreshProgressText.setVisibility(View.VISIBLE);
                } else {
                    caseRefreshProgressText.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        caseRefreshProgress = (ProgressBar) findViewById(R.id.cases_refreshing_progress);
        caseRefreshProgressText = (TextView) findViewById(R.id.cases_refreshing_progress_text);

        // Set here because a refresh may already be running before the receiver is registered, and
        // no status broadcast would report it.
        if (PrognosisAPI.getSharedInstance().isCasesRefreshing()) {
            caseRefreshProgress.setVisibility(View.VISIBLE);
        } else {
            caseRefreshProgress.setVisibility(View.GONE);
        }

        // Registered on the application context's manager; onDestroy unregisters from the same
        // manager.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PrognosisApp.getAppContext());
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(PrognosisAPI.CASES_REFRESH_STATUS_UPDATED_BROADCAST);
        broadcastFilter.addAction(PrognosisAPI.CASES_REFRESH_PROGRESS_BROADCAST);
        localBroadcastManager.registerReceiver(broadcastReceiver, broadcastFilter);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looked up by tag first, so a fragment restored after recreation is reused and no second
        // copy is added to the container.
        CasesListFragment casesListFragment = (CasesListFragment)fragmentManager.findFragmentByTag(CasesListFragment.FRAGMENT_TAG);

        if (casesListFragment == null) {
            casesListFragment = new CasesListFragment();
            fragmentManager.beginTransaction().add(R.id.cases_list, casesListFragment, CasesListFragment.FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so no later broadcast reaches views of a destroyed
        // screen.
        LocalBroadcastManager.getInstance(PrognosisApp.getAppContext()).unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requested on every return to the foreground, not only on first creation.
        PrognosisAPI.getSharedInstance().refreshCases(false);

        // Each popup is checked by its own name, so both can open in one resume; setPopupShown is
        // called right after each one is shown.
        if (UserSettings.getSharedInstance().canShowPopup(RateDialogFragment.POPUP_NAME)) {
            RateDialogFragment rateDialogFragment = new RateDialogFragment();
            rateDialogFragment.show(getFragmentManager(), RateDialogFragment.POPUP_NAME);
            UserSettings.getSharedInstance().setPopupShown();
        }

        if (UserSettings.getSharedInstance().canShowPopup(InviteDialogFragment.POPUP_NAME)) {
            InviteDialogFragment inviteDialogFragment = new InviteDialogFragment();
            inviteDialogFragment.show(getFragmentManager(), InviteDialogFragment.POPUP_NAME);
            UserSettings.getSharedInstance().setPopupShown();
        }
    }

    @Override
    public void loadCasesData(CasesAdapter casesAdapter) {
        // Uses the main menu case set and marks the adapter with the main menu type.
        casesAdapter.setCases(CasesList.getSharedInstance().getMainMenuCases());
        casesAdapter.setType(CasesAdapter.ADAPTER_TYPE_MAIN_MENU);
    }

    /**
     * Takes a View so it matches the click handler form; it only starts FavoritesActivity.
     */
    public void favoritesClicked(View view) {
        Intent intent = new Intent(this, FavoritesActivity.class);
        startActivity(intent);
    }

    /**
     * Same form as favoritesClicked; it only starts SearchActivity.
     */
    public void searchClicked(View view) {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

}
