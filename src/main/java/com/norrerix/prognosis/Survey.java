/*
 * Collects a user profile. Two spinners are filled from resource arrays, and the OK button calls
 * saveProfile. saveProfile stores the profile as JSON under "survey" and sets "survey_done" in the
 * same "user" preferences that Start checks. It then sends the profile through
 * CaseManager.sendSurvey and opens the main menu.
 */
package com.norrerix.prognosis;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.norrerix.prognosis.activity.MainMenuActivity;
import com.norrerix.stats.Analytics;

import org.json.JSONObject;

public class Survey extends Activity {

	Spinner subSpecialtySpinner;
	Spinner userTypesSpinner;
	ArrayAdapter<CharSequence> subSpecialty;
	String[] userTypeValues;
	
	// flurry
	@Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); 
	}

	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey);
		
		ArrayAdapter<CharSequence> userTypes = ArrayAdapter.createFromResource(this, R.array.userTypes, R.layout.spinner_layout);
		subSpecialty = ArrayAdapter.createFromResource(this, R.array.subSpecialty, R.layout.spinner_layout);
		// Parallel to R.array.userTypes: the spinner shows the labels, and saveProfile stores the
		// value at the same position.
		userTypeValues = getResources().getStringArray(R.array.userTypeValues);
		
		userTypesSpinner = (Spinner) findViewById(R.id.userType);
		userTypesSpinner.setAdapter(userTypes);

		subSpecialtySpinner = (Spinner) findViewById(R.id.subSpecialty);
		subSpecialtySpinner.setAdapter(subSpecialty);
		
		ImageButton okButton = (ImageButton) findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				saveProfile();
			}
		});
	}
	
	/**
	 * Returns the package's versionName, or "unknown" when the package lookup fails.
	 */
	public String getVersionName() {
		String s="unknown";
		try {
			ComponentName comp = new ComponentName(this, getClass());
			PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			s = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}
	
	protected void saveProfile() {
		EditText email = (EditText) findViewById(R.id.email);
		
		JSONObject profile = new JSONObject();
		try {
			profile.put("id", Analytics.USER);
			profile.put("email", email.getText());
			profile.put("version", getVersionName());
			profile.put("type", userTypeValues[userTypesSpinner.getSelectedItemPosition()]);
			// The specialty is stored as the displayed item, unlike the type, which is mapped to a
			// value first.
			profile.put("specialty", subSpecialtySpinner.getSelectedItem());
			
			String survey_results = profile.toString();
			SharedPreferences mPrefs = getSharedPreferences("user", MODE_PRIVATE);
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("survey", survey_results);
			ed.putBoolean("survey_done", true);
			// Committed before sendSurvey, which is given these same preferences to read the
			// stored profile.
			ed.commit();
			
			CaseManager.sendSurvey(mPrefs);
			
			Intent intent = new Intent(this, MainMenuActivity.class);
			startActivity(intent);
			
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
