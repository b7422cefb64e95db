/*
 * Parses one dashboard message from JSON, including an optional email or link action, and records
 * whether the user has read it. Read state is stored in the "messages" SharedPreferences, with the
 * message ID itself as the key. The action stays DASHBOARD_MESSAGE_ACTION_NONE unless a recognised
 * action object is present.
 */
package com.norrerix.prognosis.logic.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrerix.prognosis.PrognosisApp;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class DashboardMessage implements Serializable {

    private long messageTime;
    private String messageText;

    /**
     * The three constants are the only values messageAction takes. Which getters are meaningful
     * depends on it: the email fields for EMAIL, getLink for LINK.
     */
    private int messageAction = DASHBOARD_MESSAGE_ACTION_NONE;
    public static final int DASHBOARD_MESSAGE_ACTION_NONE = 0;
    public static final int DASHBOARD_MESSAGE_ACTION_EMAIL = 1;
    public static final int DASHBOARD_MESSAGE_ACTION_LINK = 2;

    private String messageID;
    private String emailAddress;
    private String emailSubject;
    private String emailText;
    private String link;

    private static String MESSAGES_PREFERENCES_NAME = "messages";

    /**
     * constructor
     */
    public DashboardMessage(JSONObject messageJson) {

        try {
            this.messageID = messageJson.getString("id");
            // Time is stored in seconds since the epoch and converted in getMessageTime.
            this.messageTime = messageJson.getLong("time");
            this.messageText = messageJson.getString("message");

            // optJSONObject returns null when "action" is absent or not an object, so the message
            // keeps no action. A present action with no "type" throws and is caught, again leaving
            // no action.
            JSONObject action = messageJson.optJSONObject("action");
            if( action != null) {

                String type = action.getString("type");
                // An unrecognised type matches no case, so the action stays none and the email and
                // link fields stay null.
                switch(type) {

                    case "email":
                        messageAction = DASHBOARD_MESSAGE_ACTION_EMAIL;
                        emailAddress = action.optString("email", "");
                        emailSubject = action.optString("subject", "");
                        emailText = action.optString("text", "");
                        break;

                    case "link":
                        messageAction = DASHBOARD_MESSAGE_ACTION_LINK;
                        link = action.optString("link");
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Public Methods
    public Date getMessageTime() { return new Date(messageTime * 1000); }
    public String getMessageText() { return messageText; }
    public int getMessageAction() { return messageAction; }

    /**
     * apply() persists asynchronously; isRead sees the change at once through the in-memory
     * preferences.
     */
    public void markAsRead() {

        SharedPreferences preferences = PrognosisApp.getAppContext()
                .getSharedPreferences(MESSAGES_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(messageID, true);

        editor.apply();
    }
    public boolean isRead() {

        SharedPreferences preferences = PrognosisApp.getAppContext()
                .getSharedPreferences(MESSAGES_PREFERENCES_NAME, Context.MODE_PRIVATE);

        return preferences.getBoolean(messageID, false);
    }
    public String getMessageID() { return messageID; }
    public String getLink() { return link; }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public String getEmailText() { return emailText; }
}
