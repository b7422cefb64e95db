/*
 * Builds the confirmation dialog shown before case management ends in PlayActivity. It checks
 * whether the current case has any performed investigation and any performed management item. It
 * then shows the warning that names whichever is missing, or hides the warning when both exist.
 * "No" only closes the dialog, while "Yes" calls finishManagingClicked on the listener and then
 * closes it, so setListener must have been called before "Yes" can be tapped.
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
import android.widget.TextView;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.PlayActivity;
import com.norrerix.prognosis.logic.model.CaseDetailed;

public class DoneManagingDialogFragment extends DialogFragment {

    public interface DoneManagingDialogListener {
        void finishManagingClicked();
    }

    private DoneManagingDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host activity must be a PlayActivity, because the case being played is read from its
        // caseDetailed field.
        final PlayActivity activity = (PlayActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_done_managing, null);

        // The scan stops at the first performed entry. An empty array leaves the flag false, which
        // counts as "none performed" for the warning.
        boolean investigationPerformed = false;
        for (int i = 0; i < activity.caseDetailed.getCaseInvestigations().length; i++) {
            if (activity.caseDetailed.getCaseInvestigations()[i].isPerformed()) {
                investigationPerformed = true;
                break;
            }
        }

        boolean managementPerformed = false;
        for (int i = 0; i < activity.caseDetailed.getCaseManagement().length; i++) {
            if (activity.caseDetailed.getCaseManagement()[i].isPerformed()) {
                managementPerformed = true;
                break;
            }
        }

        TextView warningLabel = (TextView) view.findViewById(R.id.warning_label);

        // The check for both missing comes first, so the next two branches run only when exactly
        // one is missing. For example, investigations done but no management falls through to the
        // third branch.
        if (!investigationPerformed && !managementPerformed) {
            warningLabel.setText(getString(R.string.warning_no_investigations_or_management));
        }
        else if (!investigationPerformed) {
            warningLabel.setText(getString(R.string.warning_no_investigation));
        }
        else if (!managementPerformed) {
            warningLabel.setText(getString(R.string.warning_no_management));
        }
        else {
            // With nothing missing, GONE removes the label from the layout instead of leaving an
            // empty gap.
            warningLabel.setVisibility(View.GONE);
        }

        view.findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoneManagingDialogFragment.this.dismiss();
            }
        });

        view.findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the dialog is dismissed.
                mListener.finishManagingClicked();
                DoneManagingDialogFragment.this.dismiss();
            }
        });

        builder.setView(view);

        Dialog dialog = builder.create();
        // A transparent window background means only the inflated layout's own background is
        // drawn, not the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    public void setListener(DoneManagingDialogListener listener) {
        mListener = listener;
    }
}
