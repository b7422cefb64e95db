/*
 * Lets the user post a comment on the case shown in ResultsActivity, inside a CommentsFragment
 * parent. onCreateView copies the case ID, language and score from the activity, wires the post
 * button and hands the sign-in buttons to the AuthenticationFragment base. The four overridden
 * sign-in methods switch between the sign-in container and the loading view. Posting goes through
 * PrognosisAPI with a Handler that gets a status code in arg1. Started shows the loader, and
 * failed hides it and shows a toast. Success logs analytics, gives the returned comments to the
 * parent, clears the input and hides the keyboard.
 */
package com.norrerix.prognosis.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseUser;
import com.norrerix.api.PrognosisAPI;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.ResultsActivity;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.model.CaseComment;

public class AddCommentFragment extends AuthenticationFragment {

    /**
     * caseID, caseLang and score are read once when the view is created and reused for the post
     * and its analytics event.
     */
    private String caseID;
    private String caseLang;
    private int score;

    private EditText commentsText;
    private View loginContainer;
    private View loadingView;
    private View addCommentButton;
    private CommentsFragment commentsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ResultsActivity activity = (ResultsActivity)getActivity();
        caseID = activity.caseDetailed.getCaseID();
        caseLang = activity.caseDetailed.getCaseLanguage();
        score = activity.caseDetailed.getScore();

        // This fragment must be a child of CommentsFragment, since the cast fails otherwise.
        // CommentsFragment adds it through its child fragment manager.
        commentsFragment = (CommentsFragment)getParentFragment();

        View view = inflater.inflate(R.layout.fragment_add_comment, container, false);

        View facebookButton = view.findViewById(R.id.facebook_button);
        View googleButton = view.findViewById(R.id.google_button);

        commentsText = (EditText)view.findViewById(R.id.comment_input);

        addCommentButton = view.findViewById(R.id.add_comment_button);
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment();
            }
        });

        loginContainer = view.findViewById(R.id.authentication_container);
        loadingView = view.findViewById(R.id.loading_view);

        // The buttons are handed to the base class; the overrides below set the sign-in and
        // loading views for each sign-in state.
        initializeAuthenticationFragment(facebookButton, googleButton, null);

        return view;
    }

    private void addComment() {
        // Handler(Callback) binds to the calling thread's Looper, which is the UI thread because
        // addComment runs from a click. Each status message therefore updates views on that
        // thread.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // arg1 carries the status code; only the success message is read for a payload, in
                // obj.
                if (message.arg1 == PrognosisAPI.COMMENT_ACTION_STARTED) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                else if (message.arg1 == PrognosisAPI.COMMENT_ACTION_FAILED) {
                    loadingView.setVisibility(View.GONE);

                    // A fragment no longer attached (the user left the screen) has no context for
                    // the message.
                    if (isAdded()) {
                        Toast.makeText(getContext(), getString(R.string.error_unable_to_post), Toast.LENGTH_LONG).show();
                    }
                }
                else if (message.arg1 == PrognosisAPI.COMMENT_ACTION_SUCCESS) {
                    // The event is logged before the view check, so it is counted even if the user
                    // has already left.
                    Analytics.getSharedInstance().addComment(caseID, caseLang, score);

                    // The user may have left the screen, or its tab, while the post ran. Its views
                    // are then gone and the comments are loaded again when it is shown.
                    if (getView() == null) {
                        return true;
                    }

                    // On success, obj holds the case's comments as returned by the API, and the
                    // parent's list is replaced with them.
                    CaseComment[] comments = (CaseComment[])message.obj;
                    commentsFragment.setComments(comments);

                    loadingView.setVisibility(View.GONE);

                    commentsText.setText("");

                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The window token of the input field identifies which window's keyboard to
                    // close.
                    imm.hideSoftInputFromWindow(commentsText.getWindowToken(), 0);
                }

                return true;
            }
        });

        // The text is sent exactly as typed, and every post builds a new Handler.
        PrognosisAPI.getSharedInstance().addCaseComment(caseID, caseLang, commentsText.getText().toString(), handler);
    }

    /**
     * Sign-in in progress hides the sign-in buttons and shows the loader in their place.
     */
    @Override
    protected void loginStarted() {
        loginContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loginFailed() {
        // A failed sign-in brings the buttons back so the user can try again.
        loginContainer.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void userLoggedIn(FirebaseUser user) {
        // A signed-in user sees neither the sign-in buttons nor the loader.
        loginContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void userLoggedOut() {
        loginContainer.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }
}
