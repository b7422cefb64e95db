/*
 * Plays one case: it reads the Case from the intent, loads its detailed form, logs the play and
 * shows the case name. A tab navigator with three tabs drives a pager holding four fragments, the
 * last one a finish page; the pager is vertical or horizontal as the navigator reports. Reaching
 * the finish page, or pressing the finish button, opens the done-managing dialog, whose
 * confirmation calls finishManagingClicked to open ResultsActivity and close this screen. Ads load
 * for the case's ID and language.
 */
package com.norrerix.prognosis.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.FragmentAdapter;
import com.norrerix.prognosis.dialog.DoneManagingDialogFragment;
import com.norrerix.prognosis.fragment.ClinicalsFragment;
import com.norrerix.prognosis.fragment.FinishFragment;
import com.norrerix.prognosis.fragment.InvestigationsFragment;
import com.norrerix.prognosis.fragment.ManagementFragment;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.model.Case;
import com.norrerix.prognosis.logic.model.CaseDetailed;
import com.norrerix.prognosis.logic.model.Specialty;
import com.norrerix.prognosis.ui.DefaultPageTransformer;
import com.norrerix.prognosis.ui.TabNavigator;
import com.norrerix.prognosis.ui.VerticalViewPager;

public class PlayActivity extends AdvertisingActivity implements DoneManagingDialogFragment.DoneManagingDialogListener {

    private Specialty specialty;
    private Case theCase;
    /**
     * Set in onCreate from the case; public, unlike the other two fields.
     */
    public CaseDetailed caseDetailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        // If the extra is missing, theCase is null and the next call throws, which the catch below
        // handles like any other load failure.
        theCase = (Case) getIntent().getSerializableExtra(Case.INTENT_EXTRA_CASE);
        // A failure to load the detailed case is reported to Crashlytics and closes the screen.
        try {
            caseDetailed = theCase.getCaseDetailed();
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
            finish();
            // Return is needed so the rest of onCreate does not run on a screen that is already
            // finishing.
            return;
        }
        // Specialty is optional; it stays null when absent and is then not passed on to results.
        if (getIntent().hasExtra(Case.INTENT_EXTRA_SPECIALTY)) {
            specialty = (Specialty) getIntent().getSerializableExtra(Case.INTENT_EXTRA_SPECIALTY);
        }

        Analytics.getSharedInstance().playCase(theCase);

        TextView title = findViewById(R.id.title);
        title.setText(theCase.getCaseName());

        final TabNavigator tabNavigator = (TabNavigator) findViewById(R.id.tab_navigator);
        tabNavigator.setNextButton(getString(R.string.finish), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFinishDialog();
            }
        });
        // Three tab labels start at index 0, while the fragment array has four pages, so the
        // finish page has no tab.
        tabNavigator.setItems(new String[] {getString(R.string.clinicals), getString(R.string.investigate), getString(R.string.manage)}, 0);
        Fragment[] fragments = new Fragment[] {new ClinicalsFragment(), new InvestigationsFragment(), new ManagementFragment(), new FinishFragment()};
        FragmentAdapter fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);

        if (!tabNavigator.isHorizontal()) {
            final VerticalViewPager viewPager = (VerticalViewPager) findViewById(R.id.vertical_view_pager);
            tabNavigator.setOnNavigationChangeListener(new TabNavigator.OnNavigationChangeListener() {
                @Override
                public void onNavigationChange(int previousPosition, int newPosition) {
                    // Moves the pager only when it is not already on that page, so selecting the
                    // page that the pager itself reported does not set it again.
                    if (viewPager.getCurrentItem() != newPosition) {
                        viewPager.setCurrentItem(newPosition);
                    }
                }
            });
            viewPager.setAdapter(fragmentAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Page 3 is the finish page: the pager is sent back to page 2 and the finish
                    // dialog opens, so swiping past management never leaves the user on the finish
                    // page.
                    if (position == 3) {
                        viewPager.setCurrentItem(2);
                        showFinishDialog();
                    } else {
                        tabNavigator.setCurrentIndex(position);
                    }
                }
            });
        } else {
            final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
            // A page transformer is set only in the horizontal branch.
            viewPager.setPageTransformer(true, new DefaultPageTransformer());
            tabNavigator.setOnNavigationChangeListener(new TabNavigator.OnNavigationChangeListener() {
                @Override
                public void onNavigationChange(int previousPosition, int newPosition) {
                    if (viewPager.getCurrentItem() != newPosition) {
                        viewPager.setCurrentItem(newPosition);
                    }
                }
            });
            viewPager.setAdapter(fragmentAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (position == 3) {
                        viewPager.setCurrentItem(2);
                        showFinishDialog();
                    } else {
                        tabNavigator.setCurrentIndex(position);
                    }
                }
            });
        }

        // Runs only when the detailed case loaded, since a failure returns earlier.
        startLoadingAds(theCase.getCaseID(), theCase.getCaseLanguage());
    }

    @Override
    public void finishManagingClicked() {
        // The score is copied into the Case before it is put in the intent, so ResultsActivity
        // receives the updated score.
        theCase.setScore(caseDetailed.getScore());
        Intent intent = new Intent(this, ResultsActivity.class);
        intent.putExtra(Case.INTENT_EXTRA_CASE, theCase);
        intent.putExtra(CaseDetailed.INTENT_EXTRA_CASE_DETAILED, caseDetailed);
        if (specialty != null) {
            intent.putExtra(Case.INTENT_EXTRA_SPECIALTY, specialty);
        }
        startActivity(intent);
        // Closing here means going back from results does not return to the played case.
        finish();
    }

    private void showFinishDialog() {
        DoneManagingDialogFragment dialogFragment = new DoneManagingDialogFragment();
        dialogFragment.setListener(this);
        // The dialog is tagged with the full case ID and shown on the platform FragmentManager.
        dialogFragment.show(getFragmentManager(), theCase.getFullCaseID());
    }

}
