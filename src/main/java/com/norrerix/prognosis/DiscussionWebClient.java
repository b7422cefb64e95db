/*
 * Loads every followed link inside the same WebView and reports it handled.
 */
package com.norrerix.prognosis;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DiscussionWebClient extends WebViewClient {
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
