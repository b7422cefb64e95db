/*
 * Shows case search results in a list fragment driven by a SearchView. Each text change, each
 * submit and each incoming ACTION_SEARCH intent runs search. search asks the shared cases list for
 * matches, passes them to the fragment and records the query for analytics. loadCasesData gives
 * the adapter an empty array and the search type, so the list starts with no cases.
 */
package com.norrerix.prognosis.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.SearchView;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.CasesAdapter;
import com.norrerix.prognosis.fragment.CasesListFragment;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Case;

public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    private CasesListFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // Looks up the fragment by tag first, so one restored after recreation is reused instead
        // of a second copy being added under the same tag.
        fragment = (CasesListFragment) getSupportFragmentManager()
                                          .findFragmentByTag(CasesListFragment.FRAGMENT_TAG);

        if (fragment == null) {
            fragment = new CasesListFragment();
            // Only a newly created fragment gets this message, because a restored one is found by
            // tag and skips this branch.
            fragment.emptyMessage = R.string.no_search_results;
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.cases_list, fragment, CasesListFragment.FRAGMENT_TAG)
                .commit();
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) findViewById(R.id.search_view);
        // Uses the searchable configuration registered for this activity's component.
        searchView.setSearchableInfo(
            searchManager.getSearchableInfo(getComponentName()));
        // Keeps the field expanded rather than shown as an icon, with plain text input and no
        // submit button, since results follow every keystroke through onQueryTextChange.
        searchView.setIconifiedByDefault(false);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        // The launching intent goes through the same handling, so a query passed in at start is
        // shown in the field and searched.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent delivered to this running instance is handled the same way as the launching
        // one.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Any other action is ignored, leaving the field and the list as they are.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchView searchView = (SearchView) findViewById(R.id.search_view);
            // The listener is off while the query is set, so the search below runs only once.
            searchView.setOnQueryTextListener(null);
            searchView.setQuery(query, false);
            searchView.setOnQueryTextListener(this);
            search(query);
        }
    }

    private void search(String query) {
        fragment.updateCases(CasesList.getSharedInstance().searchCases(query));
        Analytics.getSharedInstance().search(query);
    }

    @Override
    public void loadCasesData(CasesAdapter adapter) {
        // Starts from an empty array, so no cases show before the first search.
        adapter.setCases(new Case[0]);
        adapter.setType(CasesAdapter.ADAPTER_TYPE_SEARCH);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        // Returning true marks the event as handled here.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every edit, including clearing the field, triggers a full search and an analytics event.
        search(newText);
        return true;
    }
}
