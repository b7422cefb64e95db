/*
 * Shows the account area: Facebook and Google sign-in buttons, a logout button, a loading view,
 * and a profile panel with the user's name and photo. The view is inflated and its three buttons
 * are handed to the parent class's initializeAuthenticationFragment. The overridden state hooks
 * then switch between the loading, login and profile views. Each hook shows one of them and hides
 * the other two.
 */
package com.norrerix.prognosis.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.norrerix.prognosis.R;
import com.squareup.picasso.Picasso;

public class ProfileAuthenticationFragment extends AuthenticationFragment {

	/**
	 * Kept from onCreateView because the state hooks change their visibility later, so those hooks
	 * rely on onCreateView having run first.
	 */
	private View content, loginContainer, profileContainer, loadingView;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		content = inflater.inflate(R.layout.fragment_authentication, container, false);

		loginContainer = content.findViewById(R.id.login_container); 
		profileContainer = content.findViewById(R.id.profile_container); 
		loadingView = content.findViewById(R.id.loading_view); 

		TextView facebookButton = (TextView)content.findViewById(R.id.facebook_button);
		TextView googleButton = (TextView)content.findViewById(R.id.google_button);
		TextView logoutButton = (TextView)content.findViewById(R.id.logout_button);
		
		initializeAuthenticationFragment(facebookButton, googleButton, logoutButton);
		
		return content;
		
    }

	@Override
	protected void loginStarted() {
		
		loadingView.setVisibility(View.VISIBLE);
		profileContainer.setVisibility(View.GONE);
		loginContainer.setVisibility(View.GONE);
		
	}
	
	@Override
	protected void loginFailed() {
		
		loadingView.setVisibility(View.GONE);
		profileContainer.setVisibility(View.GONE);
		loginContainer.setVisibility(View.VISIBLE);
		
	}

	@Override
	protected void userLoggedIn(FirebaseUser user) {
		loadingView.setVisibility(View.GONE);
		profileContainer.setVisibility(View.VISIBLE);
		loginContainer.setVisibility(View.GONE);
		TextView name = (TextView)content.findViewById(R.id.user_name);
		name.setText(user.getDisplayName());
		ImageView profileImage = (ImageView)content.findViewById(R.id.profile_image);
		// Picasso shows the default profile drawable until the photo at the user's URL has loaded
		// into the image view.
		Picasso.get().load(user.getPhotoUrl()).placeholder(R.drawable.preview_default_profile).into(profileImage);
	}

	@Override
	protected void userLoggedOut() {
		loadingView.setVisibility(View.GONE);
		loginContainer.setVisibility(View.VISIBLE);
		profileContainer.setVisibility(View.GONE);
	}

}
