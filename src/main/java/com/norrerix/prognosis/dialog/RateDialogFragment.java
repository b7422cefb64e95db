/*
 * Builds the rate-the-app popup from a custom layout whose three text views act as buttons. Each
 * button first writes one status under POPUP_NAME through the shared UserSettings and then
 * dismisses the popup. Rate stores AGREED and also opens the app's store page, later stores
 * REMIND_LATER, and no stores DISMISSED. Because the status is written before anything else in
 * each handler, it is recorded whatever the following steps do.
 */
package com.norrerix.prognosis.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.logic.UserSettings;

/**
 * Asks the user to rate the app. Each answer stores its popup status, which
 * UserSettings.canShowPopup reads to decide whether to ask again.
 */
public class RateDialogFragment extends DialogFragment {

    /**
     * Key under which this popup's status is stored in UserSettings.
     */
    public static String POPUP_NAME = "rate_popup";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rate, null);
        builder.setView(view);
        TextView rateButton = (TextView) view.findViewById(R.id.rate_button);
        TextView laterButton = (TextView) view.findViewById(R.id.later_button);
        TextView noButton = (TextView) view.findViewById(R.id.no_button);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSettings.getSharedInstance().setPopupStatus(POPUP_NAME, UserSettings.POPUP_STATUS_AGREED);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                RateDialogFragment.this.dismiss();
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog only records the answer; whether the popup comes back is decided by
                // whatever later reads this status.
                UserSettings.getSharedInstance().setPopupStatus(POPUP_NAME, UserSettings.POPUP_STATUS_REMIND_LATER);
                RateDialogFragment.this.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSettings.getSharedInstance().setPopupStatus(POPUP_NAME, UserSettings.POPUP_STATUS_DISMISSED);
                RateDialogFragment.this.dismiss();
            }
        });
        Dialog dialog = builder.create();
        // As in the investigation dialog, the transparent window background makes the layout
        // itself the visible popup.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
