/*
 * Feeds a ListView with a case's explanation rows: headings, body text, numbered points and ad
 * slots, where each item's own type field picks the row kind. All text rows share one layout whose
 * single TextView is restyled for the type on every bind. Ad rows inflate a separate layout and
 * start a MoPub banner load, with keywords from user settings and an ad unit id from Firebase
 * Remote Config. The adapter is also the banner's listener: when a banner loads it resizes it and
 * logs to analytics, and when a banner fails it logs that too.
 */
package com.norrerix.prognosis.adapter;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrerix.prognosis.Config;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.UserSettings;
import com.norrerix.prognosis.logic.model.CaseDetailed;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class ExplanationAdapter extends BaseAdapter implements MoPubView.BannerAdListener {

    private CaseDetailed.ExplanationItem[] items;
    private String caseID;
    private String caseLang;

    private MoPubView mAdView;

    /**
     * These values are compared against each item's type field, so they must match the types the
     * explanation items carry; getViewTypeCount's 4 covers exactly 0 to 3.
     */
    public static int EXPLANATION_ITEM_VIEW_TYPE_HEADING = 0;
    public static int EXPLANATION_ITEM_VIEW_TYPE_CONTENT = 1;
    public static int EXPLANATION_ITEM_VIEW_TYPE_AD = 2;
    public static int EXPLANATION_ITEM_VIEW_TYPE_LIST_ITEM = 3;

    public ExplanationAdapter(CaseDetailed caseItem) {
        items = caseItem.getCaseExplanationItems();
        caseID = caseItem.getCaseID();
        caseLang = caseItem.getCaseLanguage();
    }

    @Override
    public int getCount() {
        // The explanation array must be non-null; an empty array just gives an empty list.
        return items.length;
    }

    @Override
    public CaseDetailed.ExplanationItem getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the row order rather than the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        if (viewType == EXPLANATION_ITEM_VIEW_TYPE_AD) {
            // ListView only recycles a view into a row of the same view type, so a non-null
            // convertView here is always an ad layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explanation_ad_view, parent, false);
            }

            // Only the most recently bound ad view is kept. onDestroy acts on that one alone.
            mAdView = convertView.findViewById(R.id.adview);
            mAdView.setBannerAdListener(this);

            mAdView.setKeywords(UserSettings.getSharedInstance().getMoPubKeywords(caseID, caseLang));
            mAdView.setAdUnitId(FirebaseRemoteConfig.getInstance().getString(Config.FIREBASE_REMOTE_CONFIG_KEY_MOPUB_MRECT));
            // With autorefresh off, a banner loads only when its row is bound, so each rebind of
            // the ad row, such as scrolling back to it, calls loadAd again.
            mAdView.setAutorefreshEnabled(false);
            mAdView.loadAd();

        } else {

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explanation_view, parent, false);
            }

            CaseDetailed.ExplanationItem item = getItem(position);

            TextView tv = convertView.findViewById(R.id.text);
            // A recycled text view may still be bold from a heading row, so style and gravity are
            // reset before every bind.
            tv.setTypeface(null, Typeface.NORMAL);
            tv.setGravity(Gravity.LEFT);

            if (viewType == EXPLANATION_ITEM_VIEW_TYPE_LIST_ITEM) {
                // The point and the text are joined by a space, e.g. point "2." and text "Rest"
                // show as "2. Rest".
                tv.setText(item.point + " " + item.text);
            } else if (viewType == EXPLANATION_ITEM_VIEW_TYPE_HEADING){
                tv.setTypeface(null, Typeface.BOLD);
                tv.setText(item.text);
            } else {
                // Content rows, and any type not matched above, show the plain text.
                tv.setText(item.text);
            }
        }

        return convertView;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        CaseDetailed.ExplanationItem item = getItem(position);
        // The stored type is returned as is, so it decides both the layout and the recycling pool
        // of the row.
        return item.type;
    }

    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        ViewGroup.LayoutParams params = moPubView.getLayoutParams();
        // The banner's height is set only after it has loaded, using the mrect_ad_height dimension
        // resolved through the application context.
        params.height = PrognosisApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.mrect_ad_height);
        moPubView.setLayoutParams(params);

        // The size label sent to analytics is a fixed string, whatever the banner actually served.
        Analytics.getSharedInstance().adLoaded(caseID, caseLang, "300x250");
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        Analytics.getSharedInstance().adFailed(caseID, caseLang, "300x250");
    }

    /**
     * Clicks, expansion and collapse need no handling here.
     */
    @Override
    public void onBannerClicked(MoPubView moPubView) {

    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {

    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {

    }
}
