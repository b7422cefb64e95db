/*
 * Lists the cases of one Specialty, received serialized in the launching intent. It logs the
 * browse, shows the specialty's display name and attaches a CasesListFragment once. Its
 * loadCasesData hook fills a CasesAdapter with the cases filtered by that specialty.
 */
package com.norrerix.prognosis.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.CasesAdapter;
import com.norrerix.prognosis.fragment.CasesListFragment;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Specialty;

/**
 * This shows all of the cases for a given Specialty
 */
public class BrowseCasesActivity extends BaseActivity {
    public static String SPECIALTY_INTENT_EXTRA = "specialty_intent_extra";
    private Specialty specialty;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_browse_cases);

        // The intent must carry this extra, which BrowseSpecialtyActivity sets; without extras
        // this line throws.
        specialty = (Specialty)getIntent().getExtras().getSerializable(SPECIALTY_INTENT_EXTRA);
        Analytics.getSharedInstance().browse(specialty.specialtyName);

        // Display the specialty name
        TextView text = findViewById(R.id.specialty_name);
        text.setText(specialty.getDisplayName());

        // Looked up by tag so that a fragment restored after recreation is reused instead of a
        // second one being added.
        CasesListFragment fragment = (CasesListFragment)getSupportFragmentManager().findFragmentByTag(CasesListFragment.FRAGMENT_TAG);
        if(fragment == null) {
            fragment = new CasesListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.cases_list, fragment, CasesListFragment.FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void loadCasesData(CasesAdapter adapter) {
        adapter.setCases(CasesList.getSharedInstance().getFilteredCases(specialty));
        adapter.setSpecialty(specialty, 0.0);
    }
}
