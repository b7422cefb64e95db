/*
 * Asks whether to replay a case or view its explanation, and shows the case name passed in the
 * fragment's arguments. Ticking the checkbox first makes the chosen action the stored replay
 * default in UserSettings. The choice is passed to the CasesAdapter.CaseViewHolder given to
 * setListener, by calling playCase or viewExplanation. Without a listener the dialog closes itself
 * and returns the base dialog with none of this layout.
 */
package com.norrerix.prognosis.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.CasesAdapter;
import com.norrerix.prognosis.logic.UserSettings;

public class ReplayDialogFragment extends DialogFragment {

    public interface ReplayDialogListener {
        void playCase();
        void viewExplanation();
    }

    /**
     * This argument key must be present in the fragment's arguments; its string becomes the case
     * name label.
     */
    public static String CASE_NAME_ARGUMENT = "case_name";

    private CasesAdapter.CaseViewHolder mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is not saved with the fragment, so after the system recreates it this field
        // is null and there is nothing to report a choice to.
        if (mListener == null) {
            ReplayDialogFragment.this.dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_replay, null);
        builder.setView(view);

        final CheckBox defaultOption = (CheckBox) view.findViewById(R.id.make_default);

        TextView playCaseButton = (TextView) view.findViewById(R.id.play_case);
        playCaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A default is stored only when the box is ticked. An unticked box leaves any
                // earlier setting unchanged.
                if (defaultOption.isChecked()) {
                    UserSettings.getSharedInstance().saveUserReplayCaseSetting(UserSettings.REPLAY_CASE_STATUS_REPLAY);
                }

                // The dialog is dismissed before the holder's callback runs, and the explanation
                // button keeps the same order.
                ReplayDialogFragment.this.dismiss();
                mListener.playCase();
            }
        });

        TextView viewExpButton = (TextView) view.findViewById(R.id.view_explanation);
        viewExpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (defaultOption.isChecked()) {
                    UserSettings.getSharedInstance().saveUserReplayCaseSetting(UserSettings.REPLAY_CASE_STATUS_SHOW_EXPLANATION);
                }

                ReplayDialogFragment.this.dismiss();
                mListener.viewExplanation();
            }
        });

        TextView caseName = (TextView) view.findViewById(R.id.case_name);
        // The arguments bundle must be set, or getArguments() returns null here.
        caseName.setText(getArguments().getString(CASE_NAME_ARGUMENT));

        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    public void setListener(CasesAdapter.CaseViewHolder listener) {
        mListener = listener;
    }
}
