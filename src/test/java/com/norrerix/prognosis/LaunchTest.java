/*
 * Covers a first launch and a launch by a registered user. The first test resolves the launcher
 * intent and starts the dashboard. It checks that the cases index and the first bundled menu image
 * now exist as app files. It also checks that the next activity is the profile screen in
 * registration mode, with the registration title and no authentication fragment. The second test
 * registers first, expects no redirect, waits until the cases list fills, and requires each listed
 * case to have language "en".
 */
package com.norrerix.prognosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norrerix.api.NorreRixAPI;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.activity.DashboardActivity;
import com.norrerix.prognosis.activity.ProfileActivity;
import com.norrerix.prognosis.logic.CasesList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Launch: the launcher intent opens the dashboard, the first run copies the bundled index and
 * menu images, and a fresh install goes on to registration.
 */
@RunWith(AppTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void freshInstallCopiesAssetsAndOpensRegistration() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest's launcher activity must be the dashboard.
        assertEquals(DashboardActivity.class.getName(), launch.getComponent().getClassName());

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, launch).setup().get();

        // This is checked right after setup, with no waiting, so the bundled index must be copied
        // during the dashboard's start-up.
        assertTrue(NorreRixAPI.getSharedInstance().getFile(PrognosisAPI.CASES_FILE).exists());
        String[] menuImages = RuntimeEnvironment.getApplication().getAssets().list("menu_images");
        assertTrue(menuImages.length > 0);
        // Only the first image is checked; its file is looked up in app storage under the same
        // name it has in the assets.
        assertTrue(NorreRixAPI.getSharedInstance().getFile(menuImages[0]).exists());

        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(ProfileActivity.REGISTRATION_INTENT_EXTRA, false));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        assertEquals(profile.getString(R.string.registration),
                ((android.widget.TextView) profile.findViewById(R.id.screen_title)).getText().toString());
        // Registration mode puts no authentication fragment in its container.
        assertNull(profile.getSupportFragmentManager().findFragmentById(R.id.authentication_container));
    }

    @Test
    public void registeredUserStaysOnDashboardWithCasesOfTheirLanguages() throws Exception {
        TestSupport.register();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // Cases arrive from background work, so the list, searched with an empty string, is polled
        // until it is no longer empty.
        TestSupport.waitFor(() -> CasesList.getSharedInstance().searchCases("").length > 0);
        for (com.norrerix.prognosis.logic.model.Case aCase : CasesList.getSharedInstance().searchCases("")) {
            assertEquals("en", aCase.getCaseLanguage());
        }
    }
}
