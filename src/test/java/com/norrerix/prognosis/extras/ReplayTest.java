/*
 * Robolectric tests of the replay dialog MainMenuActivity shows when the first row of the cases
 * list is tapped for a case that already has a score. setUp opens the menu through the dashboard's
 * Play button. It then taps the row once so the featured case downloads, gives it a score and
 * clears the started activities, so each test sees only what its own taps open. The dialog is a
 * fragment tagged with the case's full id. Ticking make_default before choosing stores the choice
 * as the replay status in UserSettings, and with a status stored, later taps skip the dialog and
 * open the chosen screen.
 */
package com.norrerix.prognosis.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.DashboardActivity;
import com.norrerix.prognosis.activity.MainMenuActivity;
import com.norrerix.prognosis.activity.PlayActivity;
import com.norrerix.prognosis.activity.ResultsActivity;
import com.norrerix.prognosis.fragment.CasesListFragment;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.UserSettings;
import com.norrerix.prognosis.logic.model.Case;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;

/**
 * Replay: tapping a played case asks to play again or view the explanation; a choice made
 * default is followed by later taps.
 */
@RunWith(AppTestRunner.class)
public class ReplayTest {

    private MainMenuActivity menu;
    /**
     * The first of getMainMenuCases(); tapRow taps adapter position 0, and the tests treat that
     * row as this case.
     */
    private Case featured;

    /** Dashboard, Play, then the featured case downloaded by a tap and played (a stored score). */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.register();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TestSupport.waitFor(() -> !PrognosisAPI.getSharedInstance().isCasesRefreshing()
                && CasesList.getSharedInstance().getCase("107_en") != null);
        ArrayList<View> play = new ArrayList<>();
        dashboard.getWindow().getDecorView().findViewsWithText(play, dashboard.getString(R.string.play), View.FIND_VIEWS_WITH_TEXT);
        play.get(0).performClick();
        menu = Robolectric.buildActivity(MainMenuActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        featured = CasesList.getSharedInstance().getMainMenuCases()[0];
        // The first tap on a not-yet-downloaded case starts its download rather than showing the
        // dialog.
        tapRow();
        TestSupport.waitFor(() -> featured.isCaseDownloaded() && !featured.isCaseDownloading());
        // A stored score marks the case as played, which is what makes later taps show the replay
        // dialog.
        featured.setScore(2);
        TestSupport.settle(100);
        // Drops whatever earlier taps started so nextScreen returns only screens the test itself
        // opens.
        shadowOf(menu).clearNextStartedActivities();
    }

    private void tapRow() throws Exception {
        // The list fragment lives in the support fragment manager, while the replay dialog is in
        // the framework manager used by dialogView; they are separate managers.
        RecyclerView list = menu.getSupportFragmentManager().findFragmentByTag(CasesListFragment.FRAGMENT_TAG)
                .getView().findViewById(R.id.cases_list);
        // RecyclerView binds rows only after layout, so the holder is awaited; the 50 ms settle
        // lets the click's handling finish.
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.settle(50);
    }

    private View dialogView(int id) {
        // Throws if no dialog tagged with the featured case's full id is showing.
        return ((DialogFragment) menu.getFragmentManager().findFragmentByTag(featured.getFullCaseID())).getDialog().findViewById(id);
    }

    private String nextScreen() {
        // Takes, and so removes, the next started intent; throws if nothing was started.
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void defaultExplanationIsRememberedAndOpensTheExplanationTab() throws Exception {
        tapRow();
        assertEquals(featured.getCaseName(), ((TextView) dialogView(R.id.case_name)).getText().toString());
        // make_default is ticked before the choice so that the choice gets stored.
        dialogView(R.id.make_default).performClick();
        dialogView(R.id.view_explanation).performClick();
        assertEquals(UserSettings.REPLAY_CASE_STATUS_SHOW_EXPLANATION, UserSettings.getSharedInstance().getUserReplayCase());
        assertEquals(ResultsActivity.class.getName(), nextScreen());

        tapRow();
        // With SHOW_EXPLANATION stored, the second tap shows no dialog and starts ResultsActivity
        // directly.
        assertNull(menu.getFragmentManager().findFragmentByTag(featured.getFullCaseID()));
        Intent results = shadowOf(menu).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(results.getBooleanExtra(Case.INTENT_EXTRA_SHOW_RESULTS_DIRECTLY, false));
        ResultsActivity screen = Robolectric.buildActivity(ResultsActivity.class, results).setup().get();
        // SHOW_RESULTS_DIRECTLY makes ResultsActivity open its pager on page 1 instead of 0.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void uncheckedChoiceIsNotRememberedAndCheckedPlayIsFollowed() throws Exception {
        tapRow();
        dialogView(R.id.play_case).performClick();
        // Without make_default the status stays NOT_SELECTED, even though PlayActivity opens.
        assertEquals(UserSettings.REPLAY_CASE_STATUS_NOT_SELECTED, UserSettings.getSharedInstance().getUserReplayCase());
        assertEquals(PlayActivity.class.getName(), nextScreen());

        tapRow();
        dialogView(R.id.make_default).performClick();
        dialogView(R.id.play_case).performClick();
        assertEquals(UserSettings.REPLAY_CASE_STATUS_REPLAY, UserSettings.getSharedInstance().getUserReplayCase());
        assertEquals(PlayActivity.class.getName(), nextScreen());

        tapRow();
        // With REPLAY stored, the third tap opens PlayActivity without any dialog.
        assertNull(menu.getFragmentManager().findFragmentByTag(featured.getFullCaseID()));
        assertEquals(PlayActivity.class.getName(), nextScreen());
    }
}
