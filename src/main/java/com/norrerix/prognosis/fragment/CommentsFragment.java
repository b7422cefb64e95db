/*
 * Lists the comments of the case held by ResultsActivity under a header, with a child
 * AddCommentFragment for posting. The comments are fetched on a background thread. The adapter is
 * then filled on the UI thread, the loader hidden, and the empty message shown if none came back.
 * After a post, the child calls setComments to replace the list.
 */
package com.norrerix.prognosis.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.ResultsActivity;
import com.norrerix.prognosis.adapter.CommentsAdapter;
import com.norrerix.prognosis.logic.model.CaseComment;

public class CommentsFragment extends Fragment {

    private CommentsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ResultsActivity activity = (ResultsActivity)getActivity();

        View view = inflater.inflate(R.layout.fragment_comments, container, false);
        final ListView commentsList = (ListView)view.findViewById(R.id.comments_list);
        final View commentsLoading = view.findViewById(R.id.comments_loading_indicator);
        final TextView emptyMessage = (TextView)view.findViewById(R.id.empty_message);

        commentsLoading.setVisibility(View.VISIBLE);

        adapter = new CommentsAdapter(this);

        // getCaseComments runs off the UI thread; its result is applied through runOnUiThread,
        // because views may only be changed on that thread.
        final Thread loadCommentsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final CaseComment[] comments = activity.caseDetailed.getCaseComments();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commentsLoading.setVisibility(View.GONE);

                        // The empty message is only ever shown here; setComments is what hides it
                        // again.
                        if (comments.length == 0) {
                            emptyMessage.setVisibility(View.VISIBLE);
                        }

                        adapter.setComments(comments);
                    }
                });
            }
        });
        loadCommentsThread.start();

        View header = inflater.inflate(R.layout.header_comments_list, commentsList, false);

        AddCommentFragment fragment = new AddCommentFragment();
        // Adding it through the child fragment manager is what lets AddCommentFragment reach this
        // fragment with getParentFragment.
        getChildFragmentManager().beginTransaction().add(R.id.add_comments_fragment, fragment).commit();

        // The header is added before setAdapter, which older Android versions require.
        commentsList.addHeaderView(header);
        commentsList.setAdapter(adapter);

        return view;
    }

    public void setComments(CaseComment[] comments) {
        adapter.setComments(comments);
        // This needs the view to exist, and unlike the first load it sets the empty message either
        // way.
        getView().findViewById(R.id.empty_message).setVisibility(comments.length == 0 ? View.VISIBLE : View.GONE);
    }
}
