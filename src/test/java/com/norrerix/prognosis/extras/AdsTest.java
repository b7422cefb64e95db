/*
 * Checks that the play and results screens request banner ads and that each failed request is
 * logged as an ad_failed event tagged with the case id, language and ad size. setUp fetches and
 * downloads 101_en through the dashboard, keeps an intent carrying the case for PlayActivity, and
 * only then clears the recorded analytics events, so each test counts from zero.
 */
package com.norrerix.prognosis.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.DashboardActivity;
import com.norrerix.prognosis.activity.PlayActivity;
import com.norrerix.prognosis.activity.ResultsActivity;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Case;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * Ads: the play and results screens and the explanation list each request a banner, whose
 * failure (the ad service stand-in never fills) is logged as ad_failed.
 */
@RunWith(AppTestRunner.class)
public class AdsTest {

    /**
     * Carries the downloaded case under Case.INTENT_EXTRA_CASE; it names no activity, which
     * Robolectric.buildActivity supplies.
     */
    private Intent play;

    /** A downloaded case, opened the way the main menu opens it. */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.register();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        TestSupport.waitFor(() -> CasesList.getSharedInstance().getCase("101_en") != null);
        Case theCase = CasesList.getSharedInstance().getCase("101_en");
        PrognosisAPI.getSharedInstance().downloadCase(theCase);
        TestSupport.waitFor(() -> theCase.isCaseDownloaded() && !theCase.isCaseDownloading());
        play = new Intent().putExtra(Case.INTENT_EXTRA_CASE, theCase);
        // Cleared after the refresh and download, so only events from the screens under test are
        // counted.
        FirebaseAnalytics.loggedEvents.clear();
    }

    /**
     * Counts ad_failed events for case 101 in English with the given size, holding the list's lock
     * while iterating it.
     */
    private static int failedAds(String adSize) {
        int count = 0;
        synchronized (FirebaseAnalytics.loggedEvents) {
            for (String event : FirebaseAnalytics.loggedEvents) {
                if (event.startsWith("ad_failed ") && event.contains("case_id=101")
                        && event.contains("lang=en") && event.contains("ad_size=" + adSize)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void playResultsAndExplanationBannersAreRequestedAndTheirFailureLogged() throws Exception {
        PlayActivity playing = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        TestSupport.settle(100);
        // The play screen on a phone-sized display requests one 320x50 banner.
        assertEquals(1, failedAds("320x50"));

        ((ViewPager) playing.findViewById(R.id.view_pager)).setCurrentItem(3);
        playing.getFragmentManager().executePendingTransactions();
        DialogFragment done = (DialogFragment) playing.getFragmentManager().findFragmentByTag("101_en");
        done.getDialog().findViewById(R.id.yes_button).performClick();
        Intent results = shadowOf(playing).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());

        Robolectric.buildActivity(ResultsActivity.class, results).setup();
        TestSupport.settle(200);
        // The results screen adds a second 320x50 failure, while the explanation list's 300x250
        // banners only need to fail at least once.
        assertEquals(2, failedAds("320x50"));
        assertTrue(failedAds("300x250") > 0);
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void wideScreensRequestTheTabletBanner() throws Exception {
        Robolectric.buildActivity(PlayActivity.class, play).setup();
        TestSupport.settle(100);
        assertEquals(1, failedAds("728x90"));
        assertEquals(0, failedAds("320x50"));
    }
}
