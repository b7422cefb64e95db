/*
 * Robolectric test of the older Discussion activity, started with name and id extras. It shows the
 * name and loads into its WebView the URL from the prognosis.discussion_url property with ?id=
 * appended. Because the Robolectric WebView fetches nothing, the test requests that URL itself,
 * then calls the view's chrome and view clients directly.
 */
package com.norrerix.prognosis.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.CaseManager;
import com.norrerix.prognosis.Discussion;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Discussion shows the case's name and its discussion page from the server, keeping the
 * page's links inside its WebView.
 */
@RunWith(AppTestRunner.class)
public class DiscussionTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // CaseManager.PATH is static, so it is pointed at this run's files dir, with a trailing
        // slash, before any activity starts.
        CaseManager.PATH = RuntimeEnvironment.getApplication().getFilesDir() + "/";
    }

    @Test
    public void showsNameAndLoadsTheCaseDiscussion() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Discussion.class)
                .putExtra("name", "Thirsty and drowsy").putExtra("id", 3);
        Discussion discussion = Robolectric.buildActivity(Discussion.class, intent).setup().get();

        assertEquals("Thirsty and drowsy", ((TextView) discussion.findViewById(R.id.caseName)).getText().toString());
        WebView page = discussion.findViewById(R.id.discussionPage);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(System.getProperty("prognosis.discussion_url") + "?id=3", url);
        // The WebView only records the URL, so the page is fetched here to check for a 200 and the
        // case's heading.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>Thirsty and drowsy</h2>"));
        }

        // Reporting 100 % progress hides the loading indicator.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, discussion.findViewById(R.id.discussionLoading).getVisibility());
        String link = System.getProperty("prognosis.discussion_url") + "?id=1";
        // A true return means the client handled the link itself, and the last-loaded URL shows it
        // loaded the link into the same WebView.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
    }
}
