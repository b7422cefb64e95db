/*
 * Separate Robolectric tests of the results screen's rules, each starting from reset singletons
 * and an empty analytics event list. ResultsSupport.finishPlay plays a downloaded case with chosen
 * investigation and management row indexes and returns the resulting ResultsActivity. statusIcon
 * reads which drawable resource a row's status image was made from. The tests then drive the
 * pager, the comment buttons and the share buttons and check the screens started, the toasts shown
 * and the events logged.
 */
package com.norrerix.prognosis.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.ResultsActivity;
import com.norrerix.prognosis.logic.UserSettings;
import com.norrerix.prognosis.logic.model.Case;
import com.norrerix.prognosis.logic.model.CaseComment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Results rules: score thresholds for stars and texts, the direct view, the server's refusal to post an
 * empty comment or to delete another user's comment, and the share buttons.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ResultsRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        FirebaseAnalytics.loggedEvents.clear();
    }

    /**
     * The shadow reports the resource id the drawable was created from, so it can be compared with
     * R.drawable constants.
     */
    private static int statusIcon(ResultsActivity results, int row) {
        ImageView status = results.findViewById(row).findViewById(R.id.result_row_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void starsAndTextsFollowTheScoreThresholds() throws Exception {
        Case theCase = ResultsSupport.downloadedCase("101_en");
        // Rows chosen for scores 8, 7, 6, 5, 1 and 0; a score of 0 shows no star with rating 1's texts.
        int[][][] plays = {
            {{0, 1, 2}, {0, 1, 2}}, {{0, 1}, {0, 1, 2}}, {{0}, {0, 1, 2}}, {{0}, {0, 1}}, {{0}, {}}, {{0, 3}, {}},
        };
        // The scores 8, 7, 6, 5, 1 and 0 give 3, 2, 2, 1, 1 and 0 stars. So 8 gives three stars, 6
        // or 7 give two, and 1 to 5 give one.
        int[] stars = {3, 2, 2, 1, 1, 0};
        int[] titles = {R.string.results_title_rating_1, R.string.results_title_rating_2, R.string.results_title_rating_3};
        // Declared outside the loop so the last play, whose rows are {0, 3} and none, can be
        // checked after it.
        ResultsActivity results = null;
        for (int i = 0; i < plays.length; i++) {
            results = ResultsSupport.finishPlay(theCase, plays[i][0], plays[i][1]);
            assertEquals(stars[i], ResultsSupport.checkedStars(results));
            // Title index is max(stars, 1) - 1: three stars pick rating_3, while zero stars pick
            // index 0, rating_1, the same as one star.
            assertEquals(results.getString(titles[Math.max(stars[i], 1) - 1]), ResultsSupport.text(results, R.id.result_title));
        }
        // An irrelevant investigation performed is wrong; a harmful step not performed is right.
        assertEquals(R.drawable.x_red, statusIcon(results, R.id.investigation_4));
        assertEquals(R.drawable.check_green, statusIcon(results, R.id.management_4));
        assertEquals(results.getString(R.string.not_performed), ResultsSupport.text(results.findViewById(R.id.management_4), R.id.result_row_choice));
    }

    @Test
    public void playedCaseOnTheCasesTabOpensTheExplanationDirectly() throws Exception {
        // With the replay setting saved as 2, clicking a played case leads straight to its
        // explanation rather than to a new play.
        UserSettings.getSharedInstance().saveUserReplayCaseSetting(2);
        ResultsActivity results = ResultsSupport.finishPlay(ResultsSupport.downloadedCase("101_en"), new int[] {0}, new int[0]);
        ((ViewPager) results.findViewById(R.id.view_pager)).setCurrentItem(3);
        TestSupport.settle(100);
        RecyclerView cases = results.findViewById(R.id.cases_list);
        // The played case is the last child, after the progress header and the other cases.
        cases.getChildAt(cases.getChildCount() - 1).performClick();
        Intent direct = shadowOf(results).getNextStartedActivity();
        // The results screen finishes itself when it starts the direct view.
        assertTrue(results.isFinishing());

        ResultsActivity explanation = Robolectric.buildActivity(ResultsActivity.class, direct).setup().get();
        TestSupport.settle(100);
        // The direct view opens on page 1, the explanation, and replaces the result description
        // with the play-from-start text while hiding view_analysis.
        assertEquals(1, ((ViewPager) explanation.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(ResultsSupport.event("view_explanation_directly").contains("case_id=101"));
        assertEquals(explanation.getString(R.string.play_from_start), ResultsSupport.text(explanation, R.id.result_description));
        assertEquals(View.GONE, explanation.findViewById(R.id.view_analysis).getVisibility());
    }

    @Test
    public void deletingAnotherUsersCommentIsRefusedAndTheListKeepsIt() throws Exception {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(ResultsSupport.googleIdToken("author-1", "Dr Author"), null));
        ResultsActivity results = ResultsSupport.finishPlay(ResultsSupport.downloadedCase("101_en"), new int[0], new int[0]);
        ((ViewPager) results.findViewById(R.id.view_pager)).setCurrentItem(2);
        ListView comments = results.findViewById(R.id.comments_list);
        // More than one comment means the server's comments have loaded; their count is the
        // baseline for later checks.
        TestSupport.waitFor(() -> comments.getCount() > 1);
        int shown = comments.getCount();
        // The server refuses an empty comment; the user is told so.
        results.findViewById(R.id.add_comment_button).performClick();
        TestSupport.waitFor(() -> results.getString(R.string.error_unable_to_post).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) results.findViewById(R.id.comment_input)).setText("Check the posterior leads too.");
        results.findViewById(R.id.add_comment_button).performClick();
        // The non-empty comment is accepted and adds exactly one row.
        TestSupport.waitFor(() -> comments.getCount() == shown + 1);
        TestSupport.settle(100);

        // Another user signs in; the list, made before, still offers the author's delete button.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(ResultsSupport.googleIdToken("other-2", "Dr Other"), null));
        TestSupport.settle(100);
        // The row is found by its author's name, and its delete button stays visible after the
        // other user signs in.
        View delete = ResultsSupport.row(comments, "Dr Author").findViewById(R.id.delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The server refuses the delete, and the refusal is shown as a toast.
        TestSupport.waitFor(() -> results.getString(R.string.error_unable_to_delete).equals(ShadowToast.getTextOfLatestToast()));
        // The longer settle lets any list refresh after the refusal finish before the count is
        // checked.
        TestSupport.settle(500);

        // The list keeps the comment, the server still has it as its last one, and no
        // delete_comment event is logged.
        assertEquals(shown + 1, comments.getCount());
        assertEquals("Check the posterior leads too.", ResultsSupport.text(ResultsSupport.row(comments, "Dr Author"), R.id.comment_text));
        CaseComment[] onServer = PrognosisAPI.getSharedInstance().getCaseComments("101", "en");
        assertEquals("Check the posterior leads too.", onServer[onServer.length - 1].getCommentText());
        assertNull(ResultsSupport.event("delete_comment"));
    }

    @Test
    public void shareButtonsOpenTheirShareScreens() throws Exception {
        // Defaults are set before finishPlay builds the screen so anything it reads from remote
        // config at setup comes from them.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        Case theCase = ResultsSupport.downloadedCase("101_en");
        ResultsActivity results = ResultsSupport.finishPlay(theCase, new int[] {0, 1, 2}, new int[] {0, 1, 2});

        // Without WhatsApp and Viber the second slot is Twitter, shared through a chooser.
        results.findViewById(R.id.share_button_2).performClick();
        Intent chooser = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser carries the real send intent in EXTRA_INTENT; its text is the case link,
        // ending in the hyphenated case name and the id 101_en.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.example.com/case/Crushing-chest-pain/101_en", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Try this clinical case", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(ResultsSupport.event("share_case").contains("service=Twitter"));

        // INTERNET is granted before the first share button, which starts the Facebook share
        // activity for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        results.findViewById(R.id.share_button_1).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(results).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(ResultsSupport.event("share_case").contains("service=Facebook"));

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing a package named com.whatsapp changes what the second share slot offers; a new
        // screen is played so the buttons are set up again with the package present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        ResultsActivity again = ResultsSupport.finishPlay(theCase, new int[0], new int[0]);
        again.findViewById(R.id.share_button_2).performClick();
        assertTrue(ResultsSupport.event("share_case").contains("service=Whatsapp"));
    }
}
