/*
 * Renders a list of cases in one of four layouts chosen by setType, and sends taps to download,
 * play or review a case. In main-menu mode, position 0 is the first case, marked as most played,
 * and position 1 is a browse-by-specialty row; the remaining cases follow. In specialty mode,
 * position 0 is a header with the specialty's progress and the cases follow it. getItemCount,
 * getItemViewType, onBindViewHolder and getCasePosition all apply this same offset, so a layout
 * change must touch all four. Case rows pick their icon, text, colors and stars from the case's
 * downloaded, downloading, played and favorite flags.
 */
package com.norrerix.prognosis.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrerix.api.NorreRixAPI;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.BrowseSpecialtyActivity;
import com.norrerix.prognosis.activity.PlayActivity;
import com.norrerix.prognosis.activity.ResultsActivity;
import com.norrerix.prognosis.dialog.ReplayDialogFragment;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.UserSettings;
import com.norrerix.prognosis.logic.Utils;
import com.norrerix.prognosis.logic.model.Case;
import com.norrerix.prognosis.logic.model.CaseDetailed;
import com.norrerix.prognosis.logic.model.Specialty;
import com.norrerix.prognosis.ui.PercentView;
import com.valrilin.GrayscaleTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;

public class CasesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder. Any value other
     * than browse or specialty inflates a case row.
     */
    public static int VIEW_TYPE_CASE = 0;
    public static int VIEW_TYPE_BROWSE = 1;
    public static int VIEW_TYPE_SPECIALTY = 2;

    /**
     * Layout modes. Only main menu and specialty insert an extra row; search only changes whether
     * the disease is shown.
     */
    public static final int ADAPTER_TYPE_MAIN_MENU = 0;
    public static final int ADAPTER_TYPE_SPECIALTY = 1;
    public static final int ADAPTER_TYPE_CASES_ONLY = 2;
    public static final int ADAPTER_TYPE_SEARCH = 3;

    private Case[] cases;
    private int adapterType = ADAPTER_TYPE_CASES_ONLY;
    /**
     * When true, the host activity finishes right after it starts play or results.
     */
    private boolean finishActivity = false;
    private Activity activity;
    
    /**
     * Set only through setSpecialty. When non-null, it is sent along with every case started,
     * labels every case row and fills the header.
     */
    private Specialty specialty;
    private double progress;

    public CasesAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the array without notifying the view, so the caller must refresh the list. It must
     * also run before the RecyclerView asks for the item count, since getItemCount reads the
     * array's length.
     */
    public void setCases(Case[] cases) {
        this.cases = cases;
    }

    public void setType(int type) {
        adapterType = type;
    }

    public void setFinishActivity(boolean finishActivity) { this.finishActivity = finishActivity; }

    public int getAdapterType() {return adapterType; }

    public void setSpecialty(Specialty specialty, double progress) {
        this.specialty = specialty;
        this.progress = progress;
    }
    
    /**
     * Recomputes only the stored value. The header shows it the next time it is bound.
     */
    public void updateProgress() {
        if(specialty != null) {
            progress = CasesList.getSharedInstance().getSpecialtyProgress(specialty);
        }
    }

    public boolean isEmpty() {
        return cases.length == 0;
    }

    /**
     * Matches on the full case ID when one is given, otherwise on the short case ID, then turns
     * the array index into an adapter position. Example in main menu: index 0 stays position 0
     * (the featured row), while index 3 becomes position 4 because the browse row sits at position
     * 1. In specialty mode every index moves up by one. Returns -1 when no case matches.
     */
    public int getCasePosition(String fullCaseID, String caseID) {
        int foundPosition = -1;
        for(int i = 0; i < cases.length; i++) {
            if(fullCaseID != null ? cases[i].getFullCaseID().equals(fullCaseID) : cases[i].getCaseID().equals(caseID)) {
                foundPosition = i;
                break;
            }
        }

        if(foundPosition == -1) {
            return foundPosition;
        }
        else if(adapterType == ADAPTER_TYPE_SPECIALTY || (adapterType == ADAPTER_TYPE_MAIN_MENU && foundPosition > 0)) {
            foundPosition++;
        }

        return foundPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if(viewType == VIEW_TYPE_BROWSE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_browse_by_specialty, parent, false);
            return new BrowseViewHolder(v);
        }
        else if(viewType == VIEW_TYPE_SPECIALTY) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_specialty_header, parent, false);
            return new SpecialtyViewHolder(v);
        }
        else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_case, parent, false);
            return new CaseViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == VIEW_TYPE_BROWSE) {
            // nothing to do
            return;
        }
        else if(getItemViewType(position) == VIEW_TYPE_SPECIALTY) {
            SpecialtyViewHolder specialtyViewHolder = (SpecialtyViewHolder)holder;
            specialtyViewHolder.setData(specialty, progress);
            return;
        }

        // Reverses the mapping in getCasePosition. In main menu, position 0 shows cases[0] and
        // position 2 shows cases[1]; in specialty mode, position 1 shows cases[0].
        int casePosition = position;
        boolean isMostPlayed = false;

        if(adapterType == ADAPTER_TYPE_MAIN_MENU && position == 0) {
            isMostPlayed = true;
        }
        else if(adapterType == ADAPTER_TYPE_MAIN_MENU || adapterType == ADAPTER_TYPE_SPECIALTY) {
            casePosition--;
        }
        ((CaseViewHolder)holder).fillData(cases[casePosition], isMostPlayed);
    }

    @Override
    public int getItemCount() {
        // An empty array yields no rows at all, so neither the browse row nor the specialty header
        // appears.
        if(cases.length == 0) {
            return 0;
        }

        // Example: 4 cases in main-menu mode give 5 rows: the featured case, the browse row, then
        // the other three cases.
        if(adapterType == ADAPTER_TYPE_MAIN_MENU || adapterType == ADAPTER_TYPE_SPECIALTY) {
            return cases.length + 1;
        }
        else {
            return cases.length;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(adapterType == ADAPTER_TYPE_MAIN_MENU && position == 1) {
            return VIEW_TYPE_BROWSE;
        }

        if(adapterType == ADAPTER_TYPE_SPECIALTY && position == 0) {
            return VIEW_TYPE_SPECIALTY;
        }

        return VIEW_TYPE_CASE;
    }
    
    public class CaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ReplayDialogFragment.ReplayDialogListener {

        /**
         * The case currently shown. Rebinding replaces it, and the click handlers read it at the
         * time of the click.
         */
        private Case theCase;
        private ImageView caseAction, caseImage, languageIcon;
        private TextView caseDescription, caseTitle, specialtiesTextView, timeText;
        private ViewGroup ratingContainer;
        private ProgressBar downloadingAction;

        private TextView featuredCase;

        public CaseViewHolder(View itemView) {
            super(itemView);

            // init views
            caseAction = itemView.findViewById(R.id.action_button);
            caseImage = itemView.findViewById(R.id.case_image);
            caseDescription = itemView.findViewById(R.id.case_description);
            caseTitle = itemView.findViewById(R.id.case_title);
            specialtiesTextView = itemView.findViewById(R.id.specialties_text);
            timeText = itemView.findViewById(R.id.time_text);
            languageIcon = itemView.findViewById(R.id.language_icon);
            ratingContainer = itemView.findViewById(R.id.rating_container);
            featuredCase = itemView.findViewById(R.id.featured_case);

            downloadingAction = itemView.findViewById(R.id.downloading_action);

            timeText = itemView.findViewById(R.id.time_text);

            itemView.setOnClickListener(this);
        }

        public void fillData(Case theCase, boolean isMostPlayed) {
            this.theCase = theCase;
            if(isMostPlayed) {
                featuredCase.setVisibility(View.VISIBLE);
            } else {
                featuredCase.setVisibility(View.GONE);
            }

            caseTitle.setText(theCase.getCaseName());

            boolean isDownloaded = theCase.isCaseDownloaded();
            boolean isPlayed = theCase.isCasePlayed();

            // The stored time is in seconds. The long literal keeps the multiplication in long, so
            // large timestamps do not overflow int.
            timeText.setText(DateUtils.getRelativeTimeSpanString(theCase.getCaseFirstEnabledTime() * 1000L));

            // By default the action button uses the row's own click handler, so while the case is
            // not downloaded it starts the download. The downloaded branch below replaces it with
            // a favorite toggle.
            caseAction.setOnClickListener(this);
            if(theCase.isCaseDownloading()) {
                downloadingAction.setVisibility(View.VISIBLE);
                caseAction.setVisibility(View.GONE);
            }
            else {
                downloadingAction.setVisibility(View.GONE);
                caseAction.setVisibility(View.VISIBLE);
                if (!isDownloaded) {
                    caseAction.setImageResource(R.drawable.action_download);
                } else {
                    if (theCase.isCaseFavorited()) {
                        caseAction.setImageResource(R.drawable.action_liked);
                    } else {
                        caseAction.setImageResource(R.drawable.action_unliked);
                    }

                    caseAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Flips the stored favorite state of the case that was bound when this
                            // listener was created.
                            boolean newLikedState = !theCase.isCaseFavorited();
                            theCase.setFavorite(newLikedState);
                        }
                    });
                }
            }

            // Search results always reveal the disease. Elsewhere it stays hidden until the case
            // is both downloaded and played, and the placeholder text says which step is missing.
            if(adapterType == ADAPTER_TYPE_SEARCH || (isDownloaded && isPlayed)) {
                caseDescription.setText(theCase.getCaseDisease());
            }
            else {
                caseDescription.setText(!isDownloaded ? R.string.tap_to_download : R.string.play_to_reveal);
            }

            File file = NorreRixAPI.getSharedInstance().getFile(theCase.getCaseMenuImage());
            if(isDownloaded) {
                Picasso.get().load(file).into(caseImage);
            }
            else {
                // Cases that are not downloaded show their menu image in grayscale.
                Picasso.get().load(file).transform(new GrayscaleTransformation(Picasso.get())).into(caseImage);
            }

            // The adapter's specialty, when set, labels every row. Otherwise an unplayed case
            // shows its core specialty, and a played case shows its first subspecialty, falling
            // back to the core one when it has none.
            int color = 0;
            if(specialty != null) {
                specialtiesTextView.setText(specialty.getDisplayName());
                color = Utils.getSpecialtyColor(specialty.specialtyName);
            }
            else {
                if(!isPlayed) {
                    specialtiesTextView.setText(theCase.getCaseCoreSpecialty().getDisplayName());
                    color = Utils.getSpecialtyColor(theCase.getCaseCoreSpecialty().specialtyName);
                }
                else {
                    Specialty[] subspecialties = theCase.getCaseSubSpecialties();
                    if(subspecialties.length > 0) {
                        specialtiesTextView.setText(subspecialties[0].getDisplayName());
                        color = Utils.getSpecialtyColor(subspecialties[0].specialtyName);
                    }
                    else {
                        specialtiesTextView.setText(theCase.getCaseCoreSpecialty().getDisplayName());
                        color = Utils.getSpecialtyColor(theCase.getCaseCoreSpecialty().specialtyName);
                    }
                }
            }

            if(isDownloaded) {
                specialtiesTextView.setTextColor(color);
            }
            else {
                specialtiesTextView.setTextColor(Color.GRAY);
            }

            if(isPlayed) {
                ratingContainer.setVisibility(View.VISIBLE);
                // Selects one star per point of rating: a rating of 3 with five star views selects
                // the first three and deselects the rest. Each child is cast to ImageView, and the
                // stars are grayed like the image when the case is not downloaded.
                int rating = theCase.getRating();
                for(int i = 0; i < ratingContainer.getChildCount(); i++) {
                    View starView = ratingContainer.getChildAt(i);
                    ImageView iv = (ImageView)starView;
                    if(!isDownloaded) {
                        ColorMatrix bwMatrix = new ColorMatrix();
                        bwMatrix.setSaturation(0);
                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(bwMatrix);
                        iv.setColorFilter(filter);
                    }
                    else {
                        iv.setColorFilter(null);
                    }

                    if(rating > i) {
                        starView.setSelected(true);
                    }
                    else {
                        starView.setSelected(false);
                    }
                }
            }
            else {
                ratingContainer.setVisibility(View.GONE);
            }

            languageIcon.setImageResource(theCase.getCaseLanguageFlag());
        }

        @Override
        public void onClick(View v) {
            // Downloaded and played: follow the saved replay choice or ask. Downloaded only: play.
            // Neither downloaded nor downloading: start the download. A tap during a download does
            // nothing.
            if(theCase.isCaseDownloaded()) {
                if(theCase.isCasePlayed()) {
                    // ask whether play again or get explanation
                    UserSettings settings = UserSettings.getSharedInstance();
                    // A stored replay choice replays or opens the explanation; any other value asks
                    // the user each time.
                    int replayAction = settings.getUserReplayCase();
                    switch (replayAction) {
                        case UserSettings.REPLAY_CASE_STATUS_REPLAY:
                            playCase();
                            break;
                        case UserSettings.REPLAY_CASE_STATUS_SHOW_EXPLANATION:
                            viewExplanation();
                            break;
                        default:
                            // The dialog gets this holder as its listener and calls back playCase
                            // or viewExplanation. It is shown with the full case ID as its tag.
                            ReplayDialogFragment listFragment = new ReplayDialogFragment();
                            Bundle args = new Bundle();
                            args.putString(ReplayDialogFragment.CASE_NAME_ARGUMENT, theCase.getCaseName());
                            listFragment.setArguments(args);
                            listFragment.setListener(this);
                            listFragment.show(activity.getFragmentManager(), theCase.getFullCaseID());
                            break;
                    }
                } else {
                    playCase();
                }
            }
            else if(!theCase.isCaseDownloading()) {
                PrognosisAPI.getSharedInstance().downloadCase(theCase);
            }
        }

        @Override
        public void playCase() {
            Intent i = new Intent(activity, PlayActivity.class);
            i.putExtra(Case.INTENT_EXTRA_CASE, theCase);
            if(specialty != null) {
                i.putExtra(Case.INTENT_EXTRA_SPECIALTY, specialty);
            }
            activity.startActivity(i);
            if(finishActivity) {
                activity.finish();
            }
        }

        @Override
        public void viewExplanation() {
            Intent i = new Intent(activity, ResultsActivity.class);
            i.putExtra(Case.INTENT_EXTRA_CASE, theCase);
            if(specialty != null) {
                i.putExtra(Case.INTENT_EXTRA_SPECIALTY, specialty);
            }
            // If the detailed case cannot be read, the results screen still opens without it; the
            // exception is only printed.
            try {
                CaseDetailed detailedCase = theCase.getCaseDetailed();
                i.putExtra(CaseDetailed.INTENT_EXTRA_CASE_DETAILED, detailedCase);
            } catch (Exception e) {
                e.printStackTrace();
            }
            i.putExtra(Case.INTENT_EXTRA_SHOW_RESULTS_DIRECTLY, true);
            activity.startActivity(i);
            if(finishActivity) {
                activity.finish();
            }
        }
    }

    /**
     * A fixed row that only opens the specialty browser.
     */
    private class BrowseViewHolder extends RecyclerView.ViewHolder {

        public BrowseViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(activity, BrowseSpecialtyActivity.class);
                    activity.startActivity(i);
                }
            });
        }

    }

    private class SpecialtyViewHolder extends RecyclerView.ViewHolder {

        private TextView specialtyName, descriptionText;
        private PercentView progressView;

        public SpecialtyViewHolder(View view) {
            super(view);
            specialtyName = (TextView)view.findViewById(R.id.specialty_label);
            progressView = (PercentView)view.findViewById(R.id.progress_view);
            descriptionText = view.findViewById(R.id.description_text);
        }

        /**
         * Fills the header from the adapter's specialty and progress. It is bound only in
         * specialty mode. The played and total counts go into the you_have_completed string in
         * that order.
         */
        public void setData(Specialty specialty, double progress) {
            specialtyName.setText(specialty.getDisplayName());
            int playedCases = specialty.getPlayedCasesCount();
            int totalCases = specialty.getTotalCasesCount();

            descriptionText.setText(String.format(PrognosisApp.getAppContext().getString(R.string.you_have_completed), playedCases, totalCases));

            progressView.setPercent(progress);
        }
    }
}
