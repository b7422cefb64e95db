/*
 * Shows the explanations for a finished case as a list built from the detailed case held by the
 * hosting results screen. It keeps the list adapter so it can release it when the fragment is
 * destroyed.
 */
package com.norrerix.prognosis.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.ResultsActivity;
import com.norrerix.prognosis.adapter.ExplanationAdapter;

public class ExplanationsFragment extends Fragment {

	/**
	 * Stays null if onDestroy runs without onCreateView ever having built the list, hence the null
	 * check before releasing it.
	 */
	private ExplanationAdapter adapter;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ResultsActivity activity = (ResultsActivity)getActivity();
		
		View view = inflater.inflate(R.layout.fragment_explanation, container, false);
		
		ListView list = (ListView)view.findViewById(R.id.explanation_list);
		list.setAdapter(adapter = new ExplanationAdapter(activity.caseDetailed));
		
		return view;
		
    }
	
	@Override
	public void onDestroy() {
		
		if (adapter != null) {
			adapter.onDestroy();
		}
		
		super.onDestroy();
		
	}

}
