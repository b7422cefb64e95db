/*
 * Shows the rate popup on a bare activity and clicks each answer. It checks the status stored in
 * UserSettings and, for rate, the store intent the activity was asked to start.
 */
package com.norrerix.prognosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norrerix.prognosis.dialog.RateDialogFragment;
import com.norrerix.prognosis.logic.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Each of the rate popup's three answers stores its own status.
 */
@RunWith(AppTestRunner.class)
public class RateDialogFragmentTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // A plain Activity is enough because the dialog is shown through the platform fragment
        // manager and brings its own layout.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void answer(int buttonId) throws Exception {
        RateDialogFragment dialog = new RateDialogFragment();
        dialog.show(activity.getFragmentManager(), RateDialogFragment.POPUP_NAME);
        // Running the pending transaction makes show take effect at once, so getDialog returns the
        // built dialog before the click.
        activity.getFragmentManager().executePendingTransactions();
        dialog.getDialog().findViewById(buttonId).performClick();
        // Lets main-looper work queued by the click and the dismiss run before the status is read.
        TestSupport.settle(50);
    }

    @Test
    public void rateAgreesAndOpensTheStorePage() throws Exception {
        answer(R.id.rate_button);
        assertEquals(UserSettings.POPUP_STATUS_AGREED, UserSettings.getSharedInstance().getPopupStatus(RateDialogFragment.POPUP_NAME));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.norrerix.prognosis"));
    }

    @Test
    public void laterAndNoStoreTheirStatuses() throws Exception {
        answer(R.id.later_button);
        assertEquals(UserSettings.POPUP_STATUS_REMIND_LATER, UserSettings.getSharedInstance().getPopupStatus(RateDialogFragment.POPUP_NAME));
        // A new dialog answered no replaces the REMIND_LATER status stored just before.
        answer(R.id.no_button);
        assertEquals(UserSettings.POPUP_STATUS_DISMISSED, UserSettings.getSharedInstance().getPopupStatus(RateDialogFragment.POPUP_NAME));
    }
}
