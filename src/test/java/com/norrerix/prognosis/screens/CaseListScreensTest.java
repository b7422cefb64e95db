/*
 * Robolectric tests that walk the dashboard's case list screens by clicking labelled views and
 * building each next activity from the intent its predecessor started. dashboard() registers a
 * user, starts the app state the way the results helpers do, counts every cases-list broadcast in
 * reloads and waits for the first before building the dashboard. The settings test later waits for
 * that count to reach two. RecyclerView rows are read by scrolling them into view and idling the
 * main looper, and PercentView's private percent field is read by reflection.
 */
package com.norrerix.prognosis.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.DashboardActivity;
import com.norrerix.prognosis.activity.OverallProgressActivity;
import com.norrerix.prognosis.activity.SearchActivity;
import com.norrerix.prognosis.activity.SettingsActivity;
import com.norrerix.prognosis.activity.SpecialtyProgressActivity;
import com.norrerix.prognosis.fragment.CasesListFragment;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.UserSettings;
import com.norrerix.prognosis.logic.model.Case;
import com.norrerix.prognosis.logic.model.Specialty;
import com.norrerix.prognosis.ui.PercentView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Favourites, search, browse, progress and settings: the case list screens a
 * registered user reaches from the dashboard once the first cases refresh is in (English cases
 * 101..105 and 107; 106 is disabled by it), and the settings that choose their languages.
 */
@RunWith(AppTestRunner.class)
public class CaseListScreensTest {

    /**
     * JUnit makes a new instance for each test, so the count starts at zero every time. The first
     * refresh makes it 1, and a reload after saving settings makes it 2.
     */
    private final AtomicInteger reloads = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /** A registered user's dashboard once the first cases refresh is loaded; reloads counts them. */
    private DashboardActivity dashboard() throws Exception {
        // Registering first means every screen reached from this dashboard opens for a registered
        // user.
        TestSupport.register();
        ((PrognosisApp) RuntimeEnvironment.getApplication()).checkFirstTime();
        CasesList.getSharedInstance();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.incrementAndGet();
            }
        }, new IntentFilter(CasesList.CASES_LIST_UPDATED_BROADCAST));
        PrognosisAPI.getSharedInstance();
        // Waits for exactly the first refresh, so the dashboard is built from the refreshed list.
        TestSupport.waitFor(() -> reloads.get() == 1);
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    private static Activity click(Activity activity, int text) {
        // Finds the view showing that string resource's text anywhere in the window and clicks it.
        // Returning the activity lets click calls nest inside next.
        TestSupport.withText(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
        return activity;
    }

    /** Brings up the activity the given one started last. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        // The class comes from the started intent's component, and the unchecked cast trusts the
        // caller's expected type; a mismatch only shows up as a ClassCastException at the call
        // site.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static RecyclerView cases(FragmentActivity activity) {
        // The list sits inside the fragment found by its tag, so the fragment's view must already
        // exist, which setup in next ensures.
        return activity.getSupportFragmentManager().findFragmentByTag(CasesListFragment.FRAGMENT_TAG)
                .getView().findViewById(R.id.cases_list);
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView binds only positions near the visible area, so the row is scrolled into
        // view and the looper idled to lay it out; otherwise findViewHolderForAdapterPosition
        // could return null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Visits every adapter position, scrolling to each one, and skips rows such as headers
        // that have no case title.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View title = row(list, i).findViewById(R.id.case_title);
            if (title != null) {
                titles.add(((TextView) title).getText().toString());
            }
        }
        return titles;
    }

    private static int percent(View view) throws Exception {
        // percent is a private field of PercentView, so a rename breaks this helper only at
        // runtime.
        Field percent = PercentView.class.getDeclaredField("percent");
        percent.setAccessible(true);
        return percent.getInt(view);
    }

    private static int heart(View row) {
        // Identifies the button's drawable by the resource it was created from, using the shadow
        // of the drawable.
        return shadowOf(((ImageView) row.findViewById(R.id.action_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void heartTogglesTheFavouriteOfADownloadedCase() throws Exception {
        FragmentActivity menu = next(click(dashboard(), R.string.play));
        FragmentActivity favorites = next(click(menu, R.string.favorites));
        // With nothing favourited yet, the favourites list is empty and shows its empty message.
        assertEquals(0, cases(favorites).getAdapter().getItemCount());
        TextView empty = favorites.findViewById(R.id.empty_message);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(favorites.getString(R.string.no_favorites), empty.getText().toString());

        RecyclerView list = cases(menu);
        Case chestPain = CasesList.getSharedInstance().getCase("101_en");
        assertEquals("Crushing chest pain", text(row(list, 2), R.id.case_title));
        // A case that is not yet downloaded shows the download icon. The first tap downloads it,
        // and the icon turns to unliked only after the download finishes, hence the wait rather
        // than an idle.
        assertEquals(R.drawable.action_download, heart(row(list, 2)));
        row(list, 2).findViewById(R.id.action_button).performClick();
        TestSupport.waitFor(() -> heart(row(list, 2)) == R.drawable.action_unliked);
        assertTrue(chestPain.isCaseDownloaded());
        assertFalse(chestPain.isCaseFavorited());

        // On a downloaded case each tap toggles the favourite, from unliked to liked and back
        // again.
        row(list, 2).findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chestPain.isCaseFavorited());
        assertEquals(R.drawable.action_liked, heart(row(list, 2)));
        // A fresh favourites screen is opened from the menu to check that it now holds the case.
        assertEquals(Arrays.asList("Crushing chest pain"), titles(cases(next(click(menu, R.string.favorites)))));

        row(list, 2).findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chestPain.isCaseFavorited());
        assertEquals(R.drawable.action_unliked, heart(row(list, 2)));
    }

    @Test
    public void typingFiltersByNameOrDiseaseIgnoringCase() throws Exception {
        FragmentActivity menu = next(click(dashboard(), R.string.play));
        FragmentActivity search = next(click(menu, R.string.search));
        SearchView searchView = search.findViewById(R.id.search_view);
        TextView empty = search.findViewById(R.id.empty_message);

        // Matching ignores case, so CHEST finds the chest pain title. "pneumonia" appears in no
        // title and matches through the case's disease instead.
        searchView.setQuery("CHEST", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Crushing chest pain"), titles(cases(search)));
        searchView.setQuery("pneumonia", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Fever and productive cough"), titles(cases(search)));
        assertEquals(View.GONE, empty.getVisibility());

        // A query with no match empties the list and shows the no-results message.
        searchView.setQuery("zzz", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cases(search).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(search.getString(R.string.no_search_results), empty.getText().toString());
    }

    @Test
    public void searchIntentRunsItsQuery() throws Exception {
        dashboard();
        // An ACTION_SEARCH intent with a query extra, as platform search delivers it; the screen
        // copies the query into its search view and filters straight away.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchManager.QUERY, "Appendicitis");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertEquals("Appendicitis", ((SearchView) search.findViewById(R.id.search_view)).getQuery().toString());
        assertEquals(Arrays.asList("Right iliac fossa pain"), titles(cases(search)));
        assertEquals(View.GONE, search.findViewById(R.id.empty_message).getVisibility());
    }

    @Test
    public void browseListsSpecialtiesWithCaseCountsAndOpensTheirCases() throws Exception {
        FragmentActivity menu = next(click(dashboard(), R.string.play));
        // Row 1 of the main menu list opens the browse screen.
        row(cases(menu), 1).performClick();
        Activity browse = next(menu);
        ListView specialties = browse.findViewById(R.id.specialties_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < specialties.getAdapter().getCount(); i++) {
            // getView builds each row straight from the adapter, so off-screen rows are included.
            View row = specialties.getAdapter().getView(i, null, specialties);
            // Heading rows have a plain text view. Specialty rows are read as name plus count, for
            // example "Medicine: 4 cases".
            shown.add(row.findViewById(R.id.text) != null ? text(row, R.id.text)
                    : text(row, R.id.specialty_name) + ": " + text(row, R.id.cases_count));
        }
        // The core specialties come before the full list, and the count reads "case" in the
        // singular for one.
        assertEquals(Arrays.asList("Core specialties", "Medicine: 4 cases", "Surgery: 2 cases", "All specialties",
                "Cardiology: 2 cases", "Gastroenterology: 1 case", "Neurology: 1 case", "Orthopaedics: 1 case",
                "Respiratory: 2 cases"), shown);
        // Position 3 is the "All specialties" heading, which cannot be clicked.
        assertFalse(specialties.getAdapter().isEnabled(3));

        // Position 5 is Gastroenterology: headings sit at 0 and 3, and Cardiology at 4.
        specialties.performItemClick(null, 5, 5);
        FragmentActivity gastro = next(browse);
        assertEquals("Gastroenterology", ((TextView) gastro.findViewById(R.id.specialty_name)).getText().toString());
        assertEquals(Arrays.asList("Right iliac fossa pain"), titles(cases(gastro)));

        // Position 2 is Surgery, and both of its cases are listed.
        specialties.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("Fall and hip pain", "Right iliac fossa pain"), titles(cases(next(browse))));
    }

    @Test
    public void progressShowsPlayedSharesAndFollowsSavedScores() throws Exception {
        Activity progress = next(click(dashboard(), R.string.progress));
        RecyclerView grid = progress.findViewById(R.id.progress_view);
        // Grid position 0 is the core heading and position 2 is Surgery, which starts at 0 percent
        // with nothing played.
        assertEquals("Core specialties", text(row(grid, 0), R.id.text));
        assertEquals("Surgery", text(row(grid, 2), R.id.specialty_name));
        assertEquals(0, percent(row(grid, 2).findViewById(R.id.progress_indicator)));
        // a progress screen already left reloads no more
        ActivityController<OverallProgressActivity> left = Robolectric.buildActivity(OverallProgressActivity.class).setup();
        AtomicInteger leftReloads = new AtomicInteger();
        ((RecyclerView) left.get().findViewById(R.id.progress_view)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                leftReloads.incrementAndGet();
            }
        });
        // After pause, stop and destroy, the assertion below expects no further onChanged calls on
        // this screen's adapter.
        left.pause().stop().destroy();

        // Scoring 103 makes it played. Surgery, which has 2 cases, goes from 0 to 50 percent with
        // 1 of 2 played. Position 5 reaches 100, so its only case must be this one.
        CasesList.getSharedInstance().getCase("103_en").setScore(80);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, leftReloads.get());
        assertEquals(50, percent(row(grid, 2).findViewById(R.id.progress_indicator)));
        assertEquals(100, percent(row(grid, 5).findViewById(R.id.progress_indicator)));

        row(grid, 2).performClick();
        // peek leaves the intent queued, so next() below still receives it.
        Intent opened = shadowOf(progress).peekNextStartedActivity();
        // The share travels as a fraction: 1 of 2 cases gives 0.5, which the screen shows as 50
        // percent.
        assertEquals(0.5, opened.getDoubleExtra(SpecialtyProgressActivity.PROGRESS_INTENT_EXTRA, 0), 0);
        assertTrue(((Specialty) opened.getSerializableExtra(SpecialtyProgressActivity.SPECIALTY_INTENT_EXTRA)).isCoreSpecialty);
        RecyclerView surgery = cases(next(progress));
        // Row 0 of the specialty's list is a header summarising progress, placed before the case
        // rows.
        View header = row(surgery, 0);
        assertEquals("Surgery", text(header, R.id.specialty_label));
        assertEquals("You have completed 1 of 2 cases", text(header, R.id.description_text));
        assertEquals(50, percent(header.findViewById(R.id.progress_view)));
        assertEquals(Arrays.asList("Fall and hip pain", "Right iliac fossa pain"), titles(surgery));
    }

    @Test
    public void savingLanguagesStoresThemAndReloadsTheCases() throws Exception {
        DashboardActivity dashboard = dashboard();
        // Before saving, only English cases exist, so the Spanish 101 is absent.
        assertNull(CasesList.getSharedInstance().getCase("101_es"));
        SettingsActivity settings = next(click(dashboard, R.string.settings));

        ViewGroup languages = settings.findViewById(R.id.languages_container);
        // There are five language boxes: index 0 starts checked, and index 1 is Spanish.
        assertEquals(5, languages.getChildCount());
        assertEquals("Español", ((CheckBox) languages.getChildAt(1)).getText().toString());
        assertTrue(((CheckBox) languages.getChildAt(0)).isChecked());
        assertFalse(((CheckBox) languages.getChildAt(1)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.replay_checkbox)).isChecked());

        // Ticks Spanish and saves.
        languages.getChildAt(1).performClick();
        click(settings, R.string.save);

        // Save finishes the screen and stores both codes. The replay box was left unchecked, which
        // is stored as REPLAY.
        assertTrue(settings.isFinishing());
        assertEquals(new HashSet<>(Arrays.asList("en", "es")), UserSettings.getSharedInstance().getUserLanguages());
        assertEquals(UserSettings.REPLAY_CASE_STATUS_REPLAY, UserSettings.getSharedInstance().getUserReplayCase());
        // Saving languages sends a second cases-list broadcast, and the count reaching 2 shows the
        // list reloaded.
        TestSupport.waitFor(() -> reloads.get() == 2);
        StringBuilder mainMenu = new StringBuilder();
        for (Case aCase : CasesList.getSharedInstance().getMainMenuCases()) {
            mainMenu.append(aCase.getFullCaseID()).append(' ');
        }
        // Main menu order after the reload, with the new Spanish case placed next to its English
        // one; the trailing space comes from the builder loop.
        assertEquals("103_en 101_es 101_en ", mainMenu.toString());
    }

    @Test
    public void savingWithNoLanguageShowsTheErrorAndKeepsTheScreen() throws Exception {
        // French only and SHOW_EXPLANATION are stored before the screen opens, so it starts from
        // those values.
        UserSettings.getSharedInstance().saveUserSettings(Collections.singleton("fr"), UserSettings.REPLAY_CASE_STATUS_SHOW_EXPLANATION);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup languages = settings.findViewById(R.id.languages_container);
        assertFalse(((CheckBox) languages.getChildAt(0)).isChecked());
        // Index 2 is French, and SHOW_EXPLANATION shows as a checked replay box.
        assertTrue(((CheckBox) languages.getChildAt(2)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.replay_checkbox)).isChecked());

        // Unticking the only checked language leaves none selected, and the replay box is toggled
        // as well.
        languages.getChildAt(2).performClick();
        settings.findViewById(R.id.replay_checkbox).performClick();
        click(settings, R.string.save);

        // Save refuses with a toast and keeps the screen open. Both stored settings stay
        // unchanged, including the replay value that was toggled.
        assertEquals(settings.getString(R.string.invalid_settings_error), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertEquals(Collections.singleton("fr"), UserSettings.getSharedInstance().getUserLanguages());
        assertEquals(UserSettings.REPLAY_CASE_STATUS_SHOW_EXPLANATION, UserSettings.getSharedInstance().getUserReplayCase());
    }
}
