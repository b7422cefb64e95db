/*
 * Builds the results screen for a played case: a star rating and matching text from the score, and
 * a row for each investigation and management option showing whether it was performed and whether
 * that was right. It also shows a hidden analysis section, a replay button and up to four share
 * buttons. The case and detailed case are copied from the results activity into fields because the
 * share templates are filled from them later. Sharing logs the network to analytics, then opens
 * the Facebook dialog or a send chooser.
 */
package com.norrerix.prognosis.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.activity.PlayActivity;
import com.norrerix.prognosis.activity.ResultsActivity;
import com.norrerix.prognosis.logic.Analytics;
import com.norrerix.prognosis.logic.model.Case;
import com.norrerix.prognosis.logic.model.CaseDetailed;

public class ResultsFragment extends Fragment {

	/**
	 * Lives on the fragment instance, so if the view is rebuilt for the same instance the analysis
	 * opens at once instead of waiting for the button.
	 */
	private boolean isAnalysisExpanded = false;
	private View analysisContainer, analysisButton, playAgainButton;
	private int[] shareButtons = {
		R.id.share_button_1,
		R.id.share_button_2,
		R.id.share_button_3,
		R.id.share_button_4,
	};
	/**
	 * Candidate services in the order they are offered; a share button's tag holds its index into
	 * this array.
	 */
	private int[] shareActions = {
		R.drawable.share_facebook,
		R.drawable.share_whatsapp,
		R.drawable.share_viber,
		R.drawable.share_twitter,
		R.drawable.share_google,
		R.drawable.share_other,
	};

	private CaseDetailed caseDetailed;
	private Case theCase;

	@Override
    public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState
	) {
		
		final ResultsActivity activity = (ResultsActivity)getActivity();

		theCase = activity.theCase;
		caseDetailed = activity.caseDetailed;
    	
    	View view = inflater.inflate(R.layout.fragment_results, container, false);
		
		final ScrollView resultsScrollview = (ScrollView)view.findViewById(R.id.results_scrollview);
		analysisContainer = view.findViewById(R.id.analysis_container);
		analysisButton = view.findViewById(R.id.view_analysis);
		
		if (isAnalysisExpanded) {
			
			expandAnalysis();
			
		} else {
			
			analysisButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					expandAnalysis();
					
					// Posted so the scroll runs after the now visible analysis is laid out;
					// scrolling at once would stop at the old bottom.
					resultsScrollview.post(new Runnable() {
						@Override
						public void run() {
							resultsScrollview.fullScroll(View.FOCUS_DOWN);
						}
					});
				}
			});
			
		}
		
		playAgainButton = view.findViewById(R.id.play_again);
		playAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(activity, PlayActivity.class);
				i.putExtra(Case.INTENT_EXTRA_CASE, activity.theCase);
				startActivity(i);
				activity.finish();
			}
		});
		
		ViewGroup ratingContainer = (ViewGroup)view.findViewById(R.id.rating_container);
		// Checks the first starCount children of the rating container, which must be CheckBoxes; a
		// rating of 2 checks the first two stars.
		int starCount = CaseDetailed.getRatingForScore(activity.caseDetailed.getScore());
		for (int i=0; i<starCount; i++) {
			((CheckBox) ratingContainer.getChildAt(i)).setChecked(true);
		}
		
		TextView title = (TextView)view.findViewById(R.id.result_title);
		TextView description = (TextView)view.findViewById(R.id.result_description);
		
		// When results are shown directly rather than after play, the rating text gives way to a
		// prompt to play from the start, and the analysis cannot be opened.
		if (activity.isShowingResultsDirectly()) {

			description.setText(getString(R.string.play_from_start));
			title.setText("");
			analysisButton.setVisibility(View.GONE);
			
		} else {
			
			switch (starCount) {
				case 0:
					title.setText(R.string.results_title_rating_0);
					description.setText(R.string.results_description_rating_0);
					// Rating 0 ends up showing the rating 1 texts
					title.setText(R.string.results_title_rating_1);
					description.setText(R.string.results_description_rating_1);
					break;

				case 1:
					title.setText(R.string.results_title_rating_1);
					description.setText(R.string.results_description_rating_1);
					break;
					
				case 2:
					title.setText(R.string.results_title_rating_2);
					description.setText(R.string.results_description_rating_2);
					break;
					
				case 3:
					title.setText(R.string.results_title_rating_3);
					description.setText(R.string.results_description_rating_3);
					break;
					
			}
			
		}
		
		CaseDetailed.CaseInvestigation[] investigations = activity.caseDetailed.getCaseInvestigations();
		
		// This layout has four rows each for investigations and management, so each array from the
		// case must hold at most four entries.
		int[] investigationIDs = { R.id.investigation_1, R.id.investigation_2, R.id.investigation_3, R.id.investigation_4 };
		
		for (int i=0; i<investigations.length; i++) {
			setRow(
				view.findViewById(investigationIDs[i]),
				investigations[i].getName(),
				investigations[i].isPerformed(),
				investigations[i].isCorrect()
			);
		}
		
		
		CaseDetailed.CaseManagement[] management = activity.caseDetailed.getCaseManagement();
		
		int[] managementIDs = { R.id.management_1, R.id.management_2, R.id.management_3, R.id.management_4 };
		
		for (int i=0; i<management.length; i++) {
			setRow(
				view.findViewById(managementIDs[i]),
				management[i].getName(),
				management[i].isPerformed(),
				management[i].isCorrect()
			);
		}
		
		loadShareButtons(view);

		
		return view;
		
    }
	
	/**
	 * Fills one result row with the title and a performed or not performed label. It shows a green
	 * check when the choice was correct and a red cross when it was not.
	 */
	private void setRow(View view, String title, boolean performed, boolean correct) {
		
		TextView name = (TextView)view.findViewById(R.id.result_row_name);
		TextView choice = (TextView)view.findViewById(R.id.result_row_choice);
		ImageView status = (ImageView)view.findViewById(R.id.result_row_status);
		
		name.setText(title);
		if (performed) {
			choice.setText(getString(R.string.performed));
		} else {
			choice.setText(getString(R.string.not_performed));
		}
		
		if (correct) {
			status.setImageResource(R.drawable.check_green);
		} else {
			status.setImageResource(R.drawable.x_red);
		}
		
	}
	
	private void expandAnalysis() {
		
		isAnalysisExpanded = true;
		
		analysisButton.setVisibility(View.GONE);
		analysisContainer.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * A package counts as installed when the package manager can look it up; NameNotFoundException
	 * means it is absent.
	 */
	private boolean isAppInstalled(String packageName) {
		PackageManager pm = getActivity().getPackageManager();
	    boolean app_installed;
	    try {
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed;
	}

	/**
	 * Only WhatsApp and Viber are looked up on the device. Facebook, Google, Twitter and the
	 * generic option are always offered, and an unknown icon never is.
	 */
	private boolean isServiceInstalled(int iconID) {
		
		switch (iconID) {
			case R.drawable.share_facebook:
				return true;
				
			case R.drawable.share_whatsapp:
				return (isAppInstalled("com.whatsapp")) ? true : false;
			
			case R.drawable.share_viber:
				return (isAppInstalled("com.viber")) ? true : false;
				
			case R.drawable.share_google:
				return true;
				
			case R.drawable.share_twitter:
				return true;
				
			case R.drawable.share_other:
				return true;
				
			default:
				return false;
				
		}
	}

	/**
	 * Walks shareActions and puts each available service into the next free slot. Once three slots
	 * are filled, i jumps so the next pass reaches the last entry, the generic option, which takes
	 * the fourth slot. Example with WhatsApp absent: Facebook, Viber and Twitter fill slots 0 to
	 * 2, so i becomes 4, i++ gives 5, and the generic option lands in slot 3.
	 */
	private void loadShareButtons(View view) {
		
		int index = 0;
		for (int i=0; i<shareActions.length; i++) {
			ImageView shareButton = (ImageView)view.findViewById(shareButtons[index]);
			if (isServiceInstalled(shareActions[i])) {
				shareButton.setImageResource(shareActions[i]);
				// The tag is the index into shareActions, which shareClicked reads back to pick
				// the service.
				shareButton.setTag(i);
				index++;
			}
			if (index == 3) {
				i = shareActions.length-2;
			}
		}

		// All four slots share the same listener; the service is told apart by the button's tag.
		for (int i=0; i<shareButtons.length; i++) {
			ImageView shareButton = (ImageView)view.findViewById(shareButtons[i]);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shareClicked(view);
				}
			});
		}
		
	}

	/**
	 * Replaces each {$...} placeholder in a remote template with case data, the score and a
	 * newline. {$caseURL} is resolved only when present, because it calls getShareURL, which runs
	 * this method on the share_url template. The rating word follows the star count: 0 or 1 gives
	 * poorly, 2 satisfactorily, 3 well, and anything else gives an empty word.
	 */
	private String convertShareText(String text) {

		text = text.replace("{$caseID}", theCase.getCaseID());
		text = text.replace("{$caseLang}", theCase.getCaseLanguage());
		text = text.replace("{$caseName}", theCase.getCaseName());
	
		// The slug turns every character other than letters, digits and hyphens into a hyphen, so
		// Chest Pain! becomes Chest-Pain-.
		text = text.replace("{$caseNameSlug}", convertNameToUrlPart(theCase.getCaseName()));
	
		text = text.replace("{$caseCoreSpecialty}", theCase.getCaseCoreSpecialty().getDisplayName());
		text = text.replace("{$caseScore}", Integer.toString(caseDetailed.getScore()));
		text = text.replace("{$caseDisease}", theCase.getCaseDisease());

		text = text.replace("{$newLine}", "\n");

		if (text.contains("{$caseURL}")) {
			text = text.replace("{$caseURL}", getShareURL());
		}

		int rating = CaseDetailed.getRatingForScore(caseDetailed.getScore());

		String ratingDescription = "";
		
		switch (rating) {
			case 0:
			case 1:
				ratingDescription = "poorly";
				break;

			case 2:
				ratingDescription = "satisfactorily";
				break;

			case 3:
				ratingDescription = "well";
				break;

			default:
				ratingDescription = "";
				break;
		}
		
		text = text.replace("{$caseRating}", ratingDescription);

		return text;

	}

	private String getShareURL() {
		
		// The share_url remote config value is a template. When it is null or empty a fixed
		// address is used unchanged; otherwise convertShareText fills its placeholders.
		String url = FirebaseRemoteConfig.getInstance().getString("share_url");

		if (url == null || url.equals("")) {
			
			url = "https://www.caseapp.example/";
			
		} else {
			
			url = convertShareText(url);
			
		}

		return url;
	}

	private String convertNameToUrlPart(String input) {
		return input.replaceAll("[^A-Za-z0-9-]", "-");
	}

	private void shareClicked(View view) {
		
		// Reads back the shareActions index stored as the tag in loadShareButtons.
		int actionIndex = (int)view.getTag();
		String socialNetworkName = "";

		switch (shareActions[actionIndex]) {
			case R.drawable.share_facebook:
				socialNetworkName = "Facebook";
				break;
				
			case R.drawable.share_whatsapp:
				socialNetworkName = "Whatsapp";
				break;
					
			case R.drawable.share_viber:
				socialNetworkName = "Viber";
				break;
					
			case R.drawable.share_google:
				socialNetworkName = "Google";
				break;
					
			case R.drawable.share_twitter:
				socialNetworkName = "Twitter";
				break;

			case R.drawable.share_other:
				socialNetworkName = "Other";
				break;
					
			default:
				socialNetworkName = "Other";
				break;
		}

		Analytics
			.getSharedInstance()
			.share(theCase, caseDetailed.getScore(), socialNetworkName);
		
		String url = getShareURL();
		// Every service except Facebook goes through a plain-text send chooser that carries the
		// URL, with the remote other_share_text as the subject when it is non-empty.
		if (shareActions[actionIndex] != R.drawable.share_facebook) {
			
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			
			String subject = FirebaseRemoteConfig.getInstance().getString("other_share_text");
			
			if (subject != null && subject.isEmpty() == false) {
				i.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			
			i.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(Intent.createChooser(i, getString(R.string.share_this)));
			
		} else {
			
			ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
			ShareDialog.show(this, content);
			
		}
		
	}

}
