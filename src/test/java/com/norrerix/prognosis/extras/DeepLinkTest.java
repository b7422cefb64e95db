/*
 * Robolectric tests that start DashboardActivity with browsable VIEW intents built by link() and
 * check what the dashboard does with them. While the linked case downloads, the downloading
 * overlay is shown, and afterwards PlayActivity is started with the Case as a serializable extra.
 * An unknown id, a dashboard destroyed mid-download and a failed download each start nothing.
 * Every test first resets the shared singletons and registers through TestSupport, so CasesList
 * and PrognosisAPI state does not carry over from another test.
 */
package com.norrerix.prognosis.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.DashboardActivity;
import com.norrerix.prognosis.activity.PlayActivity;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Case;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Deep link: a browsable link whose third path segment is a full case id plays that case,
 * downloading it first behind the overlay.
 */
@RunWith(AppTestRunner.class)
public class DeepLinkTest {

    @Before
    public void setUp() throws Exception {
        // Reset comes before register so that each test registers against fresh shared instances
        // rather than ones left by an earlier test.
        TestSupport.resetSingletons();
        TestSupport.register();
    }

    /**
     * The second path segment is a fixed slug; only the third carries the id, so link("102_en")
     * gives .../case/a-case/102_en. CATEGORY_BROWSABLE makes the intent match the filter the first
     * test resolves.
     */
    private static Intent link(String fullCaseID) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.prognosisapp.com/case/a-case/" + fullCaseID))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * Returns a View visibility constant (VISIBLE or GONE) so tests can compare the overlay's
     * state directly.
     */
    private static int overlay(DashboardActivity dashboard) {
        return dashboard.findViewById(R.id.downloadingOverlay).getVisibility();
    }

    @Test
    public void linkDownloadsTheCaseBehindTheOverlayThenPlaysIt() throws Exception {
        Intent link = link("102_en");
        // Only create() has run at this point, so the VISIBLE check below shows the overlay is
        // raised during onCreate, before start or resume.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class, link).create();
        DashboardActivity dashboard = controller.get();
        // resolveActivity confirms the manifest's intent filter routes this browsable link to the
        // dashboard and not to another activity.
        assertEquals(DashboardActivity.class.getName(), dashboard.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertEquals(View.VISIBLE, overlay(dashboard));
        controller.start().resume().visible();

        // The download is asynchronous; peek leaves the started intent queued so
        // getNextStartedActivity below can still take it.
        TestSupport.waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        assertEquals(View.GONE, overlay(dashboard));
        Intent play = shadowOf(dashboard).getNextStartedActivity();
        Case theCase = (Case) play.getSerializableExtra(Case.INTENT_EXTRA_CASE);
        assertEquals("102_en", theCase.getFullCaseID());
        // setup() drives PlayActivity through its lifecycle with the dashboard's own intent, so
        // the title must come from the Case carried in that intent.
        PlayActivity screen = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        assertEquals(theCase.getCaseName(), ((TextView) screen.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aDashboardLeftDuringTheDownloadNoLongerHearsOfIt() throws Exception {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class, link("102_en")).create();
        // Destroying right after create leaves the download started by the link still running.
        controller.destroy();
        // Polls the same shared Case instance the link started downloading, since its flags are
        // the only sign the download ended.
        Case theCase = CasesList.getSharedInstance().getCase("102_en");
        TestSupport.waitFor(() -> theCase.isCaseDownloaded() && !theCase.isCaseDownloading());
        TestSupport.settle(100);
        // The extra 100 ms gives any late completion callback a chance to arrive; nothing started
        // means the destroyed dashboard was not told.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void linkWhileRunningIgnoresAnUnknownCaseAndPlaysADownloadedOneAtOnce() throws Exception {
        // No link here: the dashboard is already running, so later links arrive through newIntent.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        Case theCase = CasesList.getSharedInstance().getCase("101_en");
        // Downloading 101_en directly through the API means the later link finds it already
        // downloaded.
        PrognosisAPI.getSharedInstance().downloadCase(theCase);
        TestSupport.waitFor(() -> theCase.isCaseDownloaded() && !theCase.isCaseDownloading());

        controller.newIntent(link("999_en"));
        // 999_en is not in the case list; after settling, no screen has been started.
        TestSupport.settle(100);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.newIntent(link("101_en"));
        // No waitFor before these checks: a case already on disk must start PlayActivity within
        // newIntent itself, with the overlay left hidden.
        assertEquals(View.GONE, overlay(controller.get()));
        assertEquals(PlayActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedDownloadHidesTheOverlayShowsAnErrorAndLaterUpdatesAreHarmless() throws Exception {
        // The served JSON for 104_en is swapped for "{}" so its download fails; the original bytes
        // are written back in finally, which runs even when an assertion throws, so other tests
        // see the real file.
        Path served = Paths.get(System.getProperty("prognosis.server_dir"), "api5/cases/json/104_en.json");
        byte[] original = Files.readAllBytes(served);
        Files.write(served, "{}".getBytes());
        try {
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, link("104_en")).setup().get();
            // The error dialog is the signal that the failure was handled; then the overlay must
            // be gone and no play screen started.
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(View.GONE, overlay(dashboard));
            assertEquals(dashboard.getString(R.string.download_error),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(shadowOf(dashboard).getNextStartedActivity());

            // an update sent by case id alone (a favourite here) also reaches the dashboard
            CasesList.getSharedInstance().getCase("103_en").setFavorite(true);
            // No assertion follows: the 100 ms settle only lets the favourite update be delivered
            // after the failure, so the test fails only if handling it throws.
            TestSupport.settle(100);
        } finally {
            Files.write(served, original);
        }
    }
}
