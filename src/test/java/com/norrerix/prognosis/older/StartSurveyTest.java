/*
 * Robolectric tests that launch the Start activity and follow the intent it starts next. With no
 * stored results it leads to the main menu after setting up the user id, case images, a daily
 * alarm and a queued start event. With five stored results it leads to the Survey, whose OK button
 * saves the profile JSON and sends it. A survey already marked done is sent again instead of
 * shown. Each test first resets the singletons and then holds the stats uploader. holdStats and
 * statsQueue are static so StatsQueueTest can reuse them to read the uploader's in-memory queue
 * through reflection.
 */
package com.norrerix.prognosis.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.CaseManager;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.Start;
import com.norrerix.prognosis.Survey;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.MainMenuActivity;
import com.norrerix.stats.Analytics;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

/**
 * Start and Survey: Start prepares the user, cases and alarm, checks for new cases and moves
 * on to the main menu, or to the survey once five cases have results.
 */
@RunWith(AppTestRunner.class)
public class StartSurveyTest {

    private Application app;
    /**
     * The "user" preferences hold user_id, the survey JSON and the survey_done and survey_sent
     * flags that the assertions read.
     */
    private SharedPreferences user;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so the Analytics instance that holdStats creates is a new one and
        // sees the changed interval.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        user = app.getSharedPreferences("user", 0);
        holdStats(app.getFilesDir());
    }

    /** Lets the stats queue's first upload pass and holds the later ones, so its queue can be read. */
    static void holdStats(File files) throws Exception {
        Field interval = Analytics.class.getDeclaredField("UPLOAD_INTERVAL");
        interval.setAccessible(true);
        // Integer.MAX_VALUE / 1000 is 2147483; multiplied by 1000 it still fits in an int.
        interval.set(null, Integer.MAX_VALUE / 1000);
        // The trailing slash matters: paths built by appending a file name to PATH land in the
        // files directory, where stats.data is looked for below.
        CaseManager.PATH = files + "/";
        Analytics.getSharedInstance();
        // Waiting for the archive file means the first upload pass has run, so it cannot empty the
        // queue while a test is reading it.
        TestSupport.waitFor(() -> new File(files, "stats.data").exists());
    }

    @SuppressWarnings("unchecked")
    static Set<Map<String, String>> statsQueue() throws Exception {
        // Reflection returns the live set, not a copy, so callers see later changes;
        // StatsQueueTest copies it into a HashSet before comparing.
        Field events = Analytics.class.getDeclaredField("events");
        events.setAccessible(true);
        return (Set<Map<String, String>>) events.get(Analytics.getSharedInstance());
    }

    private Intent launch() throws Exception {
        // setup() drives Start through create, start and resume. The helper then waits until Start
        // finishes itself and returns the one activity it started, either the main menu or the
        // survey.
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        TestSupport.waitFor(start::isFinishing);
        return shadowOf(start).getNextStartedActivity();
    }

    private void storeResults(int count) {
        // Writes case1.json up to caseN.json, each with result 8; a count of 5 gives five entries,
        // the number that makes Start open the survey.
        SharedPreferences.Editor results = app.getSharedPreferences("results", 0).edit();
        for (int i = 1; i <= count; i++) {
            results.putInt("case" + i + ".json", 8);
        }
        // commit() writes synchronously, so the results exist before launch() builds Start.
        results.commit();
    }

    @Test
    public void firstRunPreparesEverythingAndOpensMainMenu() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first so the later size check of 0 shows that Start cleared it.
        notifications.notify(0, new Notification.Builder(app).setSmallIcon(R.drawable.prognosis_icon).build());
        // Taken before launching so the alarm's trigger time can be bounded from below by a full
        // day.
        long before = System.currentTimeMillis();

        Intent next = launch();

        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        String userId = user.getString("user_id", "");
        assertTrue(userId.startsWith("android_"));
        assertTrue(new File(app.getFilesDir(), "case1_examine.png").exists());
        assertTrue(new File(app.getFilesDir(), "case3.png").exists());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(alarm.triggerAtTime >= before + AlarmManager.INTERVAL_DAY);
        assertEquals("com.norrerix.prognosis.alarm", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(0, shadowOf(notifications).size());
        // Uploads are held, so the start event Start tracked is still the first entry in the
        // queue.
        Map<String, String> event = statsQueue().iterator().next();
        assertEquals("start", event.get("event"));
        assertEquals(userId, event.get("user_id"));

        // A second launch must keep the same user id and leave a single scheduled alarm rather
        // than adding another.
        launch();
        assertEquals(userId, user.getString("user_id", ""));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void fiveResultsOpenTheSurveyWhichStoresAndSendsTheProfile() throws Exception {
        storeResults(5);
        Intent next = launch();
        assertEquals(Survey.class.getName(), next.getComponent().getClassName());

        // The survey is built from Start's own intent so it gets whatever extras Start passed.
        Survey survey = Robolectric.buildActivity(Survey.class, next).setup().get();
        Spinner types = survey.findViewById(R.id.userType);
        Spinner specialties = survey.findViewById(R.id.subSpecialty);
        // Item 1 of the type spinner is shown as "Medical student" and stored as "student"; item 1
        // of the specialty spinner is stored as "Cardiology".
        assertEquals(4, types.getAdapter().getCount());
        assertEquals("Medical student", types.getAdapter().getItem(1).toString());
        assertEquals(7, specialties.getAdapter().getCount());
        types.setSelection(1);
        specialties.setSelection(1);
        ((EditText) survey.findViewById(R.id.email)).setText("doctor@example.com");
        survey.findViewById(R.id.okButton).performClick();

        // The "{}" default makes a missing profile parse as an empty object, and getString then
        // throws, failing the test.
        JSONObject profile = new JSONObject(user.getString("survey", "{}"));
        assertEquals(user.getString("user_id", ""), profile.getString("id"));
        assertEquals("doctor@example.com", profile.getString("email"));
        assertEquals("5.0.21", profile.getString("version"));
        assertEquals("student", profile.getString("type"));
        assertEquals("Cardiology", profile.getString("specialty"));
        // survey_done is set at once on OK, while survey_sent only turns true after the background
        // send completes, hence the wait.
        assertTrue(user.getBoolean("survey_done", false));
        assertEquals(MainMenuActivity.class.getName(), shadowOf(survey).getNextStartedActivity().getComponent().getClassName());
        assertTrue(survey.isFinishing());
        TestSupport.waitFor(() -> user.getBoolean("survey_sent", false));
    }

    @Test
    public void doneSurveyIsResentInsteadOfShown() throws Exception {
        storeResults(5);
        // Its Base64 holds a '+', which the server reads as a space unless the query is encoded.
        user.edit().putString("survey", "{\"id\":\"android_1\",\"type\":\"doctor\",\"email\":\"\u017eana@example.com\"}")
                .putBoolean("survey_done", true).commit();

        // Because survey_done is true, the five results no longer lead to the survey; Start goes
        // to the main menu and sends the stored profile instead.
        Intent next = launch();

        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        TestSupport.waitFor(() -> user.getBoolean("survey_sent", false));
    }
}
