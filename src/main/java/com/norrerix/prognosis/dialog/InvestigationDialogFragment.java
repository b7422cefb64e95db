/*
 * Builds the dialog that shows one investigation's name and results. onCreateDialog inflates the
 * layout, fills its two text views from the fragment's arguments under the two key constants, and
 * makes the close button dismiss the fragment.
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

/**
 * Shows the result of one performed investigation. The fragment's arguments must carry the
 * investigation name and its results text.
 */
public class InvestigationDialogFragment extends DialogFragment {

    /**
     * Callers put both values in the arguments Bundle under these keys before showing the
     * fragment, since onCreateDialog reads getArguments() directly.
     */
    public static String INVESTIGATION_NAME_ARGUMENT = "investigation_name";
    public static String INVESTIGATION_RESULTS_ARGUMENT = "investigation_results";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_investigation, null);
        builder.setView(view);

        ((TextView) view.findViewById(R.id.investigation_name)).setText(getArguments().getString(INVESTIGATION_NAME_ARGUMENT));
        ((TextView) view.findViewById(R.id.investigation_results)).setText(getArguments().getString(INVESTIGATION_RESULTS_ARGUMENT));
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvestigationDialogFragment.this.dismiss();
            }
        });
        Dialog dialog = builder.create();
        // The transparent window background leaves only the inflated layout's own drawing visible
        // around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
