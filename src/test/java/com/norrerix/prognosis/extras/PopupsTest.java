/*
 * Robolectric tests of the popup rules behind UserSettings.canShowPopup and of the rate and invite
 * dialogs MainMenuActivity shows on resume. Playing is simulated by giving cases a score. Elapsed
 * time is simulated by writing popup_last_shown_time, in epoch seconds, straight into the
 * popup_settings preferences. The menu is opened through the dashboard's Play button. Popups are
 * looked up by their POPUP_NAME as fragment tag, so each check depends on pending transactions
 * being executed first.
 */
package com.norrerix.prognosis.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.DashboardActivity;
import com.norrerix.prognosis.activity.MainMenuActivity;
import com.norrerix.prognosis.dialog.InviteDialogFragment;
import com.norrerix.prognosis.dialog.RateDialogFragment;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * The main menu shows the rate popup only as UserSettings.canShowPopup allows; the
 * invite popup it shows next starts a text share or stores its dismissal.
 */
@RunWith(AppTestRunner.class)
public class PopupsTest {

    /**
     * Seconds in a day, the unit lastPopupSecondsAgo works in.
     */
    private static final long DAY = 86400;
    /**
     * Each popup name serves both as the UserSettings key and as the dialog's fragment tag in
     * popup().
     */
    private static final String RATE = RateDialogFragment.POPUP_NAME;
    private static final String INVITE = InviteDialogFragment.POPUP_NAME;

    private DashboardActivity dashboard;
    private UserSettings settings;

    /** A first run (which counts as a popup just shown), with the server's cases listed. */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.register();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Waiting until the refresh ends and 107_en is listed means the cases the tests score are
        // in CasesList before getCase is called on them.
        TestSupport.waitFor(() -> !PrognosisAPI.getSharedInstance().isCasesRefreshing()
                && CasesList.getSharedInstance().getCase("107_en") != null);
        settings = UserSettings.getSharedInstance();
    }

    private static void play(String... fullCaseIDs) throws Exception {
        for (String id : fullCaseIDs) {
            // A score marks the case as played; an id missing from the list would make getCase
            // return null and this line throw.
            CasesList.getSharedInstance().getCase(id).setScore(1);
        }
        // Gives listeners of the score change time to run before popup rules are checked.
        TestSupport.settle(100);
    }

    /** As if that many seconds had passed since the last popup. */
    private void lastPopupSecondsAgo(long seconds) {
        // Stores now minus the given seconds: lastPopupSecondsAgo(DAY + 60) puts the last popup
        // 86460 s back. commit() writes synchronously so the next canShowPopup call reads the new
        // value.
        dashboard.getSharedPreferences("popup_settings", Context.MODE_PRIVATE).edit()
                .putLong("popup_last_shown_time", System.currentTimeMillis() / 1000 - seconds).commit();
    }

    private ActivityController<MainMenuActivity> openMainMenu() {
        ArrayList<View> play = new ArrayList<>();
        // Finds the views whose text is the Play string and clicks the first; the menu is then
        // built from the intent that click started.
        dashboard.getWindow().getDecorView().findViewsWithText(play, dashboard.getString(R.string.play), View.FIND_VIEWS_WITH_TEXT);
        play.get(0).performClick();
        return Robolectric.buildActivity(MainMenuActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
    }

    private static DialogFragment popup(ActivityController<MainMenuActivity> menu, String name) {
        // A dialog shown during onResume is only findable by tag once pending transactions have
        // run; null then means no popup was shown.
        menu.get().getFragmentManager().executePendingTransactions();
        return (DialogFragment) menu.get().getFragmentManager().findFragmentByTag(name);
    }

    @Test
    public void ratePopupShowsOnceEnoughCasesArePlayedThenWaitsItsGap() throws Exception {
        play("101_en", "102_en");
        lastPopupSecondsAgo(DAY + 60);
        ActivityController<MainMenuActivity> menu = openMainMenu();
        // Two played cases and more than a day since the last popup still give no rate popup.
        assertNull(popup(menu, RATE));

        // Pausing and resuming re-runs the menu's popup check, now with three played cases.
        menu.pause();
        play("103_en");
        menu.resume();
        DialogFragment rate = popup(menu, RATE);
        // While the rate popup is up, the invite popup is not shown alongside it.
        assertNull(popup(menu, INVITE));
        rate.getDialog().findViewById(R.id.later_button).performClick();
        assertEquals(UserSettings.POPUP_STATUS_REMIND_LATER, settings.getPopupStatus(RATE));
        // Right after Later, canShowPopup refuses the rate popup again.
        assertFalse(settings.canShowPopup(RATE));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void popupsStayFiveMinutesApartWhateverTheRemoteGap() throws Exception {
        play("101_en", "102_en", "103_en");
        // Reflection writes seconds_between_popups straight into FirebaseRemoteConfig's private
        // values map, avoiding a fetch; the field name must match the library's.
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put("seconds_between_popups", "60");
        lastPopupSecondsAgo(200);
        // With the remote gap at 60 s, 200 s is refused and 400 s allowed, so a floor between the
        // two (five minutes, 300 s) overrides the smaller remote value.
        assertFalse(settings.canShowPopup(RATE));
        lastPopupSecondsAgo(400);
        assertTrue(settings.canShowPopup(RATE));
    }

    @Test
    public void remindLaterWaitsForTheReminderGap() throws Exception {
        play("101_en", "102_en", "103_en");
        settings.setPopupStatus(RATE, UserSettings.POPUP_STATUS_REMIND_LATER);
        lastPopupSecondsAgo(2 * DAY);
        // Under REMIND_LATER, two days is refused and four allowed, so the reminder gap lies
        // between them, longer than the one day that sufficed in the first test.
        assertFalse(settings.canShowPopup(RATE));
        lastPopupSecondsAgo(4 * DAY);
        assertTrue(settings.canShowPopup(RATE));
    }

    @Test
    public void answeredRatePopupLeavesTheInvitePopupWhichIsDismissedOrSharesText() throws Exception {
        play("101_en", "102_en", "103_en");
        settings.setPopupStatus(RATE, UserSettings.POPUP_STATUS_DISMISSED);
        lastPopupSecondsAgo(10 * DAY);
        ActivityController<MainMenuActivity> menu = openMainMenu();
        // A dismissed rate popup is not shown again, leaving the invite popup in its place.
        assertNull(popup(menu, RATE));
        popup(menu, INVITE).getDialog().findViewById(R.id.cancel_button).performClick();
        assertEquals(UserSettings.POPUP_STATUS_DISMISSED, settings.getPopupStatus(INVITE));
        // Cancel stores DISMISSED and starts no activity.
        assertNull(shadowOf(menu.get()).getNextStartedActivity());

        menu.pause();
        // Resetting the status and backdating the last popup lets the next resume show the invite
        // popup again.
        settings.setPopupStatus(INVITE, UserSettings.POPUP_STATUS_NOT_SHOWN);
        lastPopupSecondsAgo(10 * DAY);
        menu.resume();
        popup(menu, INVITE).getDialog().findViewById(R.id.share_button).performClick();
        // The started intent wraps the ACTION_SEND text intent in EXTRA_INTENT, as a chooser
        // intent does; the status becomes AGREED.
        Intent share = shadowOf(menu.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(UserSettings.POPUP_STATUS_AGREED, settings.getPopupStatus(INVITE));
    }
}
