/*
 * Shows the user's favorite cases. It logs the view and attaches a CasesListFragment under its tag
 * only if none is already present. Its loadCasesData fills a CasesAdapter with CasesList's
 * favorites.
 */
package com.norrerix.prognosis.activity;

import android.os.Bundle;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.CasesAdapter;
import com.norrerix.prognosis.fragment.CasesListFragment;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.CasesList;

/**
 * Displays all of the favorite cases
 */
public class FavoritesActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_favorites);

        Analytics.getSharedInstance().viewFavorites();

        // Reusing a tagged fragment avoids adding a duplicate after the activity is recreated.
        CasesListFragment fragment = (CasesListFragment)getSupportFragmentManager().findFragmentByTag(CasesListFragment.FRAGMENT_TAG);
        if(fragment == null) {
            fragment = new CasesListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.cases_list, fragment, CasesListFragment.FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void loadCasesData(CasesAdapter adapter) {
        adapter.setCases(CasesList.getSharedInstance().getFavorites());
    }
}
