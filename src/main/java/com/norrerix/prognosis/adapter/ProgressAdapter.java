/*
 * Shows a RecyclerView of a user's progress per specialty, in one flat list of four parts.
 * Position 0 is the core specialties header, followed by the core specialties in sorted order.
 * Next comes the all specialties header, followed by the sub specialties in sorted order.
 * reloadData takes a snapshot of both progress maps from CasesList, and every position is mapped
 * back onto those sorted key arrays. Tapping a progress row opens SpecialtyProgressActivity with
 * that row's specialty and progress.
 */
package com.norrerix.prognosis.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.SpecialtyProgressActivity;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Specialty;
import com.norrerix.prognosis.ui.PercentView;

import java.util.Arrays;
import java.util.HashMap;

public class ProgressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private HashMap<String, Double> coreSpecialtyProgress;
    private String[] coreSpecialtyKeys;

    private HashMap<String, Double> subSpecialtyProgress;
    private String[] subSpecialtyKeys;

    private Activity activity;

    public static int VIEW_TYPE_PROGRESS = 1;
    public static int VIEW_TYPE_HEADER = 0;

    public ProgressAdapter(Activity activity) {
        this.activity = activity;
        reloadData();
    }

    /**
     * The maps and key arrays are replaced as a snapshot; RecyclerView is not notified here, so
     * the caller has to do that.
     */
    public void reloadData() {
        coreSpecialtyProgress = CasesList.getSharedInstance().getCasesCoreSpecialtyProgress();
        coreSpecialtyKeys = coreSpecialtyProgress.keySet().toArray(new String[coreSpecialtyProgress.size()]);

        subSpecialtyProgress = CasesList.getSharedInstance().getCasesSubSpecialtyProgress();
        subSpecialtyKeys = subSpecialtyProgress.keySet().toArray(new String[subSpecialtyProgress.size()]);

        // HashMap key order is unspecified, so sorting gives the rows a fixed alphabetical order.
        Arrays.sort(coreSpecialtyKeys);
        Arrays.sort(subSpecialtyKeys);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        if (viewType == VIEW_TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_view, parent, false);
            return new TextViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_specialty_progress, parent, false);
            return new ProgressViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position) == VIEW_TYPE_HEADER) {

            String title;
            // Only two positions are headers: 0 gets the core title and the one after the last
            // core row gets the all specialties title.
            if (position == 0) {
                title = PrognosisApp.getAppContext().getString(R.string.core_specialties);
            } else {
                title = PrognosisApp.getAppContext().getString(R.string.all_specialties);
            }

            ((TextViewHolder) holder).setText(title);

        } else {

            Specialty specialty;
            double progress;

            // With 3 core and 2 sub specialties, positions 1 to 3 map to core keys 0 to 2, and
            // positions 5 and 6 map to sub keys 5-3-2=0 and 1.
            if (position <= coreSpecialtyProgress.size()) {
                specialty = new Specialty(coreSpecialtyKeys[position - 1], true);
                progress =  coreSpecialtyProgress.get(specialty.specialtyName);
            } else {
                specialty = new Specialty(subSpecialtyKeys[position - coreSpecialtyProgress.size() - 2], false);
                progress =  subSpecialtyProgress.get(specialty.specialtyName);
            }

            ((ProgressViewHolder) holder).setData(specialty, progress);

        }

    }

    @Override
    public int getItemCount() {
        // One row per specialty in each map, plus the two headers; e.g. 3 core and 2 sub give 7
        // rows.
        return coreSpecialtyProgress.size() + subSpecialtyProgress.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The second header sits right after the last core row, e.g. at position 4 when there are
        // 3 core specialties.
        if (position == 0 || position == coreSpecialtyProgress.size() + 1) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_PROGRESS;
        }
    }

    /**
     * Keeps the specialty and progress of the last bind, so a click always opens the data
     * currently shown in the row.
     */
    private class ProgressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView specialtyName;
        private PercentView percentView;
        private Specialty specialty;
        private double progress;

        public ProgressViewHolder(View itemView) {
            super(itemView);

            specialtyName = itemView.findViewById(R.id.specialty_name);
            percentView = itemView.findViewById(R.id.progress_indicator);

            itemView.setOnClickListener(this);
        }

        public void setData(Specialty specialty, double progress) {
            this.progress = progress;
            this.specialty = specialty;

            specialtyName.setText(specialty.getDisplayName());
            percentView.setPercent(progress);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, SpecialtyProgressActivity.class);
            // Passing the Specialty as an extra requires it to be Serializable or Parcelable.
            intent.putExtra(SpecialtyProgressActivity.SPECIALTY_INTENT_EXTRA, specialty);
            intent.putExtra(SpecialtyProgressActivity.PROGRESS_INTENT_EXTRA, progress);
            activity.startActivity(intent);
        }

    }

    /**
     * Holds the single title view of a header row.
     */
    private class TextViewHolder extends RecyclerView.ViewHolder {

        private TextView text;

        public TextViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
        }

        public void setText(String text) {
            this.text.setText(text);
        }

    }

}
