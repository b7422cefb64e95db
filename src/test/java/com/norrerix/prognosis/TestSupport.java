package com.norrerix.prognosis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrerix.api.NorreRixAPI;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.api.UserSyncAPI;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.UserSettings;
import com.norrerix.prognosis.logic.Utils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Shared test steps: the app's singletons outlive a test and keep the Application that made them,
 * so each test starts by forgetting them; background work is awaited by idling the main looper.
 */
public final class TestSupport {

    public static void resetSingletons() throws Exception {
        clear(NorreRixAPI.class, "sharedInstance");
        clear(PrognosisAPI.class, "sharedManager");
        clear(CasesList.class, "sharedManager");
        clear(UserSettings.class, "sharedInstance");
        clear(UserSyncAPI.class, "sharedInstance");
        clear(Analytics.class, "sharedManager");
        clear(com.norrerix.stats.Analytics.class, "sharedInstance");
        clear(FirebaseRemoteConfig.class, "instance");
        clear(Utils.class, "specialtyColors");
        clear(Utils.class, "specialtyTranslations");
        FirebaseAuth.getInstance().signOut();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Gives background threads time, running what they post to the main looper. */
    public static void settle(long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Settles until the condition holds, failing after twenty seconds. The app's clock moves with
     * the wait, so work posted with a delay (such as Picasso's batched results) arrives.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /** A registered user, so the dashboard does not redirect to the registration screen. */
    public static void register() {
        UserSettings.getSharedInstance().setUserProperties("doctor", "cardiology", "", "", "");
    }

    /** The one view under root whose text contains text, ignoring case; fails unless exactly one. */
    public static View findText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The first view under view (itself included) showing exactly text, or null. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
