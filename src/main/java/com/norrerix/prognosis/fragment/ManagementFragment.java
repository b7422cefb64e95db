/*
 * Shows up to four management options as switches in the play screen. Each toggle is forwarded to
 * the activity's detailed case with the option's position and new state.
 */
package com.norrerix.prognosis.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.PlayActivity;
import com.norrerix.prognosis.logic.model.CaseDetailed;

public class ManagementFragment extends Fragment {
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.fragment_manage, container, false);
	
		final PlayActivity playActivity = (PlayActivity)getActivity();
		
		CaseDetailed.CaseManagement[] management = playActivity.caseDetailed.getCaseManagement();
		
		// One switch per option in the layout; more than four options would run past this array.
		int[] switchIDs = { R.id.management_switch_1, R.id.management_switch_2, R.id.management_switch_3, R.id.management_switch_4 };
		
		for (int i=0; i<management.length; i++) {
			Switch s = ((Switch)view.findViewById(switchIDs[i]));
			s.setText(management[i].getName());
			final int pos = i;
			s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Turning a switch on and turning it off are both forwarded. pos is fixed per
					// switch by the final copy of the loop index.
					playActivity.caseDetailed.performManagement(pos, isChecked);
				}
			});
		}
		
		return view;
		
    }
	
}
