/*
 * Binds a list of dashboard messages to rows that show a localized date, the message text and an
 * icon for the message's action. Each inflated row keeps a MessageViewHolder in its tag, so its
 * views are looked up once and reused on later binds. The list is held by reference, so whoever
 * changes it has to call notifyDataSetChanged for the rows to follow.
 */
package com.norrerix.prognosis.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.logic.model.DashboardMessage;

import java.text.DateFormat;
import java.util.List;

public class MessagesAdapter extends BaseAdapter {

    private List<DashboardMessage> messages;

    public MessagesAdapter(List<DashboardMessage> messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public DashboardMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
            holder = new MessageViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row always carries the holder that was set as its tag when it was
            // inflated.
            holder = (MessageViewHolder) convertView.getTag();
        }

        DashboardMessage message = messages.get(position);

        // getDateInstance uses the device's default locale and the medium date style, and shows no
        // time of day.
        holder.dateTextView.setText(DateFormat.getDateInstance().format(message.getMessageTime()));
        holder.messageTextView.setText(message.getMessageText());

        // A recycled row may have had its icon hidden, so it is made visible again before the
        // action is checked.
        holder.typeImage.setVisibility(View.VISIBLE);

        switch (message.getMessageAction()) {
            case DashboardMessage.DASHBOARD_MESSAGE_ACTION_LINK:
                holder.typeImage.setImageResource(R.drawable.message_link);
                break;
            case DashboardMessage.DASHBOARD_MESSAGE_ACTION_EMAIL:
                holder.typeImage.setImageResource(R.drawable.message_email);
                break;
            default:
                // Any action other than link or email gets no icon and frees up the icon's space.
                holder.typeImage.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds the three child views of one message row.
     */
    public class MessageViewHolder {

        private TextView dateTextView;
        private TextView messageTextView;
        private ImageView typeImage;

        private MessageViewHolder(View itemView) {
            dateTextView = itemView.findViewById(R.id.message_date);
            messageTextView = itemView.findViewById(R.id.message_text);
            typeImage = itemView.findViewById(R.id.message_type);
        }

    }

}
