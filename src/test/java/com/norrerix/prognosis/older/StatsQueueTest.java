/*
 * Tests the Analytics queue by reaching into its private members. setUp reuses
 * StartSurveyTest.holdStats so that uploads only happen when a test calls flush. flush invokes the
 * private upload method directly, and archived deserializes stats.data, the set saved for the next
 * start. The tests check each event's fields and HMAC-SHA1 key, and that a successful upload
 * empties both the queue and the archive. They also check that events added during an upload stay
 * queued, and that a failed upload is archived and reloaded by a new instance.
 */
package com.norrerix.prognosis.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.TestSupport;
import com.norrerix.stats.Analytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The older usage statistics queue signs each event, uploads the queue, keeps what the server
 * did not count and archives it for the next start.
 */
@RunWith(AppTestRunner.class)
public class StatsQueueTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        StartSurveyTest.holdStats(app.getFilesDir());
        // USER is static and is set after the reset, so every event tracked in these tests carries
        // this id and the expected key is computed from it.
        Analytics.USER = "android_42";
    }

    private static void flush() throws Exception {
        Method flush = Analytics.class.getDeclaredMethod("flush");
        flush.setAccessible(true);
        // Method.invoke runs the upload on the test thread, so the assertions after a flush call
        // see its outcome.
        flush.invoke(Analytics.getSharedInstance());
    }

    @SuppressWarnings("unchecked")
    private Set<Map<String, String>> archived() throws Exception {
        // The archive is a single serialized Set of event maps; after a successful upload it is
        // written back empty.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(app.getFilesDir() + "/stats.data"))) {
            return (Set<Map<String, String>>) in.readObject();
        }
    }

    @Test
    public void signedEventsAreUploadedAndLeaveTheQueue() throws Exception {
        Analytics.sendPlay("Chest pain");

        Map<String, String> event = StartSurveyTest.statsQueue().iterator().next();
        assertEquals("play", event.get("event"));
        assertEquals("Chest pain", event.get("case_name"));
        assertEquals("android_42", event.get("user_id"));
        // event_time is in seconds since the epoch, so the check compares against
        // currentTimeMillis / 1000 with a 5 second margin.
        long sent = Long.parseLong(event.get("event_time"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - sent) < 5);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("YOUR_HMAC_KEY".getBytes(), "HmacSHA1"));
        StringBuilder key = new StringBuilder();
        // The key is the HMAC-SHA1 of the user id followed by the event time, written as lowercase
        // hex. "%02x" pads each byte, so 0x0a becomes "0a" and the 20-byte digest becomes 40
        // characters.
        for (byte b : mac.doFinal(("android_42" + sent).getBytes())) {
            key.append(String.format("%02x", b));
        }
        assertEquals(key.toString(), event.get("key"));
        // Its Base64 holds a '+', which the form must carry encoded.
        Analytics.sendShare("Chest pain", "~~~");

        flush();

        // Both events were accepted, so none stays in memory or in the archive.
        assertTrue(StartSurveyTest.statsQueue().isEmpty());
        assertTrue(archived().isEmpty());
    }

    @Test
    public void eventsTrackedDuringAnUploadStayForTheNext() throws Exception {
        for (int i = 0; i < 2000; i++) {
            Analytics.sendPlay("Case " + i);
        }
        Thread tracker = new Thread(() -> {
            // The tracker adds 5000 "Late" events while the flush below uploads the first 2000.
            for (int i = 0; i < 5000; i++) {
                Analytics.sendPlay("Late " + i);
            }
        });
        tracker.start();
        // Spinning until the size moves past 2000 ensures the tracker has started adding before
        // the flush begins.
        while (StartSurveyTest.statsQueue().size() == 2000) {
            Thread.yield();
        }
        flush();
        tracker.join();
        // Only "Late" events may remain; any of the first 2000 still queued would mean an upload
        // left accepted events behind.
        for (Map<String, String> event : StartSurveyTest.statsQueue()) {
            assertTrue(event.get("case_name").startsWith("Late "));
        }
    }

    @Test
    public void eventsTheServerDidNotCountAreArchivedAndReloaded() throws Exception {
        // The default selector is kept so the finally block can give later tests their network
        // back.
        ProxySelector network = ProxySelector.getDefault();
        int closedPort;
        // Port 0 lets the system pick a free port; closing the socket leaves a port nothing
        // listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Offline: every connection goes through a proxy that refuses it.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closedPort)));
        try {
            Analytics.sendStart();
            Analytics.sendDiscussion("Chest pain");
            flush();
            Set<Map<String, String>> kept = new HashSet<>(StartSurveyTest.statsQueue());
            // Both events failed to upload, so both stay queued and the archive holds the same
            // set.
            assertEquals(2, kept.size());
            assertEquals(kept, archived());

            File archive = new File(app.getFilesDir(), "stats.data");
            // A zero timestamp lets the wait below detect the next write of the archive.
            archive.setLastModified(0);
            // The reset creates a new Analytics instance, which must load the two events back from
            // the archive.
            TestSupport.resetSingletons();
            assertEquals(kept, new HashSet<>(StartSurveyTest.statsQueue()));
            // the new instance's own first upload fails too before the network comes back
            TestSupport.waitFor(() -> archive.lastModified() != 0);
        } finally {
            // Restored even when an assertion fails, since the selector is JVM-wide.
            ProxySelector.setDefault(network);
        }
    }
}
