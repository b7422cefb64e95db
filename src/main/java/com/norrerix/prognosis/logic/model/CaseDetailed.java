/*
 * Parses a case's full content JSON into its history, explanation texts and two lists of play
 * actions (investigations and management), each tagged with an expected relevance. During play the
 * caller marks actions performed by index. getScore then sums the per-action points, and
 * getRatingForScore turns a score into 0–3. getCaseExplanationItems flattens the explanation into
 * typed rows for ExplanationAdapter, and comments are fetched through PrognosisAPI by case ID and
 * language.
 */
package com.norrerix.prognosis.logic.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.adapter.ExplanationAdapter;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaseDetailed implements Serializable {

    public static String INTENT_EXTRA_CASE_DETAILED = "case_detailed_intent_extra";

    private String caseID = "";
    private String caseLanguage = "en";
    private String historyText = "";
    private CaseInvestigation[] caseInvestigations = new CaseInvestigation[0];
    private CaseManagement[] caseManagement = new CaseManagement[0];
    private String caseExamineImage = "";
    private String[] caseTHM = new String[0];
    private String[] caseReferences = new String[0];
    private String caseDNR = "";
    private String caseDiscussion = "";

    /**
     * constructor
     */
    public CaseDetailed(Case aCase, JSONObject jsonObj) {

        // A missing key stops parsing at that point and is recorded to Crashlytics. Any arrays not
        // yet built stay empty.
        try {
            // The identity is copied from the Case before any JSON is read, so it is set even when
            // parsing fails.
            this.caseID = aCase.getCaseID();
            this.caseLanguage = aCase.getCaseLanguage();
            this.caseExamineImage = aCase.getCaseExamineImage();

            this.historyText = jsonObj.getString("history");
            this.caseDNR = jsonObj.getString("dnr");
            this.caseDiscussion = jsonObj.getString("discussion");

            // Arrays are parsed in the order thm, references, investigations, management. An error
            // in one leaves that array and all later ones empty.
            JSONArray THMs = jsonObj.getJSONArray("thm");
            caseTHM = new String[THMs.length()];
            for (int i = 0; i < THMs.length(); i++) {
                caseTHM[i] = THMs.getString(i);
            }

            JSONArray references = jsonObj.getJSONArray("references");
            caseReferences = new String[references.length()];
            for (int i = 0; i < references.length(); i++) {
                caseReferences[i] = references.getString(i);
            }

            JSONArray caseInvestigationsJson = jsonObj.getJSONArray("investigations");
            caseInvestigations = new CaseInvestigation[caseInvestigationsJson.length()];
            for( int i = 0; i < caseInvestigationsJson.length(); i++)
                caseInvestigations[i] = new CaseInvestigation(caseInvestigationsJson.getJSONObject(i));

            JSONArray caseManagementsJson = jsonObj.getJSONArray("management");
            caseManagement = new CaseManagement[caseManagementsJson.length()];
            for( int i = 0; i < caseManagementsJson.length(); i++)
                caseManagement[i] = new CaseManagement(caseManagementsJson.getJSONObject(i));

        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    // Public Methods
    public String getCaseID() { return caseID; }
    public String getCaseLanguage() { return caseLanguage; }
    public String getHistoryText() { return historyText; }
    public CaseInvestigation[] getCaseInvestigations() { return caseInvestigations; }
    public CaseManagement[] getCaseManagement() { return caseManagement; }
    public String getCaseExamineImage() { return caseExamineImage; }

    /**
     * Investigations can only be switched on, while management items can be toggled both ways. An
     * out-of-range position throws ArrayIndexOutOfBoundsException.
     */
    public void performInvestigation(int position) {

        caseInvestigations[position].setPerformed(true);
    }

    public void performManagement(int position, boolean aPerformed) {

        caseManagement[position].setPerformed(aPerformed);
    }

    /**
     * Each action adds -1, 0 or +1. Example: essential performed (+1), harmful performed (-1),
     * relevant skipped (0) and irrelevant skipped (+1) total 1.
     */
    public int getScore() {

        int score = 0;
        for (int i = 0; i < caseInvestigations.length; i++) {
            score += caseInvestigations[i].getScore();
        }

        for (int i = 0; i < caseManagement.length; i++) {
            score += caseManagement[i].getScore();
        }

        return score;
    }

    /**
     * A non-static inner class, so each item keeps a reference to its CaseDetailed. type is an
     * ExplanationAdapter view type, and point is the list marker, used only by list items.
     */
    public class ExplanationItem
    {
        public int type;
        public String text;
        public String point;

        public ExplanationItem(int type) {
            this.type = type;
        }

        public ExplanationItem(int type, String text) {
            this.type = type;
            this.text = text;
        }

        public ExplanationItem(int type, String text, String point) {
            this.type = type;
            this.text = text;
            this.point = point;
        }
    }

    /**
     * Rows go in this order: DNR heading, content, ad; discussion heading, content, ad; take-home
     * heading with bullets; references heading with numbered items. That makes 8 fixed rows plus
     * one per message and per reference. Example: 2 references are marked "1." and "2.".
     */
    public ExplanationItem[] getCaseExplanationItems() {

        ArrayList<ExplanationItem> arrayList = new ArrayList<>();

        arrayList.add(new ExplanationItem(
                ExplanationAdapter.EXPLANATION_ITEM_VIEW_TYPE_HEADING,
                PrognosisApp.getAppContext().getString(R.string.diagnosis_and_reasoning)));
        arrayList.add(new ExplanationItem(
                ExplanationAdapter.EXPLANATION_ITEM_VIEW_TYPE_CONTENT,
                caseDNR));
        arrayList.add(new ExplanationItem(ExplanationAdapter.EXPLANATION_ITEM_VIEW_TYPE_AD));

        arrayList.add(new ExplanationItem(
                ExplanationAdapter.EXPLANATION_ITEM_VIEW_TYPE_HEADING,
                PrognosisApp.getAppContext().getString(R.string.discussion)));
        arrayList.add(new ExplanationItem(
                ExplanationAdapter.EXPLANATION_ITEM_VIEW_TYPE_CONTENT,
                caseDiscussion));
        arrayList.add(new ExplanationItem(ExplanationAdapter.EXPLANATION_ITEM_VIEW_TYPE_AD));

        arrayList.add(new ExplanationItem(
                ExplanationAdapter.EXPLANATION_ITEM_VIEW_TYPE_HEADING,
                PrognosisApp.getAppContext().getString(R.string.take_home_messages)));

        for( int i = 0; i < caseTHM.length; i++) {
            arrayList.add(new ExplanationItem(
                    ExplanationAdapter.EXPLANATION_ITEM_VIEW_TYPE_LIST_ITEM,
                    caseTHM[i],
                    "\u2022"));
        }

        arrayList.add(new ExplanationItem(
                ExplanationAdapter.EXPLANATION_ITEM_VIEW_TYPE_HEADING,
                PrognosisApp.getAppContext().getString(R.string.references)));

        for( int i = 0; i < caseReferences.length; i++) {
            arrayList.add(new ExplanationItem(
                    ExplanationAdapter.EXPLANATION_ITEM_VIEW_TYPE_LIST_ITEM,
                    caseReferences[i],
                    Integer.toString(i + 1) + "."));
        }

        // Passing a pre-sized array lets toArray fill it in place and return it typed as
        // ExplanationItem[].
        ExplanationItem explanationItems[] = new ExplanationItem[arrayList.size()];
        return  arrayList.toArray(explanationItems);
    }
    public CaseComment[] getCaseComments() {

        return PrognosisAPI.getSharedInstance().getCaseComments(caseID, caseLanguage);
    }

    public enum CorrectnessType {
        Essential, Relevant, Irrelevant, Harmful
    }

    /**
     * Starts as Irrelevant and not performed, which scores +1 until something changes it. Being a
     * non-static inner class, it serialises together with its enclosing CaseDetailed.
     */
    public abstract class CasePlayAction implements Serializable {

        protected CorrectnessType answer = CorrectnessType.Irrelevant;

        private boolean isPerformed = false;

        /**
         * Essential and Relevant actions are correct when performed; Irrelevant and Harmful ones
         * are correct when skipped.
         */
        public boolean isCorrect() {
            if(answer == CorrectnessType.Essential || answer == CorrectnessType.Relevant)
                return isPerformed;
            else
                return !isPerformed;
        }

        /**
         * Points per case: Essential gives +1 if performed and -1 if skipped; Relevant gives +1 or
         * 0; Irrelevant gives 0 if performed and +1 if skipped; Harmful gives -1 if performed and
         * +1 if skipped.
         */
        public int getScore() {
            if( (answer == CorrectnessType.Essential || answer == CorrectnessType.Relevant) && isPerformed )
                return 1;
            else if( (answer == CorrectnessType.Irrelevant || answer == CorrectnessType.Harmful) && !isPerformed )
                return 1;
            else if( (answer == CorrectnessType.Essential && !isPerformed)
                    || (answer == CorrectnessType.Harmful && isPerformed) )
                return -1;
            else
                return 0;
        }

        public void setPerformed(boolean performed) {
            isPerformed = performed;
        }

        public boolean isPerformed() {
            return isPerformed;
        }

        /**
         * The match is exact and case-sensitive. Any other string, including "", leaves the
         * current answer, Irrelevant by default.
         */
        protected void setAnswer(String answerString) {

            if (answerString.equals("essential"))
                answer = CorrectnessType.Essential;
            else if (answerString.equals("relevant"))
                answer = CorrectnessType.Relevant;
            else if (answerString.equals("irrelevant"))
                answer = CorrectnessType.Irrelevant;
            else if (answerString.equals("harmful"))
                answer = CorrectnessType.Harmful;
        }
    }

    public class CaseManagement extends CasePlayAction {

        private String name = "";

        public CaseManagement(JSONObject jsonObj) {

            // optString never throws, so a missing name becomes "" and a missing relevance keeps
            // the Irrelevant default. These constructors therefore do not stop the outer parse.
            this.name = jsonObj.optString("name");
            setAnswer(jsonObj.optString("relevance", ""));
        }

        // Public Methods
        public String getName() { return name; }
    }

    public class CaseInvestigation extends CasePlayAction {

        private String text = "";
        private String name = "";

        public CaseInvestigation(JSONObject jsonObj) {

            this.text = jsonObj.optString("result");
            this.name = jsonObj.optString("name");
            setAnswer(jsonObj.optString("relevance", ""));
        }

        // Public Methods
        public String getText() { return text; }
        public String getName() { return name; }
    }

    /**
     * Thresholds: above 7 gives 3, 6–7 gives 2, 1–5 gives 1, and 0 or below gives 0. Examples:
     * 8→3, 6→2, 5→1, -10→0.
     */
    public static int getRatingForScore(int score) {

        if (score > 7)
            return 3;
        else if (score > 5)
            return 2;
        else if (score > 0)
            return 1;
        else
            return 0;
    }
}
