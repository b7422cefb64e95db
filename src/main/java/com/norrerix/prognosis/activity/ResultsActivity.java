/*
 * Shows the outcome of a case in four tabs over a vertical or horizontal pager: results,
 * explanation, comments and a case list for a specialty. The Case, its detailed form and an
 * optional specialty come from the intent. With the show-results-directly flag it opens on the
 * explanation tab and logs a direct view; otherwise it logs the finished case with its score and
 * opens on results. loadCasesData fills the list tab's adapter, and the case objects and the
 * direct flag are exposed publicly.
 */
package com.norrerix.prognosis.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.CasesAdapter;
import com.norrerix.prognosis.adapter.FragmentAdapter;
import com.norrerix.prognosis.fragment.CasesListFragment;
import com.norrerix.prognosis.fragment.CommentsFragment;
import com.norrerix.prognosis.fragment.ExplanationsFragment;
import com.norrerix.prognosis.fragment.ResultsFragment;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Case;
import com.norrerix.prognosis.logic.model.CaseDetailed;
import com.norrerix.prognosis.logic.model.Specialty;
import com.norrerix.prognosis.ui.DefaultPageTransformer;
import com.norrerix.prognosis.ui.TabNavigator;
import com.norrerix.prognosis.ui.VerticalViewPager;

public class ResultsActivity extends AdvertisingActivity {

    /**
     * Set only in onCreate from the intent flag and read through isShowingResultsDirectly.
     */
    private boolean showingResultsDirectly = false;
    private Specialty specialty;
    public Case theCase;
    public CaseDetailed caseDetailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_results);

        theCase = (Case) getIntent().getSerializableExtra(Case.INTENT_EXTRA_CASE);
        // Read as sent by the caller; the finished-case branch reads its score.
        caseDetailed = (CaseDetailed) getIntent().getSerializableExtra(CaseDetailed.INTENT_EXTRA_CASE_DETAILED);
        if (getIntent().hasExtra(Case.INTENT_EXTRA_SPECIALTY)) {
            specialty = (Specialty) getIntent().getSerializableExtra(Case.INTENT_EXTRA_SPECIALTY);
        }

        TextView title = findViewById(R.id.title);
        title.setText(theCase.getCaseName());

        final TabNavigator tabNavigator = (TabNavigator) findViewById(R.id.tab_navigator);
        String[] items = new String[] {getString(R.string.results), getString(R.string.explanation), getString(R.string.comments), getString(R.string.progress)};
        // Start index 1 is the explanation tab; index 0 is results.
        if (getIntent().getExtras().getBoolean(Case.INTENT_EXTRA_SHOW_RESULTS_DIRECTLY, false)) {
            showingResultsDirectly = true;
            Analytics.getSharedInstance().viewExplanationDirectly(theCase);
            tabNavigator.setItems(items, 1);
        } else {
            // Only this branch reads caseDetailed, for the score sent with the finish event.
            Analytics.getSharedInstance().finishCase(theCase, caseDetailed.getScore());
            tabNavigator.setItems(items, 0);
        }

        // Four fragments match the four tab labels one to one; the last is the case list shown
        // under the progress label.
        Fragment[] fragments = new Fragment[] {new ResultsFragment(), new ExplanationsFragment(), new CommentsFragment(), new CasesListFragment()};
        FragmentAdapter fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);

        if (!tabNavigator.isHorizontal()) {
            final VerticalViewPager viewPager = (VerticalViewPager) findViewById(R.id.vertical_view_pager);
            tabNavigator.setOnNavigationChangeListener(new TabNavigator.OnNavigationChangeListener() {
                @Override
                public void onNavigationChange(int previousPosition, int newPosition) {
                    // Moves the pager only when it is not already on the requested page, so the
                    // pager's own reports are not set again.
                    if (viewPager.getCurrentItem() != newPosition) {
                        viewPager.setCurrentItem(newPosition);
                    }
                }
            });
            viewPager.setAdapter(fragmentAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Every page has a tab, so each selected page maps straight to the navigator
                    // index.
                    tabNavigator.setCurrentIndex(position);
                }
            });
        } else {
            final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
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
                    tabNavigator.setCurrentIndex(position);
                }
            });
        }

        // Loads ads for the shown case's ID and language.
        startLoadingAds(theCase.getCaseID(), theCase.getCaseLanguage());
    }

    @Override
    public void loadCasesData(CasesAdapter casesAdapter) {
        // The specialty falls back to the case's core specialty and is stored, so later calls
        // reuse it.
        if (specialty == null) {
            specialty = theCase.getCaseCoreSpecialty();
        }
        // Lists the filtered cases for that specialty together with the specialty's progress.
        casesAdapter.setCases(CasesList.getSharedInstance().getFilteredCases(specialty, true));
        casesAdapter.setType(CasesAdapter.ADAPTER_TYPE_SPECIALTY);
        // Sets the adapter's finish flag and passes the specialty with its progress taken from
        // CasesList.
        casesAdapter.setFinishActivity(true);
        casesAdapter.setSpecialty(specialty, CasesList.getSharedInstance().getSpecialtyProgress(specialty));
    }

    /**
     * Tells whether the screen opened straight on the explanation tab rather than after finishing
     * the case.
     */
    public boolean isShowingResultsDirectly() {
        return showingResultsDirectly;
    }

}
