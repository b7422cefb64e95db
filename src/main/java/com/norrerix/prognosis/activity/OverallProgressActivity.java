/*
 * Shows the user's progress as a grid in a RecyclerView fed by ProgressAdapter, logging an "All"
 * progress view when created. Header items span the whole row while all other items take one cell.
 * A local receiver reloads the adapter whenever CasesList broadcasts that user progress changed,
 * and onDestroy unregisters it.
 */
package com.norrerix.prognosis.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.ProgressAdapter;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.CasesList;

public class OverallProgressActivity extends BaseActivity {

    private ProgressAdapter progressAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overall_progress);

        Analytics.getSharedInstance().viewProgress("All", 0.0);

        RecyclerView progressView = (RecyclerView) findViewById(R.id.progress_view);
        // Item changes are not expected to resize the RecyclerView itself.
        progressView.setHasFixedSize(true);

        progressAdapter = new ProgressAdapter(this);

        // The column count comes from an integer resource, so layouts per configuration can change
        // it.
        GridLayoutManager layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.progress_grid_column_number));
        // With 3 columns, a header at any position returns span 3 and fills its row, while every
        // other item returns 1, giving three per row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (progressAdapter.getItemViewType(position) == ProgressAdapter.VIEW_TYPE_HEADER) {
                    return getResources().getInteger(R.integer.progress_grid_column_number);
                }
                return 1;
            }
        });
        progressView.setLayoutManager(layoutManager);

        progressView.setAdapter(progressAdapter);

        // Only the user progress action is listened for.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PrognosisApp.getAppContext());
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(CasesList.USER_PROGRESS_UPDATED_BROADCAST);
        localBroadcastManager.registerReceiver(broadcastReceiver, broadcastFilter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(PrognosisApp.getAppContext()).unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    /**
     * As a field initializer it exists before onCreate registers it.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CasesList.USER_PROGRESS_UPDATED_BROADCAST)) {
                // Data is reloaded first, then notifyDataSetChanged makes the RecyclerView rebind
                // every visible row.
                progressAdapter.reloadData();
                progressAdapter.notifyDataSetChanged();
            }
        }
    };

}
