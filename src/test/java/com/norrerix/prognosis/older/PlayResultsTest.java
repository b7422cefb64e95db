/*
 * Robolectric tests of the older Play and Results activities on the bundled case1.json.
 * Investigations and treatments are table rows whose second child is clicked. Finishing asks for
 * confirmation, after which Play finishes and starts Results with a score and a per-item boolean
 * array. Results lists the eight items with a tick or cross and stores the score under the case's
 * filename in the "results" preferences. The finish event recorded for stats is read back through
 * StartSurveyTest to check its result wording.
 */
package com.norrerix.prognosis.older;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.CaseManager;
import com.norrerix.prognosis.Play;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.Results;
import com.norrerix.prognosis.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;

/**
 * Play shows a bundled case, records the investigations performed and treatments chosen,
 * scores them on finishing and opens Results, which shows and stores the score.
 */
@RunWith(AppTestRunner.class)
public class PlayResultsTest {

    private Application app;
    private Play play;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // StartSurveyTest.holdStats gets the files dir before any activity runs; finishEvent later
        // reads the events back from StartSurveyTest.statsQueue.
        StartSurveyTest.holdStats(app.getFilesDir());
        // Copies the bundled case and its images into the files dir, where Play loads them by
        // filename.
        CaseManager.copyAssets(app.getAssets());
        play = Robolectric.buildActivity(Play.class, new Intent(app, Play.class).putExtra("filename", "case1.json"))
                .setup().get();
    }

    private View performInvestigation(int row) {
        TableLayout investigations = play.findViewById(R.id.investigations);
        ((TableRow) investigations.getChildAt(row)).getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return dialog.findViewById(R.id.investigationDialogRoot);
    }

    private void chooseTreatment(int row) {
        TableLayout treatments = play.findViewById(R.id.treatments);
        ((TableRow) treatments.getChildAt(row)).getChildAt(1).performClick();
    }

    private Intent finish() throws Exception {
        play.findViewById(R.id.finishButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you really finished?", shadowOf(confirm).getMessage().toString());
        // The positive button of the confirmation is what finishes; the settle lets the finish and
        // the Results start run.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(50);
        assertTrue(play.isFinishing());
        return shadowOf(play).getNextStartedActivity();
    }

    private Map<String, String> finishEvent() throws Exception {
        // Returns the first held event named finish, or null, in which case callers' get() throws.
        for (Map<String, String> event : StartSurveyTest.statsQueue()) {
            if (event.get("event").equals("finish")) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void playCaseRightAndSeeResults() throws Exception {
        assertEquals("Chest pain", ((TextView) play.findViewById(R.id.caseName)).getText().toString());
        assertTrue(((TextView) play.findViewById(R.id.historyText)).getText().toString().startsWith("A 58-year-old"));
        Bitmap examine = ((BitmapDrawable) ((ImageView) play.findViewById(R.id.examineImage)).getDrawable()).getBitmap();
        assertEquals(320, examine.getWidth());
        assertEquals(220, examine.getHeight());

        play.findViewById(R.id.investigationsButton).performClick();
        assertEquals(View.VISIBLE, play.findViewById(R.id.investigationsView).getVisibility());
        TableLayout investigations = play.findViewById(R.id.investigations);
        // Four investigations: row 0 (ECG) answers with an image only, row 1 with text, and a
        // performed row's button switches to the view_result drawable.
        assertEquals(4, investigations.getChildCount());
        View ecg = performInvestigation(0);
        Bitmap ecgImage = ((BitmapDrawable) ((ImageView) ecg.findViewById(R.id.investigationResultImage)).getDrawable()).getBitmap();
        assertEquals(240, ecgImage.getHeight());
        assertEquals(View.GONE, ecg.findViewById(R.id.investigationResultText).getVisibility());
        TextView troponin = performInvestigation(1).findViewById(R.id.investigationResultText);
        assertEquals("Troponin T 210 ng/L (normal below 14).", troponin.getText().toString());
        assertEquals(R.drawable.view_result, shadowOf(((ImageButton) ((TableRow) investigations.getChildAt(1))
                .getChildAt(1)).getDrawable()).getCreatedFromResId());
        performInvestigation(2);

        play.findViewById(R.id.treatmentsButton).performClick();
        TableLayout treatments = play.findViewById(R.id.treatments);
        ToggleButton aspirin = (ToggleButton) ((TableRow) treatments.getChildAt(0)).getChildAt(1);
        assertEquals("No", aspirin.getText().toString());
        for (int row = 0; row < 3; row++) {
            chooseTreatment(row);
        }
        // The treatment toggles read No until chosen and Yes after.
        assertEquals("Yes", aspirin.getText().toString());

        Intent next = finish();
        assertEquals(Results.class.getName(), next.getComponent().getClassName());
        assertEquals("very well", finishEvent().get("result"));

        Results results = Robolectric.buildActivity(Results.class, next).setup().get();
        assertEquals("Chest pain", ((TextView) results.findViewById(R.id.results_name)).getText().toString());
        // Choosing investigations 0 to 2 and treatments 0 to 2 scores +1 in all eight slots:
        // essential and relevant chosen, and the irrelevant and harmful ones left out.
        assertEquals("Score: 8 / 8", ((TextView) results.findViewById(R.id.results_score)).getText().toString());
        ViewGroup items = results.findViewById(R.id.results_items);
        assertEquals(8, items.getChildCount());
        assertEquals("\u2713 ECG (chosen)", ((TextView) items.getChildAt(0)).getText().toString());
        assertEquals("\u2713 CT head (not chosen)", ((TextView) items.getChildAt(3)).getText().toString());
        // Stored under the filename key; the -99 default would expose a missing write.
        assertEquals(8, app.getSharedPreferences("results", 0).getInt("case1.json", -99));
    }

    @Test
    public void eachSlotScoresByItsRelevance() throws Exception {
        // essential, relevant, relevant, irrelevant | essential, essential, relevant, harmful
        performInvestigation(0);
        performInvestigation(3);
        chooseTreatment(0);
        chooseTreatment(3);

        Intent next = finish();

        // +1, 0, 0, 0 | +1, -1, 0, -1
        assertEquals(0, next.getIntExtra("score", -99));
        // Only slots that scored +1 are true (ECG and the first treatment); slots at 0 or -1 are
        // false.
        assertArrayEquals(new boolean[]{true, false, false, false, true, false, false, false},
                next.getBooleanArrayExtra("results"));
        // A score of 0 is reported as "poorly", where 8 gave "very well".
        assertEquals("poorly", finishEvent().get("result"));
        Results results = Robolectric.buildActivity(Results.class, next).setup().get();
        ViewGroup items = results.findViewById(R.id.results_items);
        assertEquals("\u2717 CT head (chosen)", ((TextView) items.getChildAt(3)).getText().toString());
        // The unchosen essential treatment in row 1 gets a cross and scored -1.
        assertEquals("\u2717 Primary angioplasty (not chosen)", ((TextView) items.getChildAt(5)).getText().toString());
    }

    @Test
    public void caseWithoutExamineImageCanStillBePlayed() throws Exception {
        // The examine image is deleted before Play is built again, so setup must cope with its
        // absence.
        new File(app.getFilesDir(), "case1_examine.png").delete();
        play = Robolectric.buildActivity(Play.class, new Intent(app, Play.class).putExtra("filename", "case1.json"))
                .setup().get();
        performInvestigation(0);
        chooseTreatment(0);
        // Tally: ECG +1, two relevant investigations not done 0, irrelevant left out +1, first
        // treatment +1, second essential left out -1, relevant 0, harmful left out +1, giving 3.
        assertEquals(3, finish().getIntExtra("score", -99));
    }
}
