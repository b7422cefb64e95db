/*
 * Shows dashboard messages in a list dialog, or a "no messages" text when the list is null or
 * empty. The messages come from setMessages before the dialog is shown. After the fragment is
 * recreated they come instead from the "messages" entry that onSaveInstanceState writes as an
 * array. Tapping a message logs the click and runs its action: open an email composer, open a
 * link, or do nothing. Each time the dialog is built it logs a view event, and a non-empty list
 * marks every message as read.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.MessagesAdapter;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.model.DashboardMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessagesDialogFragment extends DialogFragment {

    /**
     * setMessages stores the caller's list itself, so markAsRead below changes the caller's
     * message objects.
     */
    private List<DashboardMessage> messages;

    public void setMessages(List<DashboardMessage> messages) {
        this.messages = messages;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes precedence over any list set earlier. The array is wrapped in an
        // ArrayList because Arrays.asList returns a fixed-size list.
        if (savedInstanceState != null && savedInstanceState.containsKey("messages")) {
            messages = new ArrayList<>(Arrays.asList((DashboardMessage[]) savedInstanceState.getSerializable("messages")));
        }

        // This is logged on every creation, including recreation and the no-messages case.
        Analytics.getSharedInstance().dashboardMessagesView();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_messages, null);

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagesDialogFragment.this.dismiss();
            }
        });

        builder.setView(view);

        TextView noMessagesText = (TextView)view.findViewById(R.id.no_messages_text);
        // A null list and an empty list both take the "no messages" branch.
        if (messages != null && messages.size() > 0) {
            noMessagesText.setVisibility(View.GONE);
            ListView list = (ListView)view.findViewById(R.id.messages_list);
            final MessagesAdapter adapter = new MessagesAdapter(messages);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list has no header view, so the clicked position maps straight to the
                    // adapter's item.
                    DashboardMessage message = adapter.getItem(position);

                    Analytics.getSharedInstance().dashboardMessagesClick(message.getMessageID());

                    // Any other action code is ignored.
                    switch (message.getMessageAction()) {
                        case DashboardMessage.DASHBOARD_MESSAGE_ACTION_NONE:
                            break;
                        case DashboardMessage.DASHBOARD_MESSAGE_ACTION_EMAIL:
                            // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email
                            // apps. EXTRA_EMAIL takes an array, so the single address is wrapped
                            // in one.
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {message.getEmailAddress()});
                            intent.putExtra(Intent.EXTRA_SUBJECT, message.getEmailSubject());
                            intent.putExtra(Intent.EXTRA_TEXT, message.getEmailText());
                            startActivity(Intent.createChooser(intent, "Send Email"));
                            break;
                        case DashboardMessage.DASHBOARD_MESSAGE_ACTION_LINK:
                            // The link string is parsed as given and handed to whichever app can
                            // view that URI.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getLink()));
                            startActivity(browserIntent);
                            break;
                    }
                }
            });

            // Every message is marked read as soon as the list is shown, not only the ones the
            // user taps or scrolls to.
            for (int i=0; i < messages.size(); i++) {
                messages.get(i).markAsRead();
            }
        }
        else {
            noMessagesText.setVisibility(View.VISIBLE);
        }

        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is saved as an array under the same "messages" key that onCreateDialog reads
        // back.
        DashboardMessage[] messagesArray = new DashboardMessage[messages.size()];
        outState.putSerializable("messages", messages.toArray(messagesArray));
        super.onSaveInstanceState(outState);
    }
}
