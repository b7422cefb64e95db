/*
 * Builds one user comment from its server JSON. A missing required key stops parsing, gets
 * reported to Crashlytics, and leaves every later field null.
 */
package com.norrerix.prognosis.logic.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class CaseComment {

    private String commentMongoID;
    private String commentUsername;
    private String commentText;
    private long commentTime;
    private String commentUserProfileImage;
    private String commentUserID;

    public CaseComment(JSONObject commentJson) {

        try {
            // The comment ID is nested: {"_id":{"$id":"x"}} yields "x".
            this.commentMongoID = commentJson.getJSONObject("_id").getString("$id");
            this.commentUsername = commentJson.getString("user_name");
            this.commentText = commentJson.getString("comment");
            this.commentTime = commentJson.getLong("added_time");

            // These optional keys have fallbacks, but they are read after the required ones. A
            // failure above therefore leaves them null rather than at their fallback values.
            this.commentUserID = commentJson.optString("user_id", "Invalid_User_ID");
            this.commentUserProfileImage = commentJson.optString("user_profile_image", "");

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public String getCommentUsername() { return commentUsername; }
    public String getCommentText() { return commentText; }
    public long getCommentTime() { return commentTime; }
    public String getCommentUserProfileImage() { return commentUserProfileImage; }
    public String getCommentUserID() { return commentUserID; }
    public String getCommentMongoID() { return commentMongoID; }
}
