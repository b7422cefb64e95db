/*
 * Shows cases in a two-column RecyclerView grid, filled by the host BaseActivity through
 * loadCasesData and by updateCases. If updateCases is called before the view exists, its array
 * waits in casesToLoad and is applied once in onCreateView. That happens after the activity's
 * load, so the array overrides it. While the view exists, a local broadcast receiver does one of
 * three things: refreshes one row, reloads all cases, or updates progress. The receiver is
 * registered in onCreateView and unregistered in onDestroyView, so each view instance holds one
 * registration. emptyMessage picks the text shown when the adapter has no cases.
 */
package com.norrerix.prognosis.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.BaseActivity;
import com.norrerix.prognosis.adapter.CasesAdapter;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Case;

public class CasesListFragment extends Fragment {

    public static String FRAGMENT_TAG = "cases_list_fragment";

    private RecyclerView casesListView;
    protected CasesAdapter casesAdapter;
    private BaseActivity activity;

    private TextView emptyText;
    /**
     * This is a string resource ID. Set it before the view is created or before updateCases for it
     * to be used.
     */
    public int emptyMessage = R.string.no_favorites;

    /**
     * This holds cases passed to updateCases while no adapter exists; it is cleared once applied.
     */
    private Case[] casesToLoad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity)getActivity();

        View view = inflater.inflate(R.layout.fragment_cases_list, container, false);

        casesListView = (RecyclerView)view.findViewById(R.id.cases_list);
        casesListView.setHasFixedSize(true);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A span of 2 out of 2 makes a full-width row. Portrait-only devices always get
                // one item per row. The main menu gives the first two positions full width; a
                // specialty list gives only the first.
                if (getResources().getBoolean(R.bool.portrait_only)) {
                    return 2;
                }
                else if (casesAdapter.getAdapterType() == CasesAdapter.ADAPTER_TYPE_MAIN_MENU && position <= 1) {
                    return 2;
                }
                else if (casesAdapter.getAdapterType() == CasesAdapter.ADAPTER_TYPE_SPECIALTY && position < 1) {
                    return 2;
                }

                // In portrait, a smallest width above 600 dp gives span 1, so two cards per row;
                // at 720 dp that is two per row, and at 360 dp span 2 gives one per row. Landscape
                // always gives span 1.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    return getResources().getConfiguration().smallestScreenWidthDp > 600 ? 1 : 2;
                } else {
                    return 1;
                }
            }
        });
        casesListView.setLayoutManager(manager);

        casesAdapter = new CasesAdapter(getActivity());
        // The activity's data is loaded first, so cases from an earlier updateCases call replace
        // it.
        activity.loadCasesData(casesAdapter);
        if (casesToLoad != null) {
            casesAdapter.setCases(casesToLoad);
            casesToLoad = null;
        }

        casesListView.setAdapter(casesAdapter);

        emptyText = (TextView)view.findViewById(R.id.empty_message);
        // Only the empty state is set here; updateCases also hides the text once cases arrive.
        if (casesAdapter.isEmpty()) {
            emptyText.setText(emptyMessage);
            emptyText.setVisibility(View.VISIBLE);
        }

        // The app context gives the same LocalBroadcastManager instance that onDestroyView
        // unregisters from.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrognosisApp.getAppContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Case.CASE_PROPERTY_UPDATED_BROADCAST);
        intentFilter.addAction(CasesList.CASES_LIST_UPDATED_BROADCAST);
        intentFilter.addAction(CasesList.USER_PROGRESS_UPDATED_BROADCAST);
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        return view;
    }

    /**
     * Before onCreateView there is no adapter or empty-text view, so the cases are stored instead.
     */
    public void updateCases(Case[] cases) {
        if (casesAdapter == null) {
            casesToLoad = cases;
        }
        else {
            casesAdapter.setCases(cases);
            if (casesAdapter.isEmpty()) {
                emptyText.setText(emptyMessage);
                emptyText.setVisibility(View.VISIBLE);
            }
            else {
                emptyText.setVisibility(View.GONE);
            }
            casesAdapter.notifyDataSetChanged();
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Case.CASE_PROPERTY_UPDATED_BROADCAST)) {
                // The row is found from the full case ID and case ID extras, and only that row is
                // rebound.
                casesAdapter.notifyItemChanged(casesAdapter.getCasePosition(intent.getStringExtra(Case.CASE_PROPERTY_UPDATED_BROADCAST_FULL_CASE_ID_PROPERTY), intent.getStringExtra(Case.CASE_PROPERTY_UPDATED_BROADCAST_CASE_ID_PROPERTY)));
            }
            else if (intent.getAction().equals(CasesList.CASES_LIST_UPDATED_BROADCAST)) {
                // A changed cases list is reloaded through the activity, then every row is
                // redrawn.
                activity.loadCasesData(casesAdapter);
                casesAdapter.notifyDataSetChanged();
            }
            else if (intent.getAction().equals(CasesList.USER_PROGRESS_UPDATED_BROADCAST)) {
                casesAdapter.updateProgress();
                casesAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroyView() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrognosisApp.getAppContext());
        // Unregistering here pairs with the registration in onCreateView; without it the receiver
        // would keep touching the old adapter and views, and each new view would add another
        // registration.
        broadcastManager.unregisterReceiver(broadcastReceiver);

        super.onDestroyView();
    }
}
