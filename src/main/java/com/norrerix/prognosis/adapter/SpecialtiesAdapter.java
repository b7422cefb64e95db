/*
 * Backs a ListView for browsing specialties, showing how many cases each one has. Position 0 is
 * the core specialties header, followed by the core specialties in sorted order. Next comes the
 * all specialties header, followed by the sub specialties in sorted order. The totals and sorted
 * names are read once from CasesList in the constructor, and every position is mapped onto those
 * arrays. The two header rows are disabled, and a failure while formatting a count is caught and
 * reported to Crashlytics rather than breaking the list.
 */
package com.norrerix.prognosis.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Specialty;

import java.util.Arrays;
import java.util.HashMap;

public class SpecialtiesAdapter extends BaseAdapter {

    private HashMap<String, Integer> coreSpecialtiesCounts;
    private String[] coreSpecialties;

    private HashMap<String, Integer> subSpecialtiesCounts;
    private String[] subSpecialties;

    public static int VIEW_TYPE_HEADER = 0;
    public static int VIEW_TYPE_CORE_SPECIALTY = 1;
    public static int VIEW_TYPE_SUB_SPECIALTY = 2;

    public SpecialtiesAdapter() {
        coreSpecialtiesCounts = CasesList.getSharedInstance().getCasesCoreSpecialtiesTotal();
        coreSpecialties = coreSpecialtiesCounts.keySet().toArray(new String[coreSpecialtiesCounts.size()]);

        subSpecialtiesCounts = CasesList.getSharedInstance().getCasesSubSpecialtiesTotal();
        subSpecialties = subSpecialtiesCounts.keySet().toArray(new String[subSpecialtiesCounts.size()]);

        // Sorting fixes the order that HashMap key iteration would otherwise leave undefined.
        Arrays.sort(coreSpecialties);
        Arrays.sort(subSpecialties);
    }

    @Override
    public int getCount() {
        // The extra two rows are the core and all specialties headers.
        return coreSpecialties.length + subSpecialties.length + 2;
    }

    @Override
    public Pair<Specialty, Integer> getItem(int position) {
        // Callers pass only non-header positions, because position 0 would index -1. With 3 core
        // names, position 2 gives core name 1, and position 5 gives sub name 5-3-2=0.
        if (position <= coreSpecialties.length) {
            return new Pair<>(new Specialty(coreSpecialties[position - 1], true), coreSpecialtiesCounts.get(coreSpecialties[position - 1]));
        } else {
            Specialty specialty = new Specialty(subSpecialties[position - coreSpecialties.length - 2], false);
            return new Pair<>(specialty, subSpecialtiesCounts.get(specialty.specialtyName));
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // With three view types, header views are only recycled into header rows, so the text view
        // found below always exists.
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_view, parent, false);
            }

            TextView text = convertView.findViewById(R.id.text);
            if (position == 0) {
                text.setText(PrognosisApp.getAppContext().getString(R.string.core_specialties));
            } else {
                text.setText(PrognosisApp.getAppContext().getString(R.string.all_specialties));
            }

        } else {

            SpecialtyViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_browse_specialty, parent, false);
                holder = new SpecialtyViewHolder(convertView);
                convertView.setTag(holder);
            } else  {
                holder = (SpecialtyViewHolder) convertView.getTag();
            }

            Pair<Specialty, Integer> item = getItem(position);
            holder.setData(item);

        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The second header follows the last core row, e.g. at position 4 when there are 3 core
        // specialties.
        if (position == 0 || position == coreSpecialties.length + 1) {
            return VIEW_TYPE_HEADER;
        } else if (position <= coreSpecialties.length) {
            return VIEW_TYPE_CORE_SPECIALTY;
        } else {
            return VIEW_TYPE_SUB_SPECIALTY;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the two header positions are disabled, matching the positions getItemViewType marks
        // as headers.
        return position != 0 && position != coreSpecialties.length + 1;
    }

    private class SpecialtyViewHolder {

        private TextView specialtyName;
        private TextView casesCount;

        public SpecialtyViewHolder(View itemView) {
            specialtyName = itemView.findViewById(R.id.specialty_name);
            casesCount = itemView.findViewById(R.id.cases_count);
        }

        public void setData(Pair<Specialty, Integer> specialty) {
            specialtyName.setText(specialty.first.getDisplayName());

            // The count serves as both the plural quantity and the format argument, e.g. 1 picks
            // the singular form and 5 the plural.
            try {
                casesCount.setText(PrognosisApp.getAppContext().getResources().getQuantityString(R.plurals.cases_count,
                        specialty.second, specialty.second));
            } catch (Exception e) {
                // If the count is missing, unboxing it throws; the row then shows no count, and
                // the specialty name plus the exception go to Crashlytics.
                casesCount.setText("");
                FirebaseCrashlytics.getInstance().log("Browse Specialties crash; specialty : " + specialty.first.getDisplayName());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

}
