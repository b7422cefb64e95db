/*
 * Shows the history text and examination image of the case held by PlayActivity. The image file is
 * looked up through NorreRixAPI from the case's examine-image value and loaded by Picasso.
 */
package com.norrerix.prognosis.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norrerix.api.NorreRixAPI;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.PlayActivity;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ClinicalsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clinical, container, false);

        PlayActivity activity = (PlayActivity)getActivity();

        TextView history = (TextView)view.findViewById(R.id.case_history);
        history.setText(activity.caseDetailed.getHistoryText());

        ImageView examineImage = (ImageView) view.findViewById(R.id.examine_image);
        File image = NorreRixAPI.getSharedInstance().getFile(activity.caseDetailed.getCaseExamineImage());

        // Picasso loads the file in the background and sets the image when it is ready; the view
        // is returned before that.
        Picasso.get().load(image).into(examineImage);
        return view;
    }
}
