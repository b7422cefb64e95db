package com.norrerix.prognosis.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.SpecialtiesAdapter;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.model.Specialty;

/**
 * The Activity to browse cases by specialty.
 * Displays a list of Specialties the user can pick from.
 */
public class BrowseSpecialtyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_browse_specialty);
        Analytics.getSharedInstance().browse("All");

        ListView listView = findViewById(R.id.specialties_list);
        // Final so that the anonymous click listener below can read it.
        final SpecialtiesAdapter adapter = new SpecialtiesAdapter();
        listView.setAdapter(adapter);

        // When the user clicks a specialty, show all cases for that specialty
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // Get the specialty for the selected row
                Pair<Specialty, Integer> specialtyPair = adapter.getItem(i);
                // Each row is a pair of a specialty and a number. Only the specialty is passed on.
                showCases(specialtyPair.first);
            }
        });
    }

    /**
     * Show all cases for the given specialty
     *
     * @param specialty: The specialty to show all of the cases for
     */
    private void showCases(Specialty specialty) {
        Intent intent = new Intent(BrowseSpecialtyActivity.this, BrowseCasesActivity.class);
        // Sent as a Serializable extra and read back under the same key in BrowseCasesActivity, so
        // the key and type must stay in step on both sides.
        intent.putExtra(BrowseCasesActivity.SPECIALTY_INTENT_EXTRA, specialty);
        startActivity(intent);
    }
}
