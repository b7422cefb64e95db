/*
 * Lists the comments on a case in a ListView adapter and lets the author of a comment delete it.
 * getView reuses row views through a holder stored as the view tag and fills each row from the
 * comment at that position. A tap on delete sends the comment's ID to the API along with a Handler
 * that receives progress messages. On success, the array the API returns replaces the whole list.
 */
package com.norrerix.prognosis.adapter;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.fragment.CommentsFragment;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.model.CaseComment;
import com.squareup.picasso.Picasso;

public class CommentsAdapter extends BaseAdapter {
    private CommentsFragment commentsFragment;

    private CaseComment[] comments = new CaseComment[0];
    /**
     * Read once, at construction. A comment counts as the user's own when its user ID equals this
     * user's UID; when no one is signed in, no comment does.
     */
    private FirebaseUser currentUser;

    public CommentsAdapter(CommentsFragment commentsFragment) {
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        this.commentsFragment = commentsFragment;
    }

    public void setComments(CaseComment[] comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.length;
    }

    @Override
    public CaseComment getItem(int position) {
        return comments[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs do not stay the same across setComments calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CaseComment caseComment = getItem(position);
        CommentViewHolder holder;
        // A new row stores its holder in the tag; a recycled row reads it back below.
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
            holder = new CommentViewHolder(convertView);
            convertView.setTag(holder);
        }
        holder = (CommentViewHolder)convertView.getTag();

        // The delete listener reads mongoID at click time, so updating it on every bind keeps a
        // recycled row deleting the comment it now shows.
        holder.mongoID = caseComment.getCommentMongoID();
        holder.username.setText(caseComment.getCommentUsername());
        holder.commentText.setText(caseComment.getCommentText());
        holder.commentTime.setText(DateUtils.getRelativeTimeSpanString(caseComment.getCommentTime() * 1000L));
        // If the image load throws, the default profile image is set directly; otherwise that
        // image is only the placeholder while loading.
        try {
            Picasso.get().load(caseComment.getCommentUserProfileImage()).placeholder(R.drawable.preview_default_profile).into(holder.userImage);
        } catch(Exception e) {
            holder.userImage.setImageResource(R.drawable.preview_default_profile);
        }

        // if this is the user that created the comment, show delete
        if(currentUser != null && caseComment.getCommentUserID().equals(currentUser.getUid())) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        // A recycled row may still show the spinner from a delete on its previous comment, so it
        // is hidden on every bind.
        holder.loadingView.setVisibility(View.GONE);

        return convertView;
    }

    private class CommentViewHolder {
        String mongoID;
        ImageView userImage;
        TextView username, commentText, commentTime, deleteButton;
        View loadingView;

        public CommentViewHolder(View view) {
            userImage = view.findViewById(R.id.user_image);
            username = view.findViewById(R.id.username);
            commentText = view.findViewById(R.id.comment_text);
            commentTime = view.findViewById(R.id.comment_time);
            deleteButton = view.findViewById(R.id.delete_button);
            loadingView = view.findViewById(R.id.loading_view);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Created on the click's thread, so the API's messages are handled on the UI
                    // thread's looper. arg1 carries the stage, and on success obj carries the
                    // refreshed comment array.
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if(message.arg1 == PrognosisAPI.COMMENT_ACTION_STARTED) {
                                loadingView.setVisibility(View.VISIBLE);
                            }
                            else if(message.arg1 == PrognosisAPI.COMMENT_ACTION_FAILED) {
                                loadingView.setVisibility(View.GONE);
                                Toast.makeText(PrognosisApp.getAppContext(), PrognosisApp.getAppContext().getString(R.string.error_unable_to_delete), Toast.LENGTH_LONG).show();
                            }
                            else if(message.arg1 == PrognosisAPI.COMMENT_ACTION_SUCCESS) {
                                Analytics.getSharedInstance().deleteComment();
                                CaseComment[] newComments = (CaseComment[])message.obj;
                                // Replacing the array also calls notifyDataSetChanged, which
                                // rebinds the rows and so hides the spinner.
                                setComments(newComments);
                            }

                            return true;
                        }
                    });
                    PrognosisAPI.getSharedInstance().deleteComment(mongoID, handler);
                }
            });
        }
    }
}
