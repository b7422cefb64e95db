// Stand-in for Firebase Remote Config (not served here): answers the defaults XML; fetch finds nothing new.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();

    /** The first call loads the app's defaults, so callers that never set them still read them. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
            instance.setDefaultsAsync(R.xml.remote_config_defaults);
        }
        return instance;
    }

    /** Reads the entries (key, value) of a defaultsMap XML resource. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        XmlResourceParser parser = PrognosisApp.getAppContext().getResources().getXml(resourceId);
        try {
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if ("value".equals(parser.getName()) && key != null) {
                    synchronized (values) {
                        values.put(key, parser.nextText());
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Unable to read the defaults", e);
        } finally {
            parser.close();
        }
        return Tasks.forResult(null);
    }

    /** There is no server: the fetch succeeds with nothing new. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        synchronized (values) {
            String value = values.get(key);
            return value == null ? "" : value;
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
