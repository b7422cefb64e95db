/*
 * An ArrayAdapter for a list of profile choices in which header rows group plain item rows and
 * cannot be selected. The adapter and the items field share one list, so update clears it, refills
 * it and notifies the view in place. Headers and items use separate layouts and view types, so a
 * recycled view always matches the kind of row it is bound to.
 */
package com.norrerix.prognosis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.SelectProfileItemActivity;

import java.util.List;

public class ProfileItemsAdapter extends ArrayAdapter<SelectProfileItemActivity.ProfileItem> {

    private List<SelectProfileItemActivity.ProfileItem> items;

    public static int VIEW_TYPE_HEADER = 0;
    public static int VIEW_TYPE_ITEM = 1;

    public ProfileItemsAdapter(Context context, List<SelectProfileItemActivity.ProfileItem> items) {
        // The resource id is -1 because getView is overridden and ArrayAdapter never inflates a
        // layout of its own.
        super(context, -1, items);
        this.items = items;
    }

    public void update(List<SelectProfileItemActivity.ProfileItem> items) {
        // This changes the list ArrayAdapter itself reads, so getCount and getItem follow the new
        // contents.
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        SelectProfileItemActivity.ProfileItem item = getItem(position);
        return item.isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        SelectProfileItemActivity.ProfileItem item = getItem(position);
        // Header rows can't be clicked or selected; only the real items can.
        return !item.isHeader;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isHeader = getItemViewType(position) == VIEW_TYPE_HEADER;
        Holder holder;

        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            // The header or item layout is picked by view type, and with two view types a
            // convertView passed in always has the matching layout.
            convertView = vi.inflate(isHeader ? R.layout.item_profile_item_header : R.layout.item_profile_item, null);

            holder = new Holder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        // Headers and items both show only the name, in different layouts.
        holder.update(getItem(position));

        return convertView;
    }

    private class Holder {

        private TextView text;

        public Holder(View itemView) {
            text = itemView.findViewById(R.id.name);
        }

        public void update(final SelectProfileItemActivity.ProfileItem item) {
            text.setText(item.name);
        }

    }

}
