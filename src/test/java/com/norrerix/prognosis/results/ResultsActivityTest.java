/*
 * One long Robolectric scenario through the results screen. A Google user signs in, a downloaded
 * case is played with chosen investigation and management rows, and the ViewPager is moved through
 * its four pages. ResultsSupport finishes plays and reads texts, rows, stars and logged analytics
 * events. TestSupport.waitFor polls for asynchronous server work, and settle lets pending UI work
 * run. setUp clears FirebaseAnalytics.loggedEvents so event lookups only see this test's events.
 * The tall screen qualifier lets every row of the cases list be laid out at once, so getChildAt
 * can reach the last case.
 */
package com.norrerix.prognosis.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.ResultsActivity;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Case;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Results: a finished play opens ResultsActivity, whose four tabs show the rating and rows,
 * the explanation, the case's comments (a signed-in user adds one and deletes it) and the
 * specialty's cases with its progress header. A first comment on another case hides the empty
 * message.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ResultsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        FirebaseAnalytics.loggedEvents.clear();
    }

    @Test
    public void tabsShowResultExplanationCommentsAndCases() throws Exception {
        // Signing in before the play makes the comments page treat the reader as the author of any
        // comment posted here.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(ResultsSupport.googleIdToken("reader-1", "Dr Reader"), null));
        Case theCase = ResultsSupport.downloadedCase("101_en");
        // Rows 0, 1 and 2 of both lists score 8, the top rating, which the finish_case event
        // reports as score=8.
        ResultsActivity results = ResultsSupport.finishPlay(theCase, new int[] {0, 1, 2}, new int[] {0, 1, 2});
        ViewPager pager = results.findViewById(R.id.view_pager);
        TestSupport.settle(100);

        assertEquals(3, ResultsSupport.checkedStars(results));
        assertEquals(results.getString(R.string.results_title_rating_3), ResultsSupport.text(results, R.id.result_title));
        View ecg = results.findViewById(R.id.investigation_1);
        // Chosen row index 0 shows as investigation_1, while index 3 was not chosen, so
        // investigation_4 reads "not performed".
        assertEquals("ECG", ResultsSupport.text(ecg, R.id.result_row_name));
        assertEquals(results.getString(R.string.performed), ResultsSupport.text(ecg, R.id.result_row_choice));
        assertEquals(results.getString(R.string.not_performed), ResultsSupport.text(results.findViewById(R.id.investigation_4), R.id.result_row_choice));
        assertTrue(ResultsSupport.event("finish_case").contains("score=8"));

        pager.setCurrentItem(1);
        TestSupport.settle(100);
        // The explanation list mixes section headings, the case's explanation items,
        // bullet-prefixed learning points and numbered references in one set of text rows.
        List<String> explanation = ResultsSupport.texts((ViewGroup) results.findViewById(R.id.explanation_list), R.id.text);
        assertTrue(explanation.contains(results.getString(R.string.diagnosis_and_reasoning)));
        assertTrue(explanation.contains(theCase.getCaseDetailed().getCaseExplanationItems()[1].text));
        assertTrue(explanation.contains("\u2022 Diagnose STEMI from the ECG, not the troponin."));
        assertTrue(explanation.contains(results.getString(R.string.references)));
        assertTrue(explanation.contains("1. European Society of Cardiology. Guidelines for the management of acute coronary syndromes, 2023."));

        pager.setCurrentItem(2);
        ListView comments = results.findViewById(R.id.comments_list);
        // Comments load from the server in the background; case 101 starts with three.
        TestSupport.waitFor(() -> comments.getCount() == 3);
        TestSupport.settle(100);
        assertTrue(ResultsSupport.texts(comments, R.id.comment_text).contains("Good reminder not to wait for the troponin."));
        // Another author's row hides its delete button, and the sign-in box is hidden because a
        // user is signed in.
        assertEquals(View.GONE, ResultsSupport.row(comments, "Tom Hale").findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.authentication_container).getVisibility());

        ((EditText) results.findViewById(R.id.comment_input)).setText("Aspirin first, then the cath lab.");
        results.findViewById(R.id.add_comment_button).performClick();
        TestSupport.waitFor(() -> comments.getCount() == 4);
        TestSupport.settle(100);
        View mine = ResultsSupport.row(comments, "Dr Reader");
        assertEquals("Aspirin first, then the cath lab.", ResultsSupport.text(mine, R.id.comment_text));
        // A successful post clears the input, and its add_comment event carries the case id
        // without the language suffix.
        assertEquals("", ResultsSupport.text(results, R.id.comment_input));
        assertTrue(ResultsSupport.event("add_comment").contains("case_id=101"));

        mine.findViewById(R.id.delete_button).performClick();
        // Deleting the reader's own comment brings the list back to three and logs delete_comment.
        TestSupport.waitFor(() -> comments.getCount() == 3);
        assertNotNull(ResultsSupport.event("delete_comment"));

        pager.setCurrentItem(3);
        TestSupport.settle(100);
        RecyclerView cases = results.findViewById(R.id.cases_list);
        // Child 0 is the progress header, 1 of 4 cases completed, so the adapter's 5 items are the
        // header plus four cases, with the played case last.
        assertEquals(String.format(results.getString(R.string.you_have_completed), 1, 4), ResultsSupport.text(cases.getChildAt(0), R.id.description_text));
        assertEquals(5, cases.getAdapter().getItemCount());
        assertEquals(theCase.getCaseName(), ResultsSupport.text(cases.getChildAt(4), R.id.case_title));

        Case uncommentedCase = CasesList.getSharedInstance().getCase("102_en");
        // Case 102_en has no comments; it is downloaded first because a play needs the case's
        // details.
        PrognosisAPI.getSharedInstance().downloadCase(uncommentedCase);
        TestSupport.waitFor(uncommentedCase::isCaseDownloaded);
        ResultsActivity uncommented = ResultsSupport.finishPlay(uncommentedCase, new int[] {0}, new int[] {0});
        ((ViewPager) uncommented.findViewById(R.id.view_pager)).setCurrentItem(2);
        View empty = uncommented.findViewById(R.id.empty_message);
        // The empty message shows only once the empty comment list has loaded.
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        ((EditText) uncommented.findViewById(R.id.comment_input)).setText("Check the troponin trend.");
        uncommented.findViewById(R.id.add_comment_button).performClick();
        TestSupport.waitFor(() -> ((ListView) uncommented.findViewById(R.id.comments_list)).getCount() == 2);
        // After the first comment arrives the same empty message view is hidden.
        assertEquals(View.GONE, empty.getVisibility());

        // a comment whose post ends after the user has left the screen
        ActivityController<ResultsActivity> left = Robolectric.buildActivity(ResultsActivity.class, uncommented.getIntent()).setup();
        ((ViewPager) left.get().findViewById(R.id.view_pager)).setCurrentItem(2);
        // The comments page is created by the pager, so its input is waited for before it is used.
        TestSupport.waitFor(() -> left.get().findViewById(R.id.comment_input) != null);
        ((EditText) left.get().findViewById(R.id.comment_input)).setText("Posted while leaving.");
        // Clearing the events first means the lookup below can only find this post's add_comment
        // event.
        FirebaseAnalytics.loggedEvents.clear();
        left.get().findViewById(R.id.add_comment_button).performClick();
        left.pause().stop().destroy();
        // The event is still logged once the post finishes on a destroyed activity, and settle
        // lets any remaining callbacks run before the test ends.
        TestSupport.waitFor(() -> ResultsSupport.event("add_comment") != null);
        TestSupport.settle(100);
    }
}
