/*
 * Shows an invite prompt with share and cancel buttons, and records the user's answer under
 * POPUP_NAME in UserSettings. Share stores the agreed status and cancel stores the dismissed
 * status. Share also opens a system chooser for a plain-text send and logs an invite event.
 */
package com.norrerix.prognosis.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.UserSettings;

public class InviteDialogFragment extends DialogFragment {

    /**
     * This is the key the popup's agreed or dismissed status is stored under in UserSettings.
     */
    public static String POPUP_NAME = "invite_popup";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_invite, null);
        builder.setView(view);
        TextView shareButton = (TextView) view.findViewById(R.id.share_button);
        TextView cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser is started first; the status is then saved and the dialog closed
                // without waiting for the user to pick an app.
                shareNews();

                UserSettings.getSharedInstance().setPopupStatus(POPUP_NAME, UserSettings.POPUP_STATUS_AGREED);
                InviteDialogFragment.this.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSettings.getSharedInstance().setPopupStatus(POPUP_NAME, UserSettings.POPUP_STATUS_DISMISSED);
                InviteDialogFragment.this.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Builds an ACTION_SEND intent with subject and body from string resources, so the chooser
     * lists any app that accepts plain text.
     */
    private void shareNews() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_title));
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message));
        startActivity(Intent.createChooser(i, getString(R.string.invite_friends)));

        // startActivity returns at once, so this event is logged whether or not the user finishes
        // sharing.
        Analytics.getSharedInstance().inviteFriends("share_popup", "unknown");
    }
}
