/*
 * Base for activities that show a MoPub banner. A subclass calls startLoadingAds after setting a
 * layout that contains R.id.adview; that call keys the banner to the case, picks a phone or tablet
 * ad unit from Remote Config and loads it. Load results are reported to Analytics with the case
 * ID, language and size stored by that call.
 */
package com.norrerix.prognosis.activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrerix.prognosis.Config;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.UserSettings;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class AdvertisingActivity extends BaseActivity implements MoPubView.BannerAdListener {
    private MoPubView mAdView;
    private String caseID;
    private String caseLang;
    private String adSize;

    /**
     * Load a banner ad and listen for load results
     */
    public void startLoadingAds(String caseID, String caseLang) {
        this.caseID = caseID;
        this.caseLang = caseLang;
        // Look up the AdView as a resource and load a request.
        mAdView = findViewById(R.id.adview);
        mAdView.setBannerAdListener(this);
        mAdView.setKeywords(UserSettings.getSharedInstance().getMoPubKeywords(caseID, caseLang));

        // Converts the ad area width from pixels to dp and truncates it; for example 480 px at
        // density 1.5 gives 320 dp, which is below 728, so the phone unit and "320x50" are used.
        int adWidth = (int)(getResources().getDimension(R.dimen.ad_width) / getResources().getDisplayMetrics().density);
        if(adWidth < 728) {
            mAdView.setAdUnitId(FirebaseRemoteConfig.getInstance().getString(Config.FIREBASE_REMOTE_CONFIG_KEY_MOPUB_PHONE));
            adSize = "320x50";
        } else {
            mAdView.setAdUnitId(FirebaseRemoteConfig.getInstance().getString(Config.FIREBASE_REMOTE_CONFIG_KEY_MOPUB_TABLET));
            adSize = "728x90";
        }

        mAdView.loadAd();
    }

    @Override
    public void onDestroy() {
        // Null when startLoadingAds was never called.
        if(mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        Analytics.getSharedInstance().adLoaded(caseID, caseLang, adSize);
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        Analytics.getSharedInstance().adFailed(caseID, caseLang, adSize);
    }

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
