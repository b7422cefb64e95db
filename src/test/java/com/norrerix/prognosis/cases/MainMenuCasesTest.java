package com.norrerix.prognosis.cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrerix.api.NorreRixAPI;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.DashboardActivity;
import com.norrerix.prognosis.activity.MainMenuActivity;
import com.norrerix.prognosis.activity.PlayActivity;
import com.norrerix.prognosis.fragment.CasesListFragment;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.model.Case;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.CookieHandler;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Cases refresh, main menu and download, through the dashboard's Play button, against the
 * case server stand-in.
 */
@RunWith(AppTestRunner.class)
public class MainMenuCasesTest {

    /** Holds the app's HTTP requests whose URL contains held until the test lets them go. */
    private static class Gate extends CookieHandler {
        final Semaphore arrived = new Semaphore(0);
        final Semaphore go = new Semaphore(0);
        static final String NONE = "\u0000"; // in no URL
        volatile String held = NONE;

        @Override
        public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
            if (uri.toString().contains(held)) {
                arrived.release();
                try {
                    go.tryAcquire(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            return Collections.emptyMap();
        }

        @Override
        public void put(URI uri, Map<String, List<String>> headers) {
        }

        void awaitArrival() throws Exception {
            assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
        }

        void release(String nextHeld) {
            held = nextHeld;
            go.release();
        }
    }

    private final Gate gate = new Gate();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.register();
        CookieHandler.setDefault(gate);
    }

    @After
    public void tearDown() {
        CookieHandler.setDefault(null);
    }

    private static SharedPreferences apiSettings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("api_settings", 0);
    }

    private static List<String> listedCases() {
        List<String> ids = new ArrayList<>();
        for (Case aCase : CasesList.getSharedInstance().searchCases("")) {
            ids.add(aCase.getFullCaseID());
        }
        return ids;
    }

    private static Path served(String path) {
        return Paths.get(System.getProperty("prognosis.server_dir"), "api5", path);
    }

    /** Taps the dashboard's Play button. */
    private MainMenuActivity openMainMenu(DashboardActivity dashboard) {
        TestSupport.findText(dashboard.getWindow().getDecorView(), dashboard.getString(R.string.play)).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
    }

    private MainMenuActivity refreshedMainMenu() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TestSupport.waitFor(() -> apiSettings().contains("last_api_call") && listedCases().contains("107_en"));
        return openMainMenu(dashboard);
    }

    private static View row(MainMenuActivity mainMenu, int position) {
        RecyclerView list = mainMenu.getSupportFragmentManager().findFragmentByTag(CasesListFragment.FRAGMENT_TAG)
                .getView().findViewById(R.id.cases_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int actionIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.action_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void refreshShowsSpinnerAndPercentageThenListsTheModifiedCases() throws Exception {
        gate.held = "cases.php";
        long before = System.currentTimeMillis() / 1000;
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        gate.awaitArrival();
        TestSupport.settle(100);
        MainMenuActivity mainMenu = openMainMenu(dashboard);
        View spinner = mainMenu.findViewById(R.id.cases_refreshing_progress);
        TextView percentage = mainMenu.findViewById(R.id.cases_refreshing_progress_text);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // a main menu already left hears no more of the refresh
        ActivityController<MainMenuActivity> left = Robolectric.buildActivity(MainMenuActivity.class).setup();
        left.pause().stop().destroy();

        // 101_en, 101_es, 102_en .. 105_en and 107_en are modified; only 107's menu image is fetched.
        gate.release("menu/107.png");
        gate.awaitArrival();
        TestSupport.settle(100);
        assertEquals(View.VISIBLE, percentage.getVisibility());
        assertEquals("85%", percentage.getText().toString());

        gate.release(Gate.NONE);
        TestSupport.waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals(View.GONE, percentage.getVisibility());
        assertEquals(View.VISIBLE, left.get().findViewById(R.id.cases_refreshing_progress).getVisibility());
        TestSupport.waitFor(() -> listedCases().contains("107_en"));
        assertFalse(listedCases().contains("106_en"));
        long lastCall = apiSettings().getLong("last_api_call", 0);
        assertTrue(lastCall >= before && lastCall <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void refreshWithABadMenuImageKeepsTheLastCallTimeAndLeavesTheCaseOut() throws Exception {
        apiSettings().edit().putLong("last_api_call", 1700300000L).commit();
        Path image = served("cases/images/menu/107.png");
        byte[] original = Files.readAllBytes(image);
        Files.write(image, new byte[]{1, 2, 3});
        try {
            Robolectric.buildActivity(DashboardActivity.class).setup();
            TestSupport.waitFor(() -> !listedCases().isEmpty() && !listedCases().contains("106_en")
                    && !PrognosisAPI.getSharedInstance().isCasesRefreshing());
            TestSupport.settle(300);
        } finally {
            Files.write(image, original);
        }
        assertEquals(1700300000L, apiSettings().getLong("last_api_call", 0));
        assertFalse(listedCases().contains("107_en"));
        assertFalse(NorreRixAPI.getSharedInstance().getFile("107.png").exists());
    }

    @Test
    public void tappingANotDownloadedRowDownloadsItAndMakesItPlayable() throws Exception {
        MainMenuActivity mainMenu = refreshedMainMenu();

        // Newest main menu case first: 103_en, then the browse row, then 101_en.
        View featured = row(mainMenu, 0);
        assertEquals("Right iliac fossa pain", text(featured, R.id.case_title));
        assertEquals(mainMenu.getString(R.string.tap_to_download), text(featured, R.id.case_description));
        assertEquals(R.drawable.action_download, actionIcon(featured));

        gate.held = "json/103_en.json";
        featured.performClick();
        gate.awaitArrival();
        TestSupport.settle(100);
        View downloading = row(mainMenu, 0);
        assertEquals(View.VISIBLE, downloading.findViewById(R.id.downloading_action).getVisibility());
        assertEquals(View.GONE, downloading.findViewById(R.id.action_button).getVisibility());

        gate.release(Gate.NONE);
        TestSupport.waitFor(() -> text(row(mainMenu, 0), R.id.case_description)
                .equals(mainMenu.getString(R.string.play_to_reveal)));
        View downloaded = row(mainMenu, 0);
        assertEquals(View.GONE, downloaded.findViewById(R.id.downloading_action).getVisibility());
        assertEquals(R.drawable.action_unliked, actionIcon(downloaded));
        assertTrue(CasesList.getSharedInstance().getCase("103_en").isCaseDownloaded());

        downloaded.performClick();
        Intent play = shadowOf(mainMenu).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("103_en", ((Case) play.getSerializableExtra(Case.INTENT_EXTRA_CASE)).getFullCaseID());
    }

    @Test
    public void aCaseFileWithTheWrongHashIsNotWrittenAndTheRowStaysToDownload() throws Exception {
        MainMenuActivity mainMenu = refreshedMainMenu();

        Path json = served("cases/json/103_en.json");
        byte[] original = Files.readAllBytes(json);
        Files.write(json, (new String(original, "UTF-8") + " ").getBytes("UTF-8"));
        try {
            row(mainMenu, 0).performClick();
            TestSupport.waitFor(() -> !PrognosisAPI.getSharedInstance().isCaseDownloading("103_en"));
            TestSupport.settle(100);
        } finally {
            Files.write(json, original);
        }
        assertFalse(NorreRixAPI.getSharedInstance().getFile("103_en.json").exists());
        assertFalse(NorreRixAPI.getSharedInstance().getFile("103_en.png").exists());
        assertEquals(mainMenu.getString(R.string.tap_to_download), text(row(mainMenu, 0), R.id.case_description));
        assertEquals(R.drawable.action_download, actionIcon(row(mainMenu, 0)));
    }
}
