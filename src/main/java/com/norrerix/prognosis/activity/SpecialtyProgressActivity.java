/*
 * Shows the cases of one specialty along with the user's progress in it. The caller passes a
 * serialized Specialty and a progress number as extras. onCreate reads them, logs a progress view
 * to analytics, and adds the cases list fragment unless the fragment manager already holds one.
 * loadCasesData fills that fragment's adapter with the cases filtered by the specialty and gives
 * it the specialty and progress.
 */
package com.norrerix.prognosis.activity;

import android.os.Bundle;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.CasesAdapter;
import com.norrerix.prognosis.fragment.CasesListFragment;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Specialty;

public class SpecialtyProgressActivity extends BaseActivity {

    public static String SPECIALTY_INTENT_EXTRA = "specialty_intent_extra";
    public static String PROGRESS_INTENT_EXTRA = "progress_intent_extra";

    /**
     * Both are set in onCreate and read by loadCasesData.
     */
    private double progress;
    private Specialty specialty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialty_progress);

        specialty = (Specialty) getIntent().getExtras().getSerializable(SPECIALTY_INTENT_EXTRA);
        // getDouble yields 0.0 when this extra is absent.
        progress = getIntent().getExtras().getDouble(PROGRESS_INTENT_EXTRA);

        // Requires the specialty extra, since specialty is dereferenced here.
        Analytics.getSharedInstance().viewProgress(specialty.specialtyName, progress);

        CasesListFragment fragment =
            (CasesListFragment) getSupportFragmentManager()
                                    .findFragmentByTag(CasesListFragment.FRAGMENT_TAG);

        // Skipped after recreation, when the tagged fragment has already been restored.
        if (fragment == null) {
            fragment = new CasesListFragment();
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.cases_list, fragment, CasesListFragment.FRAGMENT_TAG)
                .commit();
        }
    }

    @Override
    public void loadCasesData(CasesAdapter adapter) {
        // Only cases matching this specialty are listed; the progress value goes to the adapter
        // separately.
        adapter.setCases(CasesList.getSharedInstance().getFilteredCases(specialty));
        adapter.setType(CasesAdapter.ADAPTER_TYPE_SPECIALTY);
        adapter.setSpecialty(specialty, progress);
    }
}
