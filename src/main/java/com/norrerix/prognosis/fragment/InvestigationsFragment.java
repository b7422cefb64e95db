/*
 * Lists a case's investigations in the play screen, one row per investigation with a name and a
 * perform button. Pressing the button opens a dialog with the investigation's name and result
 * text. The first press also records the investigation as performed on the activity's detailed
 * case and relabels the button. Later presses only reopen the dialog.
 */
package com.norrerix.prognosis.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.PlayActivity;
import com.norrerix.prognosis.dialog.InvestigationDialogFragment;
import com.norrerix.prognosis.logic.model.CaseDetailed;

public class InvestigationsFragment extends Fragment {
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.fragment_investigate, container, false);
	
		final PlayActivity playActivity = (PlayActivity)getActivity();
		
		CaseDetailed.CaseInvestigation[] investigations = playActivity.caseDetailed.getCaseInvestigations();
		
		// The layout has four rows, so the loop needs at most four investigations; a fifth would
		// index past this array.
		int[] rowIDs = { R.id.investigation_1, R.id.investigation_2, R.id.investigation_3, R.id.investigation_4 };
		
		for (int i=0; i<investigations.length; i++) {
			final CaseDetailed.CaseInvestigation investigation = investigations[i];
			final int pos = i;
			((TextView)view.findViewById(rowIDs[i]).findViewById(R.id.investigation_name)).setText(investigation.getName());
			((TextView)view.findViewById(rowIDs[i]).findViewById(R.id.perform_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					InvestigationDialogFragment newFragment = new InvestigationDialogFragment();
		            
					Bundle args = new Bundle();
		            args.putString(InvestigationDialogFragment.INVESTIGATION_NAME_ARGUMENT, investigation.getName());
		            args.putString(InvestigationDialogFragment.INVESTIGATION_RESULTS_ARGUMENT, investigation.getText());
		            newFragment.setArguments(args);
					
		            newFragment.show(getActivity().getFragmentManager(), investigation.getName());
		            
		            // The button's selected state marks an investigation already performed, so
		            // performInvestigation runs once per row however often the results dialog is
		            // reopened.
		            if (view.isSelected() == false) {
						view.setSelected(true);
						((TextView)view).setText(R.string.view);
						playActivity.caseDetailed.performInvestigation(pos);	
		            }
					
				}
			});
		}
		
		return view;
		
    }
	
}
