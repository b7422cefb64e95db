/*
 * Drives the dashboard's messages dialog, related-apps list and invite button, checking the
 * intents they start and the analytics events they log. setUp clears shared instances and logged
 * events, builds a fresh dashboard and keeps a shadow of its package manager, so tests can add
 * activities and installed packages before tapping. The unread count, the message links and the
 * related app's package come from the remote config defaults the dashboard reads.
 */
package com.norrerix.prognosis.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.DashboardActivity;
import com.norrerix.prognosis.logic.model.DashboardMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;

/**
 * Messages, related apps and the invite button, as the dashboard shows them from the
 * remote config defaults.
 */
@RunWith(AppTestRunner.class)
public class DashboardExtrasTest {

    /**
     * Package of the related app, used both in the expected store link and as the package
     * installed in the second half of the app test.
     */
    private static final String RELATED_APP = "com.example.relatedapp";

    private DashboardActivity dashboard;
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.register();
        FirebaseAnalytics.loggedEvents.clear();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        packages = shadowOf(dashboard.getPackageManager());
        // A short settle lets the message count and the apps list fill in before the tests read
        // them.
        TestSupport.settle(100);
    }

    /**
     * Taps the first view in the dashboard window whose text equals the given string resource;
     * with no match, get(0) throws and the test fails.
     */
    private void click(int text) {
        ArrayList<View> found = new ArrayList<>();
        dashboard.getWindow().getDecorView().findViewsWithText(found, dashboard.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Matches against the string form of the whole event list, so the check passes when any logged
     * event contains the text.
     */
    private static boolean logged(String event) {
        return FirebaseAnalytics.loggedEvents.toString().contains(event);
    }

    /**
     * Registers the component and gives it an intent filter, so that intent queries resolve to it.
     */
    private void addActivity(ComponentName component, IntentFilter filter) {
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void messagesShowTheUnreadCountAreMarkedReadAndStartTheirActions() throws Exception {
        TextView indicator = dashboard.findViewById(R.id.message_count_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Two unread messages come from the defaults.
        assertEquals("2", indicator.getText().toString());

        click(R.string.messages);
        dashboard.getFragmentManager().executePendingTransactions();
        ListView list = ((DialogFragment) dashboard.getFragmentManager().findFragmentByTag("messages")).getDialog().findViewById(R.id.messages_list);
        // Opening the dialog marks messages read: the indicator hides and the first message
        // reports read.
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((DashboardMessage) list.getAdapter().getItem(0)).isRead());

        // The first message is a link, opened with ACTION_VIEW on its URL.
        list.performItemClick(null, 0, 0);
        Intent link = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.com/", link.getDataString());

        list.performItemClick(null, 1, 1);
        // The second message starts a chooser, so the email intent is read from its EXTRA_INTENT.
        Intent email = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        addActivity(new ComponentName("com.example.mail", "com.example.mail.Compose"), sendTo);
        // A mail app filtering SENDTO with the default category and the mailto scheme matches
        // exactly once, which holds only if the email intent has that shape.
        assertEquals(1, dashboard.getPackageManager().queryIntentActivities(email, 0).size());
        assertTrue(logged("dashboard_message_click message_id=feedback"));

        // A new dashboard keeps the indicator hidden, so read state outlives the activity that set
        // it.
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(View.INVISIBLE, again.findViewById(R.id.message_count_indicator).getVisibility());
    }

    /**
     * Waits for the first row to bind, checks the list holds exactly one app, taps it, and returns
     * the next activity the application started, or null.
     */
    private Intent tapApp() throws Exception {
        RecyclerView apps = dashboard.findViewById(R.id.apps_recyclerview);
        TestSupport.waitFor(() -> apps.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, apps.getAdapter().getItemCount());
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void relatedAppOpensItsStorePageUntilInstalledThenTheApp() throws Exception {
        // with no app that opens the store link, the tap does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(tapApp());
        // With activity checking off, the store link is recorded even though nothing handles it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Intent store = tapApp();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + RELATED_APP, store.getDataString());
        assertTrue(logged("other_app_click app_name=Related app"));

        PackageInfo info = new PackageInfo();
        info.packageName = RELATED_APP;
        // Once the package is installed with a launcher activity, the tap opens that activity
        // directly in a new task instead of the store.
        packages.installPackage(info);
        ComponentName main = new ComponentName(RELATED_APP, RELATED_APP + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        addActivity(main, launcher);
        Intent open = tapApp();
        assertEquals(main, open.getComponent());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void inviteButtonStartsATextShare() throws Exception {
        // The invite button starts a chooser around a plain-text ACTION_SEND carrying the invite
        // message, and logs invite_friends with via=dashboard.
        click(R.string.invite_friends);
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(dashboard.getString(R.string.invite_message), share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(logged("invite_friends") && logged("via=dashboard"));
    }
}
