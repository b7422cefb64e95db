/*
 * Shows the discussion page for one case. It reads the case name and id from the launch extras,
 * records the view through Analytics, sizes an ad banner to the screen width, and loads that id's
 * discussion URL into a WebView with JavaScript enabled. A progress bar stays visible until the
 * page reports full progress. The Flurry analytics session opens in onStart and closes in onStop.
 */
package com.norrerix.prognosis;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.flurry.android.FlurryAgent;
import com.norrerix.stats.Analytics;

public class Discussion extends Activity implements AdWhirlLayout.AdWhirlInterface {
	public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discussion);

		AdWhirlTargeting.setKeywords(getString(R.string.keywords));

		AdWhirlLayout adWhirlLayout = (AdWhirlLayout) findViewById(R.id.adwhirl_layout);
		int diWidth = getResources().getDisplayMetrics().widthPixels;
		int diHeight = 52; 
		float density = getResources().getDisplayMetrics().density;

		adWhirlLayout.setAdWhirlInterface(this);
		adWhirlLayout.setMaxWidth(diWidth);                    
		// The height cap is 52 density-independent units in pixels; at density 2.0 that is 104 px.
		adWhirlLayout.setMaxHeight((int)(diHeight * density));

		// The launching intent must carry name and id extras; getInt gives 0 when id is absent.
		Bundle params = getIntent().getExtras();
		String name = params.getString("name");
		int id = params.getInt("id");
		
		Analytics.sendDiscussion(name);

		TextView caseName = (TextView)findViewById(R.id.caseName);
		caseName.setText(name);
		
		WebView discussionPage = (WebView)findViewById(R.id.discussionPage);
		final ProgressBar discussionLoading = (ProgressBar)findViewById(R.id.discussionLoading);
		discussionPage.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					discussionLoading.setVisibility(View.GONE);
				} else {
					discussionLoading.setVisibility(View.VISIBLE);
				}
			}
		});
		discussionPage.getSettings().setJavaScriptEnabled(true);
		// Routes link taps back into this same view rather than to another app.
		discussionPage.setWebViewClient(new DiscussionWebClient());
		discussionPage.setBackgroundColor(Color.TRANSPARENT);
		discussionPage.loadUrl(CaseManager.DISCUSSION_URL + "?id=" + id);
	}
	
	public void adWhirlGeneric() {
		//AdWhirl Interface method
	}
}
