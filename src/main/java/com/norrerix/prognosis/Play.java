/*
 * Runs one clinical case screen. onCreate loads the case JSON named by the "filename" extra
 * through CaseManager. It fills the history text, the examination image, a table of investigations
 * with perform buttons and a table of management options with Yes/No toggles, and wires the five
 * bottom buttons. Four of those buttons switch between the four case views through changeView, and
 * the fifth asks for confirmation before calling showResults. Investigations and treatments share
 * the eight-slot selectedOptions array, which showResults scores against the case's "correct" list
 * before handing the outcome to the Results screen.
 */
package com.norrerix.prognosis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.flurry.android.FlurryAgent;
import com.norrerix.stats.Analytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class Play extends Activity implements AdWhirlLayout.AdWhirlInterface {

	/**
	 * Indexes 0–3 are the tab buttons that pair with caseViews and the drawable arrays; index 4 is
	 * the finish button, which has no view of its own.
	 */
	private ImageButton[] bottomButtons;
	private Drawable[] activeButtons;
	private Drawable[] inactiveButtons;
	private ViewGroup[] caseViews;
	private ImageButton[] investigationButtons;
	private ToggleButton[] treatmentButtons;
	private TableLayout investigationsTable;
	private TableLayout treatmentsTable;

	private String filename;
	private JSONObject caseData;

	/**
	 * Eight answer flags scored by showResults: investigation i uses slot i and treatment i uses
	 * slot i+4, with the array fixed at eight slots.
	 */
	private boolean[] selectedOptions;
	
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
		setContentView(R.layout.play);

		AdWhirlTargeting.setKeywords(getString(R.string.keywords));
		AdWhirlLayout adWhirlLayout1 = (AdWhirlLayout) findViewById(R.id.adwhirl_layout1);
		AdWhirlLayout adWhirlLayout2 = (AdWhirlLayout) findViewById(R.id.adwhirl_layout2);

		int dwidth = getResources().getDisplayMetrics().widthPixels;
		// 52 is in dp; multiplying by density gives pixels, e.g. 52 × 1.5 = 78 px on a 1.5-density
		// screen, and the int cast truncates any fraction.
		int dheight = 52;
		final float density = getResources().getDisplayMetrics().density;
		
		adWhirlLayout1.setAdWhirlInterface(this);
		adWhirlLayout1.setMaxWidth(dwidth);
		adWhirlLayout1.setMaxHeight((int) (dheight * density));
		
		adWhirlLayout2.setAdWhirlInterface(this);
		adWhirlLayout2.setMaxWidth(dwidth);
		adWhirlLayout2.setMaxHeight((int) (dheight * density));

		investigationsTable = (TableLayout) findViewById(R.id.investigations);
		treatmentsTable = (TableLayout) findViewById(R.id.treatments);
		
		bottomButtons = new ImageButton[5];
		bottomButtons[0] = (ImageButton) findViewById(R.id.historyButton);
		bottomButtons[1] = (ImageButton) findViewById(R.id.examineButton);
		bottomButtons[2] = (ImageButton) findViewById(R.id.investigationsButton);
		bottomButtons[3] = (ImageButton) findViewById(R.id.treatmentsButton);
		bottomButtons[4] = (ImageButton) findViewById(R.id.finishButton);
		
		caseViews = new ViewGroup[4];
		caseViews[0] = (ViewGroup) findViewById(R.id.historyView);
		caseViews[1] = (ViewGroup) findViewById(R.id.examineView);
		caseViews[2] = (ViewGroup) findViewById(R.id.investigationsView);
		caseViews[3] = (ViewGroup) findViewById(R.id.treatmentsView);
		
		activeButtons = new Drawable[5];
		inactiveButtons = new Drawable[5];
		
		selectedOptions = new boolean[8];
		
		// Drawables are looked up by name rather than through R constants: for i = 0 the names are
		// drawable/button_1_clicked and drawable/button_1, so each of the five buttons needs both
		// resources.
		for(int i=0; i<bottomButtons.length; i++) {		
			String drawId = "drawable/button_"+(i+1)+"_clicked";
			activeButtons[i] = getResources().getDrawable(getResources().getIdentifier(drawId, null, getPackageName()));
			drawId = "drawable/button_"+(i+1);
			inactiveButtons[i] = getResources().getDrawable(getResources().getIdentifier(drawId, null, getPackageName()));
			
			// Every bottom button hands its view id to changeView, which tells the buttons apart
			// only by comparing ids.
			bottomButtons[i].setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					changeView(v.getId());
					
				}
			});
		}
		
		TableRow.LayoutParams laperform = new TableRow.LayoutParams();
		laperform.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		
		TableRow.LayoutParams latoggle = new TableRow.LayoutParams();
		latoggle.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		
		TableRow.LayoutParams laText = new TableRow.LayoutParams();
		laText.gravity = Gravity.CENTER_VERTICAL;
		laText.weight = 1;
		
		// One params object is shared by every row of both tables.
		TableLayout.LayoutParams la = new TableLayout.LayoutParams();
		la.width = TableLayout.LayoutParams.FILL_PARENT;
		la.height = TableLayout.LayoutParams.WRAP_CONTENT;
		la.leftMargin = 10;
		la.bottomMargin = 7;
		
				
		Bundle params = getIntent().getExtras();
		filename = params.getString("filename");
				
		// The same filename is forwarded to Results when the case ends.
		caseData = CaseManager.getCase(filename);
		
		// A missing key or JSON error stops the rest of the setup at that point and is only
		// printed, so the tables after it can stay empty.
		try {
			Analytics.sendPlay(caseData.getString("name"));
			
			TextView name = (TextView) findViewById(R.id.caseName);
			name.setText(caseData.getString("name"));

			TextView history_text = (TextView) findViewById(R.id.historyText);
			history_text.setText(caseData.getString("history_text"));
			
			try {
				ImageView examine_image = (ImageView) findViewById(R.id.examineImage);
				BitmapDrawable bm = new BitmapDrawable(CaseManager.PATH+caseData.getString("examine_image"));
				Matrix matrix = new Matrix();
				matrix.postScale(1f, 325f/480f);
				// Crops a 320×325 region starting 65 px down, then scales its height by 325/480: 325 ×
				// 325/480 ≈ 220, giving about 320×220. The source must be at least 320 wide and 390
				// tall. Otherwise the image stays empty and the tables below are still filled.
				Bitmap resizedBitmap = Bitmap.createBitmap(bm.getBitmap(), 0, 65, 320, 325, matrix, true);
				examine_image.setImageBitmap(resizedBitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// investigations
			final JSONArray investigations = caseData.getJSONArray("investigations");
			investigationButtons = new ImageButton[investigations.length()];
			
			for(int i=0; i<investigations.length(); i++) {
				selectedOptions[i]=false;
				
				TableRow row = new TableRow(this);
				TextView text = new TextView(this);
				text.setTextColor(Color.WHITE);
				text.setText(investigations.getJSONObject(i).getString("name"));
				text.setLayoutParams(laText);
				row.addView(text);
				
				investigationButtons[i] = new ImageButton(this);
				
				investigationButtons[i].setImageResource(R.drawable.perform);
				
				investigationButtons[i].setPadding(0, 0, 0, 0);
				investigationButtons[i].setBackgroundColor(Color.TRANSPARENT);
				investigationButtons[i].setLayoutParams(laperform);
				row.addView(investigationButtons[i]);

				// Copied into a final local so each listener keeps its own row index instead of
				// the loop variable.
				final int index = i;
				investigationButtons[i].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							showInvestigation(index, investigations.getJSONObject(index));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				row.setLayoutParams(la);
				
				investigationsTable.addView(row);
			}
			
			// treatments
			JSONArray treatments = caseData.getJSONArray("management");
		    treatmentButtons = new ToggleButton[treatments.length()];
			
			for(int i=0; i<treatments.length(); i++) {
				TableRow row = new TableRow(this);
				TextView text = new TextView(this);
				text.setTextColor(Color.WHITE);
				text.setText(treatments.getString(i));
				text.setLayoutParams(laText);
				row.addView(text);
				
				treatmentButtons[i] = new ToggleButton(this); 
				treatmentButtons[i].setLayoutParams(latoggle);
				treatmentButtons[i].setTextOn("Yes");
				treatmentButtons[i].setTextOff("No");
				treatmentButtons[i].setText("No");
				treatmentButtons[i].setTextSize(10);
				row.addView(treatmentButtons[i]);
				row.setLayoutParams(la);
				row.setPadding(10, 0, 10, 0);
				treatmentsTable.addView(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void adWhirlGeneric() {
	}

	/**
	 * Shows one investigation's result in a dialog and marks it as performed. optString gives an
	 * empty string when "image" is absent or empty, so those investigations show their "text", and
	 * the others load an image file from CaseManager.PATH. The button icon and the selectedOptions
	 * flag change even when filling the dialog fails, because that failure is caught first;
	 * reopening keeps the flag true.
	 */
	protected void showInvestigation(int investigationIndex, JSONObject investigationData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Play.this);
		
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.investigation, (ViewGroup) findViewById(R.id.investigationDialogRoot));
		try {
			ImageView img = (ImageView) layout.findViewById(R.id.investigationResultImage);
			if(investigationData.optString("image").equals("")) {
				TextView t = (TextView) layout.findViewById(R.id.investigationResultText);
				t.setText(investigationData.getString("text"));
				t.setVisibility(View.VISIBLE);
			} else {
				img.setImageURI(new Uri.Builder().path(CaseManager.PATH+investigationData.getString("image")).build());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		builder.setView(layout);
		AlertDialog d = builder.create();
		d.show();
		
		investigationButtons[investigationIndex].setImageResource(R.drawable.view_result);
		selectedOptions[investigationIndex] = true;
	}

	protected void changeView(int buttonClicked) {
		
		if(buttonClicked == bottomButtons[4].getId()) {
			new AlertDialog.Builder(Play.this)
			.setMessage("Are you really finished?")
		    .setPositiveButton("Yes", 
		        		new DialogInterface.OnClickListener() {
		            
		            public void onClick(DialogInterface dialog, int which) {
		            	showResults();
		            }
		        }).setNegativeButton("No", null).show();
			
		} else {
			// Stops before the finish button because caseViews has four entries; exactly one view
			// stays visible and its button shows the clicked drawable.
			for(int i=0; i<bottomButtons.length-1; i++) {
				if(bottomButtons[i].getId() == buttonClicked) {
					bottomButtons[i].setImageDrawable(activeButtons[i]);
					caseViews[i].setVisibility(View.VISIBLE);
				} else {
					bottomButtons[i].setImageDrawable(inactiveButtons[i]);
					caseViews[i].setVisibility(View.GONE);
				}
			}
		}
	}

	protected void showResults() {
		try {
			JSONArray correctChoices = caseData.getJSONArray("correct");
			
			// The toggle states are read only here, so switching tabs never loses them.
			for(int i=0; i<treatmentButtons.length; i++) {
				selectedOptions[i+4] = treatmentButtons[i].isChecked();
			}
			
			int score=0;
			
			boolean[] results = new boolean[8];
			// Per slot: chosen essential or relevant +1; chosen irrelevant 0; chosen anything else
			// −1; skipped essential −1; skipped relevant 0; skipped irrelevant or anything else
			// +1. results[i] is true only for chosen essential or relevant and for skipped
			// irrelevant or other, and the score ranges from −8 to 8.
			for(int i=0; i<8; i++) {
				String correct = correctChoices.getString(i);
				boolean positiveResult = true;
				if(selectedOptions[i]) {
					if(correct.equals("essential")) {
						score++;
					} else if(correct.equals("relevant")) {
						score++;
					} else if(correct.equals("irrelevant")) {
						positiveResult = false;
					} else {
						score--;
						positiveResult = false;
					}
				} else {
					// option not selected
					if(correct.equals("essential")) {
						score--;
						positiveResult = false;
					} else if(correct.equals("relevant")) {
						positiveResult = false;
					} else if(correct.equals("irrelevant")) {
						score++;
					} else {
						score++;
					}
				}
				results[i] = positiveResult;
			}
			
			// send case stats
			String answer = "poorly";
			// Example: six +1 slots, one skipped essential (−1) and one skipped relevant (0) give
			// 5, which is above 3 but below 7, so the answer is "satisfactorily".
			if(score>=7) {
				answer = "very well";
			} else if(score>3) {
				answer = "satisfactorily";
			}
			
			Analytics.sendResults(caseData.getString("name"), answer);
			
			// go to results screen
			Intent intent = new Intent(this, Results.class);
			intent.putExtra("filename", filename);
			intent.putExtra("results", results);
			intent.putExtra("choices", selectedOptions);
			intent.putExtra("score", score);
			startActivity(intent);
			
			// finish removes this case screen, so Back from Results does not return to it.
			finish();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
