/*
 * Drives PlayActivity on case 101_en and checks the investigation dialogs, the management
 * switches, the finish dialog's warnings, the saved score and the intent that opens
 * ResultsActivity. Each play test first calls openDownloadedCase, which waits for the dashboard's
 * cases refresh to finish, downloads the case and builds the activity; page and dialog then reach
 * the shown fragment views and the dialog fragments by class or tag. The last two tests build Case
 * and CaseDetailed straight from JSON, to check the best-score rule and what happens when keys are
 * missing.
 */
package com.norrerix.prognosis.cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.DashboardActivity;
import com.norrerix.prognosis.activity.PlayActivity;
import com.norrerix.prognosis.activity.ResultsActivity;
import com.norrerix.prognosis.fragment.ClinicalsFragment;
import com.norrerix.prognosis.fragment.InvestigationsFragment;
import com.norrerix.prognosis.fragment.ManagementFragment;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Case;
import com.norrerix.prognosis.logic.model.CaseDetailed;
import com.norrerix.prognosis.ui.TabNavigator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/**
 * Play: a downloaded case (101_en) in PlayActivity, its investigations, management and the
 * finish dialog; and the score rule it rests on.
 */
@RunWith(AppTestRunner.class)
public class PlayTest {

    /**
     * The case set by openDownloadedCase, kept so the finish test can check that declining the
     * dialog leaves it unplayed.
     */
    private Case theCase;

    @Before
    public void setUp() throws Exception {
        // Each test starts from reset shared instances, so cases and download state from an
        // earlier test do not carry over.
        TestSupport.resetSingletons();
        TestSupport.register();
    }

    private PlayActivity openDownloadedCase() throws Exception {
        // Building the dashboard starts the cases refresh; the wait below needs both 101_en in the
        // list and last_api_call stored, which is written once the refresh has ended.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        TestSupport.waitFor(() -> CasesList.getSharedInstance().getCase("101_en") != null
                && RuntimeEnvironment.getApplication().getSharedPreferences("api_settings", 0).contains("last_api_call"));
        theCase = CasesList.getSharedInstance().getCase("101_en");
        PrognosisAPI.getSharedInstance().downloadCase(theCase);
        // The download runs in the background and a failed one also stops downloading, so the next
        // assert tells success from failure.
        TestSupport.waitFor(() -> !PrognosisAPI.getSharedInstance().isCaseDownloading("101_en"));
        assertTrue(theCase.isCaseDownloaded());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        // The case goes in as a Serializable extra under Case.INTENT_EXTRA_CASE, the same key the
        // main menu uses when it starts play.
        intent.putExtra(Case.INTENT_EXTRA_CASE, theCase);
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    /**
     * Returns the view of the first fragment of the given class held by the support fragment
     * manager, and fails the test if the pager has not created that page.
     */
    private static <T extends Fragment> View page(PlayActivity play, Class<T> type) {
        for (Fragment fragment : play.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static android.app.Dialog dialog(PlayActivity play, String tag) {
        // These dialogs are framework DialogFragments held by the framework fragment manager;
        // running pending transactions makes one that was just shown findable by its tag, and null
        // comes back once it has been dismissed.
        play.getFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) play.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    @Test
    public void playingACaseRecordsActionsWarnsAndSavesTheScore() throws Exception {
        PlayActivity play = openDownloadedCase();
        assertEquals("Crushing chest pain", ((TextView) play.findViewById(R.id.title)).getText().toString());
        View clinicals = page(play, ClinicalsFragment.class);
        assertTrue(((TextView) clinicals.findViewById(R.id.case_history)).getText().toString().startsWith("A 58-year-old man"));
        ImageView examine = clinicals.findViewById(R.id.examine_image);
        // The examine image loads after setup, so the test waits until a bitmap drawable has been
        // set.
        TestSupport.waitFor(() -> examine.getDrawable() instanceof BitmapDrawable);

        // investigation_1 is the ECG row, and its result dialog is tagged with the investigation's
        // name, "ECG".
        TextView perform = page(play, InvestigationsFragment.class).findViewById(R.id.investigation_1).findViewById(R.id.perform_button);
        perform.performClick();
        android.app.Dialog result = dialog(play, "ECG");
        assertTrue(((TextView) result.findViewById(R.id.investigation_results)).getText().toString().startsWith("ST elevation"));
        result.findViewById(R.id.close_button).performClick();
        // After closing the result the button reads "view", and the first investigation is marked
        // performed in the activity's CaseDetailed.
        assertEquals(play.getString(R.string.view), perform.getText().toString());
        assertTrue(play.caseDetailed.getCaseInvestigations()[0].isPerformed());

        // The Manage tab is found by its label; the settle lets the pager reach page index 2
        // before the switches are read.
        TestSupport.findText(play.findViewById(R.id.tab_navigator), play.getString(R.string.manage)).performClick();
        TestSupport.settle(100);
        assertEquals(2, ((ViewPager) play.findViewById(R.id.view_pager)).getCurrentItem());
        Switch aspirin = page(play, ManagementFragment.class).findViewById(R.id.management_switch_1);
        aspirin.performClick();
        assertTrue(play.caseDetailed.getCaseManagement()[0].isPerformed());
        // Switching aspirin on and then off again checks that turning a switch off clears the
        // performed flag.
        aspirin.performClick();
        assertFalse(play.caseDetailed.getCaseManagement()[0].isPerformed());

        ((ViewPager) play.findViewById(R.id.view_pager)).setCurrentItem(3);
        // Paging to index 3, past management, opens the finish dialog tagged with the case id;
        // with an investigation done but no management it shows only the no-management warning.
        TestSupport.settle(100);
        android.app.Dialog done = dialog(play, "101_en");
        assertEquals(play.getString(R.string.warning_no_management),
                ((TextView) done.findViewById(R.id.warning_label)).getText().toString());
        done.findViewById(R.id.yes_button).performClick();

        // ECG +1, CT head left out +1, aspirin and PCI left out -1 each, harmful discharge left out +1.
        assertEquals(1, CasesList.getSharedInstance().getCase("101_en").getScore());
        // Answering yes starts ResultsActivity with the scored CaseDetailed and finishes the play
        // screen.
        Intent results = shadowOf(play).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(1, ((CaseDetailed) results.getSerializableExtra(CaseDetailed.INTENT_EXTRA_CASE_DETAILED)).getScore());
        assertTrue(play.isFinishing());
    }

    @Test
    public void finishButtonWarnsOfWhatWasLeftOutAndNoKeepsPlaying() throws Exception {
        PlayActivity play = openDownloadedCase();
        View navigator = play.findViewById(R.id.tab_navigator);
        View label = TestSupport.findText(navigator, play.getString(R.string.finish));
        // The finish button is taken from the second child of the navigator's first child, at the
        // same index the Finish label has inside its own parent, so this relies on labels and
        // buttons keeping one order.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) navigator).getChildAt(0)).getChildAt(1);
        View finishButton = buttons.getChildAt(((ViewGroup) label.getParent()).indexOfChild(label));

        finishButton.performClick();
        android.app.Dialog done = dialog(play, "101_en");
        // With nothing performed yet, the warning covers both investigations and management.
        assertEquals(play.getString(R.string.warning_no_investigations_or_management),
                ((TextView) done.findViewById(R.id.warning_label)).getText().toString());
        // No dismisses the dialog, starts no activity and leaves the case unplayed.
        done.findViewById(R.id.no_button).performClick();
        assertNull(dialog(play, "101_en"));
        assertNull(shadowOf(play).getNextStartedActivity());
        assertFalse(theCase.isCasePlayed());

        // Performing the troponin investigation and turning on management switch 2 satisfies both
        // checks, so the next finish shows its dialog with the warning label gone.
        page(play, InvestigationsFragment.class).findViewById(R.id.investigation_2).findViewById(R.id.perform_button).performClick();
        dialog(play, "High-sensitivity troponin").findViewById(R.id.close_button).performClick();
        TestSupport.findText(navigator, play.getString(R.string.manage)).performClick();
        TestSupport.settle(100);
        page(play, ManagementFragment.class).findViewById(R.id.management_switch_2).performClick();
        finishButton.performClick();
        assertEquals(View.GONE, dialog(play, "101_en").findViewById(R.id.warning_label).getVisibility());
    }

    @Test
    public void aCaseNotOnTheDeviceClosesThePlayScreenAndAnEmptyNavigatorLaysOut() throws Exception {
        Robolectric.buildActivity(DashboardActivity.class).setup();
        TestSupport.waitFor(() -> CasesList.getSharedInstance().getCase("102_en") != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtra(Case.INTENT_EXTRA_CASE, CasesList.getSharedInstance().getCase("102_en"));
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // 102_en is listed but not downloaded, so PlayActivity finishes itself during setup.
        assertTrue(play.isFinishing());

        // A TabNavigator with no tabs must measure and lay out; the test passes as long as neither
        // call throws.
        TabNavigator navigator = new TabNavigator(play);
        navigator.measure(0, 0);
        navigator.layout(0, 0, 300, 100);
    }

    @Test
    public void setScoreKeepsTheBestScoreIncludingOneUnderAnOldId() throws Exception {
        JSONObject index;
        // Case 101 is built from the index bundled in the assets, so this test needs no server or
        // refresh.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(PrognosisAPI.CASES_FILE)) {
            index = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        Case aCase = new Case(index.getJSONObject("101_en"));
        // The older version stored scores by file name; 101's old id is case1.
        RuntimeEnvironment.getApplication().getSharedPreferences("case_scores", Context.MODE_PRIVATE)
                .edit().putInt("case1.json", 6).commit();
        // With nothing stored under the current key, the score stored under the old file-name key
        // is returned.
        assertEquals(6, aCase.getScore());
        // setScore keeps the best: 4 after 6 leaves 6, 8 replaces it, and 7 then leaves 8.
        aCase.setScore(4);
        assertEquals(6, aCase.getScore());
        aCase.setScore(8);
        assertEquals(8, aCase.getScore());
        aCase.setScore(7);
        assertEquals(8, aCase.getScore());
    }

    @Test
    public void caseWithMissingKeysStillScores() throws Exception {
        // The JSON has only id, name, lang, json_file, specialty and an empty subspecialties list;
        // building the case must still work.
        Case aCase = new Case(new JSONObject("{\"id\":\"102\",\"name\":\"No disease\",\"lang\":\"en\","
                + "\"json_file\":\"102_en.json\",\"specialty\":\"surgery\",\"subspecialties\":[]}"));
        assertFalse(aCase.isCasePlayed());
        Analytics.getSharedInstance().playCase(aCase);
        // A CaseDetailed with only history, dnr and discussion scores 0 and still yields 8
        // explanation items.
        CaseDetailed detailed = new CaseDetailed(aCase, new JSONObject("{\"history\":\"h\",\"dnr\":\"d\",\"discussion\":\"x\"}"));
        assertEquals(0, detailed.getScore());
        assertEquals(8, detailed.getCaseExplanationItems().length);
    }
}
