/*
 * Keeps the in-memory catalogue of cases read from the local cases file, limited to the user's
 * chosen languages and held in descending order, along with per-specialty total and played counts
 * derived from it. reloadCases rebuilds the lists and then calls updateProgresses, which recounts
 * the four count maps and totalCasesPlayed. A local-broadcast receiver reruns that recount
 * whenever a Case property update is announced. Both steps send their own local broadcast so
 * screens can refresh. The query methods (filtering, search, favorites, scores, progress ratios)
 * read the shared lists and maps without changing them.
 */
package com.norrerix.prognosis.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrerix.api.NorreRixAPI;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.logic.model.Case;
import com.norrerix.prognosis.logic.model.Specialty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class CasesList {
    /**
     * Action sent at the end of every reloadCases, whether or not the file could be read.
     */
    public static String CASES_LIST_UPDATED_BROADCAST = "com.norrerix.prognosis.cases_updated";
    /**
     * Action sent at the end of every updateProgresses run, including the one inside reloadCases,
     * so a reload emits this before CASES_LIST_UPDATED_BROADCAST.
     */
    public static String USER_PROGRESS_UPDATED_BROADCAST = "com.norrerix.prognosis.user_progress_updated";

    private static CasesList sharedManager;
    /**
     * All cases in the user's languages, in descending order after a successful reloadCases; every
     * query method iterates this list.
     */
    private ArrayList<Case> cases;
    private ArrayList<Case> mainMenuCases;
    /**
     * Keyed by specialty name. Whenever a name is added to a Total map its Played map gets 0 for
     * it, so each pair holds the same keys and a Played lookup for a counted name never returns
     * null.
     */
    private HashMap<String, Integer> casesSubSpecialtiesTotal;
    private HashMap<String, Integer> casesSubSpecialtiesPlayed;
    private HashMap<String, Integer> casesCoreSpecialtiesTotal;
    private HashMap<String, Integer> casesCoreSpecialtiesPlayed;
    /**
     * Lookup by getFullCaseID for getCase, filled by reloadCases.
     */
    private HashMap<String, Case> mappedCases;
    private LocalBroadcastManager broadcastManager;
    /**
     * Played cases counted by the last updateProgresses; a case counts once however many
     * subspecialties it lists.
     */
    public int totalCasesPlayed;


    public static CasesList getSharedInstance() {
        if (sharedManager == null) {
            // The first call builds the catalogue, which reads the cases file and sends broadcasts
            // during construction.
            sharedManager = new CasesList();

        }
        return sharedManager;
    }

    public CasesList() {
        totalCasesPlayed = 0;
        // LocalBroadcastManager keeps these broadcasts inside the app process; it is built from
        // the application context so it outlives any screen.
        broadcastManager = LocalBroadcastManager.getInstance(PrognosisApp.getAppContext());
        cases = new ArrayList<>();
        mainMenuCases = new ArrayList<>();
        casesSubSpecialtiesTotal = new HashMap<>();
        casesSubSpecialtiesPlayed = new HashMap<>();
        casesCoreSpecialtiesTotal = new HashMap<>();
        casesCoreSpecialtiesPlayed = new HashMap<>();
        mappedCases = new HashMap<>();

        // Runs after every collection above exists, since reloadCases and updateProgresses write
        // to all of them.
        reloadCases();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Case.CASE_PROPERTY_UPDATED_BROADCAST);
        // broadcastReceiver is a field initializer, which Java runs before this constructor body,
        // so it is non-null here; from now on each CASE_PROPERTY_UPDATED_BROADCAST triggers a
        // recount.
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    public void reloadCases()
    {
        // Cleared first so a reload after a language change drops cases in languages no longer
        // selected from both lists.
        cases.clear();
        mainMenuCases.clear();

        Set<String> languageSet = UserSettings.getSharedInstance().getUserLanguages();

        try {
            JSONObject casesList = NorreRixAPI.getSharedInstance().readJSONObject(PrognosisAPI.CASES_FILE);
            Iterator<String> keys = casesList.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each top-level value of the file's JSON object is one case; the key itself is
                // only used to fetch it.
                Case aCase = new Case(casesList.getJSONObject(key));
                // Cases in languages the user has not selected are skipped entirely, so they
                // appear in no list, count or lookup.
                if (languageSet.contains(aCase.getCaseLanguage())) {
                    cases.add(aCase);
                    mappedCases.put(aCase.getFullCaseID(), aCase);
                    if (aCase.isCaseMainMenu()) {
                        mainMenuCases.add(aCase);
                    }
                }
            }

            // Ordered by Case's natural ordering and then reversed below, so both lists end up
            // highest-first; getFilteredCases keeps this order unless it sorts by progress.
            Collections.sort(cases);
            Collections.sort(mainMenuCases);

            // Reverse the sorted order
            Collections.reverse(cases);
            Collections.reverse(mainMenuCases);
        } catch (Exception e)
        {
            // Any failure while reading or parsing is recorded and swallowed; cases added before
            // it stay in the lists, possibly unsorted, and the recount and broadcasts below still
            // run.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Counts have to be rebuilt before the loops below read the two Played maps.
        updateProgresses();

        // Sending Analytics
        Set<String> subSpecialties = casesSubSpecialtiesPlayed.keySet();
        String[] subSpecialtiesList = subSpecialties.toArray(new String[]{});

        for (int i=0; i<subSpecialtiesList.length; i++) {
            try {
                int value = casesSubSpecialtiesPlayed.get(subSpecialtiesList[i]).intValue();
                // Only specialties with at least one played case are reported; with Played {ECG:
                // 1, Arrhythmia: 0} one progress_automatic event is sent, for ECG with 1.
                if (value > 0) {
                    Analytics.getSharedInstance().progressAutomatic(subSpecialtiesList[i], value);
                }

            } catch (Exception e) { e.printStackTrace(); }

        }

        Set<String> coreSpecialties = casesCoreSpecialtiesPlayed.keySet();
        String[] coreSpecialtiesList = coreSpecialties.toArray(new String[]{});

        for (int i=0; i<coreSpecialtiesList.length; i++) {
            try {
                int value = casesCoreSpecialtiesPlayed.get(coreSpecialtiesList[i]).intValue();
                if (value > 0) {
                    // Core names go to the same progress_automatic event as subspecialty names, so
                    // the event alone does not tell which kind a name is.
                    Analytics.getSharedInstance().progressAutomatic(coreSpecialtiesList[i], value);
                }

            } catch (Exception e) { e.printStackTrace(); }

        }

        Intent intent = new Intent();
        intent.setAction(CasesList.CASES_LIST_UPDATED_BROADCAST);
        // Sent last, after the progress broadcast from updateProgresses, once both lists and
        // counts are final.
        broadcastManager.sendBroadcast(intent);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action; the check keeps other actions from
            // triggering a recount.
            if (intent.getAction().equals(Case.CASE_PROPERTY_UPDATED_BROADCAST))
            {
                updateProgresses();
            }
        }
    };

    private void updateProgresses()
    {
        // Rebuilt from scratch on each call, so the counts always match the current cases list and
        // each case's played flag.
        casesSubSpecialtiesTotal.clear();
        casesCoreSpecialtiesTotal.clear();
        casesSubSpecialtiesPlayed.clear();
        casesCoreSpecialtiesPlayed.clear();
        totalCasesPlayed = 0;

        for (int i=0; i<cases.size(); i++)
        {
            Case aCase = cases.get(i);

            // Compute Core Specialties Progresses
            if (casesCoreSpecialtiesTotal.containsKey(aCase.getCaseCoreSpecialty().specialtyName))
            {
                // Example: case A (core Cardio, played) and case B (core Cardio, unplayed) give
                // Total {Cardio: 2} and Played {Cardio: 1}.
                casesCoreSpecialtiesTotal.put(aCase.getCaseCoreSpecialty().specialtyName, casesCoreSpecialtiesTotal.get(aCase.getCaseCoreSpecialty().specialtyName) + 1);
            } else {
                casesCoreSpecialtiesTotal.put(aCase.getCaseCoreSpecialty().specialtyName, 1);
                // The Played entry is seeded together with the Total entry so the increment below
                // always finds a value.
                casesCoreSpecialtiesPlayed.put(aCase.getCaseCoreSpecialty().specialtyName, 0);
            }

            if (aCase.isCasePlayed())
            {
                casesCoreSpecialtiesPlayed.put(aCase.getCaseCoreSpecialty().specialtyName, casesCoreSpecialtiesPlayed.get(aCase.getCaseCoreSpecialty().specialtyName) + 1);
                totalCasesPlayed++;
            }

            Specialty[] subSpecialties = aCase.getCaseSubSpecialties();

            // A case adds one to each subspecialty it lists, so subspecialty totals can sum to
            // more than the number of cases; a case with none touches no subspecialty count.
            for (int j=0; j<subSpecialties.length; j++)
            {
                String specialty = subSpecialties[j].specialtyName;
                if (casesSubSpecialtiesTotal.containsKey(specialty))
                {
                    casesSubSpecialtiesTotal.put(specialty, casesSubSpecialtiesTotal.get(specialty) + 1);
                } else {
                    casesSubSpecialtiesTotal.put(specialty, 1);
                    casesSubSpecialtiesPlayed.put(specialty, 0);
                }

                if (aCase.isCasePlayed())
                {
                    casesSubSpecialtiesPlayed.put(specialty, casesSubSpecialtiesPlayed.get(specialty) + 1);
                }
            }
        }

        Intent intent = new Intent();
        intent.setAction(CasesList.USER_PROGRESS_UPDATED_BROADCAST);
        // Listeners use this to refresh progress displays after every recount.
        broadcastManager.sendBroadcast(intent);
    }

    public Case[] getMainMenuCases() {
        // Returns a new array, so callers can reorder it without touching the stored list.
        return mainMenuCases.toArray(new Case[mainMenuCases.size()]);
    }

    /**
     * Returns the live map, which updateProgresses clears and refills; callers see later changes.
     */
    public HashMap<String, Integer> getCasesCoreSpecialtiesTotal() { return casesCoreSpecialtiesTotal; }
    public HashMap<String, Integer> getCasesSubSpecialtiesTotal() { return casesSubSpecialtiesTotal; }

    public HashMap<String, Double> getCasesSubSpecialtyProgress() {
        HashMap<String, Double> progress = new HashMap<>();

        String[] keys = casesSubSpecialtiesTotal.keySet().toArray(new String[casesSubSpecialtiesTotal.size()]);

        for (int i=0; i<keys.length; i++)
        {
            // Played divided by total as a double, e.g. 1 of 2 gives 0.5; any key present has a
            // total of at least 1, so there is no division by zero.
            progress.put(keys[i], casesSubSpecialtiesPlayed.get(keys[i]) / (double)casesSubSpecialtiesTotal.get(keys[i]));
        }

        return progress;
    }

    public HashMap<String, Double> getCasesCoreSpecialtyProgress() {
        HashMap<String, Double> progress = new HashMap<>();

        String[] keys = casesCoreSpecialtiesTotal.keySet().toArray(new String[casesCoreSpecialtiesTotal.size()]);

        for (int i=0; i<keys.length; i++)
        {
            progress.put(keys[i], casesCoreSpecialtiesPlayed.get(keys[i]) / (double)casesCoreSpecialtiesTotal.get(keys[i]));
        }

        return progress;
    }

    public double getSpecialtyProgress(Specialty specialty)
    {
        try {
            if (specialty.isCoreSpecialty)
            {
                // A name with no counted cases gives null, and unboxing it throws; the catch turns
                // that into 0.0.
                return casesCoreSpecialtiesPlayed.get(specialty.specialtyName) / (double)casesCoreSpecialtiesTotal.get(specialty.specialtyName);
            } else {
                return casesSubSpecialtiesPlayed.get(specialty.specialtyName) / (double)casesSubSpecialtiesTotal.get(specialty.specialtyName);
            }
        } catch (Exception e)
        {
            return 0.0;
        }
    }

    public int getSpecialtyTotalCases(Specialty specialty)
    {
        if (specialty.isCoreSpecialty) {
            // Unlike getSpecialtyProgress there is no catch here: a name with no counted cases
            // makes get return null, and unboxing it to int throws NullPointerException.
            return casesCoreSpecialtiesTotal.get(specialty.specialtyName);
        } else {
            return casesSubSpecialtiesTotal.get(specialty.specialtyName);
        }
    }

    public int getSpecialtyPlayedCases(Specialty specialty)
    {
        if (specialty.isCoreSpecialty) {
            return casesCoreSpecialtiesPlayed.get(specialty.specialtyName);
        } else {
            return casesSubSpecialtiesPlayed.get(specialty.specialtyName);
        }
    }

    public Case[] getFilteredCases(Specialty specialty, boolean orderByProgress)
    {
        ArrayList<Case> filteredCases = new ArrayList<>();

        for (int i=0; i<cases.size(); i++) {
            Case aCase = cases.get(i);

            if (specialty.isCoreSpecialty) {
                // Names are compared ignoring case here, while the count maps use the exact name
                // as key.
                if (aCase.getCaseCoreSpecialty().specialtyName.toLowerCase().equals(specialty.specialtyName.toLowerCase())) {
                    filteredCases.add(aCase);
                }
            } else {
                Specialty[] subSpecialties = aCase.getCaseSubSpecialties();

                for (int j = 0; j < subSpecialties.length; j++) {
                    if (subSpecialties[j].specialtyName.toLowerCase().equals(specialty.specialtyName.toLowerCase())) {
                        filteredCases.add(aCase);
                        // Stops at the first match, so a case listing the same subspecialty twice
                        // is added once.
                        break;
                    }
                }
            }
        }

        if (orderByProgress)
        {
            // Unplayed cases first
            Collections.sort(filteredCases, new Comparator<Case>() {
                @Override
                public int compare(Case o1, Case o2) {
                    // Collections.sort is stable, so cases with the same played state keep their
                    // descending order; e.g. [P1, U1, P2, U2] becomes [U1, U2, P1, P2].
                    if (o1.isCasePlayed() == o2.isCasePlayed()) {
                        return 0;
                    } else if (o2.isCasePlayed()) {
                        return -1;
                    } else if (o1.isCasePlayed()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        return filteredCases.toArray(new Case[filteredCases.size()]);
    }

    public Case[] getFilteredCases(Specialty specialty)
    {
        // Keeps the cases list's descending order.
        return getFilteredCases(specialty, false);
    }

    public Case[] searchCases(String searchTerm)
    {
        ArrayList<Case> filteredCases = new ArrayList<>();

        for (int i=0; i<cases.size(); i++) {
            Case aCase = cases.get(i);

            // Matches a substring of the name or else of the disease, ignoring case; the else-if
            // keeps a case from being added twice, and an empty term matches every case.
            if (aCase.getCaseName().toLowerCase().contains(searchTerm.toLowerCase()))
            {
                filteredCases.add(aCase);
            } else if (aCase.getCaseDisease().toLowerCase().contains(searchTerm.toLowerCase()))
            {
                filteredCases.add(aCase);
            }
        }

        return filteredCases.toArray(new Case[filteredCases.size()]);
    }

    public Case[] getFavorites()
    {
        ArrayList<Case> favorites = new ArrayList<>();

        for (int i=0; i<cases.size(); i++)
        {
            Case aCase = cases.get(i);
            // Result keeps the cases list's descending order.
            if (aCase.isCaseFavorited())
            {
                favorites.add(aCase);
            }
        }
        return favorites.toArray(new Case[favorites.size()]);
    }

    public Case getCase(String fullCaseID)
    {
        // Keyed by getFullCaseID; an unknown ID gives null.
        return mappedCases.get(fullCaseID);
    }

    public HashMap<String, Integer> getCaseScores()
    {
        HashMap<String, Integer> scores = new HashMap<>();
        for (int i=0; i<cases.size(); i++)
        {
            Case aCase = cases.get(i);
            int score = aCase.getScore();
            // Only scores above CASE_DEFAULT_SCORE are included, keyed by getCaseID rather than
            // the full ID used by getCase, so cases sharing an ID overwrite each other and the
            // later one in list order wins.
            if (score > Case.CASE_DEFAULT_SCORE)
            {
                scores.put(aCase.getCaseID(), score);
            }
        }

        return scores;
    }

    public String[] getFavoriteIDs()
    {
        // IDs come out in the same order as getFavorites, which is the cases list's order.
        Case[] favCases = getFavorites();
        String[] ids = new String[favCases.length];
        for (int i=0; i<favCases.length; i++)
        {
            ids[i] = favCases[i].getCaseID();
        }

        return ids;
    }
}
