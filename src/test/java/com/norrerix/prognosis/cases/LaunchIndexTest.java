/*
 * Checks how the dashboard treats the stored cases index across launches. The first launch waits
 * until the app records its last API call, after which the index holds case 107_en from the
 * server. A second launch keeps that index. After the index file is deleted, a third launch
 * restores the bundled copy, which has 106_en but not 107_en.
 */
package com.norrerix.prognosis.cases;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrerix.api.NorreRixAPI;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.prognosis.activity.DashboardActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Launch rule: a later launch keeps the refreshed index, but copies the bundled one again when the
 * index file is missing.
 */
@RunWith(AppTestRunner.class)
public class LaunchIndexTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.register();
    }

    private static JSONObject index() throws Exception {
        return NorreRixAPI.getSharedInstance().readJSONObject(PrognosisAPI.CASES_FILE);
    }

    @Test
    public void laterLaunchesKeepTheIndexUnlessItIsMissing() throws Exception {
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // The last_api_call key in api_settings shows that the refresh from the case server has
        // finished.
        TestSupport.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("api_settings", 0).contains("last_api_call"));
        assertTrue(index().has("107_en"));

        Robolectric.buildActivity(DashboardActivity.class).setup();
        assertTrue(index().has("107_en"));
        assertFalse(index().has("106_en"));

        // Deleting the file is what makes the next launch copy the bundled index again.
        NorreRixAPI.getSharedInstance().getFile(PrognosisAPI.CASES_FILE).delete();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        assertTrue(index().has("106_en"));
        assertFalse(index().has("107_en"));
    }
}
