// Stand-in for Firebase Analytics (not served here): logs each event and keeps the last ones.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    /** The last events as "name key=value ...", oldest first, for tests to read. */
    public static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());

    private static final String TAG = "FirebaseAnalytics";
    private static final int MAX_EVENTS = 100;
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Nothing reaches Firebase: the event text is only logged and kept, with the oldest dropped
     * once more than MAX_EVENTS (100) are held.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                event.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, event.toString());
        synchronized (loggedEvents) {
            loggedEvents.add(event.toString());
            if (loggedEvents.size() > MAX_EVENTS) {
                loggedEvents.remove(0);
            }
        }
    }

    /**
     * Only logged; the property is neither kept nor sent.
     */
    public void setUserProperty(String name, String value) {
        Log.i(TAG, "user property " + name + "=" + value);
    }

    public static class Param {
        public static final String CHARACTER = "character";
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String SCORE = "score";
        public static final String SEARCH_TERM = "search_term";
        public static final String SIGN_UP_METHOD = "sign_up_method";
        public static final String VALUE = "value";
    }

    public static class Event {
        public static final String POST_SCORE = "post_score";
        public static final String SEARCH = "search";
        public static final String SELECT_CONTENT = "select_content";
        public static final String SHARE = "share";
        public static final String SIGN_UP = "sign_up";
        public static final String VIEW_ITEM = "view_item";
        public static final String VIEW_ITEM_LIST = "view_item_list";
        public static final String VIEW_SEARCH_RESULTS = "view_search_results";
    }
}
