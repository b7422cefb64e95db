/*
 * Shows a row of related-app icons and opens or promotes the app that is tapped. setApps copies
 * the given list into the adapter's own list and redraws it. Each bind loads the icon with Picasso
 * and grays it out when the app is not installed. A tap first reports the app's name to analytics,
 * then opens the installed app through the package manager, or else opens its store page.
 */
package com.norrerix.prognosis.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.model.RelatedApp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder> {

    /**
     * The adapter owns this list. setApps replaces its contents rather than the reference, so
     * later changes to the caller's list do not show up here.
     */
    private List<RelatedApp> apps = new ArrayList<>();

    public void setApps(List<RelatedApp> apps) {
        this.apps.clear();
        this.apps.addAll(apps);
        notifyDataSetChanged();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_related_app, parent, false);
        return new AppViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        RelatedApp currentApp = apps.get(position);
        // Saturation 0 turns the icon grayscale. The else branch removes the filter, because a
        // recycled holder keeps the filter of the row it showed before.
        if(!currentApp.isInstalled()) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.appImage.setColorFilter(filter);
        }
        else {
            holder.appImage.setColorFilter(null);
        }

        // Clears the previous icon from the recycled view so it does not flash while Picasso loads
        // the new one.
        holder.appImage.setImageDrawable(null);

        holder.app = currentApp;
        Picasso.get().load(currentApp.getIcon()).into(holder.appImage);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RelatedApp app;
        private ImageView appImage;

        public AppViewHolder(View view) {
            super(view);
            this.appImage = view.findViewById(R.id.app_image);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Analytics.getSharedInstance().otherAppClick(app.getName());

            final Context context = PrognosisApp.getAppContext();
            if(app.isInstalled()) {
                // The app's getAndroidClass value is used as its package name. A null launch
                // intent means the tap does nothing.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(app.getAndroidClass());
                if (intent != null) {
                    // This flag is needed because the context is the application context, not an
                    // activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
            else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + app.getAndroidClass()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app can open the store link, so the tap does nothing.
                }
            }
        }
    }
}
