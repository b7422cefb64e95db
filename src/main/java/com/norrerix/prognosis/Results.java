/*
 * Shows the outcome of one played case and records its score. onCreate reads the filename, the
 * score and two parallel boolean arrays from the intent extras. It writes the score to the
 * "results" preferences, then loads the case through CaseManager and adds one row per
 * investigation and per treatment. Investigation i reads slot i of both arrays and treatment i
 * reads slot i+4. Any failure while loading the case or building rows is only printed, and the
 * score text set earlier stays on screen.
 */
package com.norrerix.prognosis;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Results screen opened by Play. Shows the case name, the score and whether each scored item
 * (investigations in slots 0-3, treatments in slots 4-7) was handled right, and stores the score
 * in the "results" preferences under the case filename.
 */
public class Results extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results);

		Bundle params = getIntent().getExtras();
		String filename = params.getString("filename");
		boolean[] results = params.getBooleanArray("results");
		boolean[] choices = params.getBooleanArray("choices");
		int score = params.getInt("score");

		// The score is saved before the case is loaded, so it is kept even when the try block
		// below fails. A later score for the same filename replaces the earlier one.
		SharedPreferences.Editor ed = getSharedPreferences("results", MODE_PRIVATE).edit();
		ed.putInt(filename, score);
		ed.commit();

		((TextView) findViewById(R.id.results_score)).setText("Score: " + score + " / 8");

		try {
			JSONObject caseData = CaseManager.getCase(filename);
			((TextView) findViewById(R.id.results_name)).setText(caseData.getString("name"));

			LinearLayout items = (LinearLayout) findViewById(R.id.results_items);
			JSONArray investigations = caseData.getJSONArray("investigations");
			for(int i=0; i<investigations.length(); i++) {
				items.addView(resultRow(investigations.getJSONObject(i).getString("name"), choices[i], results[i]));
			}
			JSONArray treatments = caseData.getJSONArray("management");
			for(int i=0; i<treatments.length(); i++) {
				// Treatments are plain strings, unlike the investigation objects, and their flags
				// start at slot 4: treatment 0 uses choices[4] and results[4].
				items.addView(resultRow(treatments.getString(i), choices[i+4], results[i+4]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private TextView resultRow(String name, boolean chosen, boolean right) {
		TextView text = new TextView(this);
		// Example: right true, chosen false and name "ECG" give a check mark, then "ECG (not
		// chosen)", drawn in green.
		text.setText((right ? "\u2713 " : "\u2717 ") + name + (chosen ? " (chosen)" : " (not chosen)"));
		text.setTextColor(right ? Color.GREEN : Color.RED);
		return text;
	}
}
