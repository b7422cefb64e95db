/*
 * Robolectric tests of the older new-cases feed. A BOOT_COMPLETED broadcast schedules a repeating
 * alarm. Firing it makes a receiver download new case JSON and images into the files dir, append
 * them to cases.json and post a notification that opens Start. boot() must run before fire(),
 * which fires whatever alarm is scheduled next. The receiver works on its own thread, which fire()
 * joins before tests assert. The last test calls CaseManager.downloadCase directly against a
 * truncated file and a connection cut mid-response.
 */
package com.norrerix.prognosis.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norrerix.prognosis.AppTestRunner;
import com.norrerix.prognosis.CaseManager;
import com.norrerix.prognosis.Start;
import com.norrerix.prognosis.TestSupport;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

/**
 * On boot AlarmSetter schedules the repeating alarm; the alarm makes AlarmReceiver fetch the
 * new cases of the older feed and post the notification that opens Start.
 */
@RunWith(AppTestRunner.class)
public class NewCasesAlarmTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void boot() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.settle(50);
    }

    /** Fires the alarm and waits for the thread its receiver starts. */
    private void fire() throws Exception {
        // Snapshot of live threads before firing; any thread absent from it afterwards was started
        // by the alarm.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestSupport.settle(50);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread) && !thread.isDaemon()) {
                // Each new non-daemon thread gets up to 20 s to finish, so the download is
                // complete before the assertions; daemon threads are not waited for.
                thread.join(20000);
            }
        }
        TestSupport.settle(50);
    }

    @Test
    public void bootSchedulesAlarmThatFetchesNewCasesAndNotifies() throws Exception {
        long before = System.currentTimeMillis();
        boot();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_HOUR * 12, alarm.interval);
        // The first trigger is at least one minute after boot, then it repeats every 12 hours.
        assertTrue(alarm.triggerAtTime >= before + 60 * 1000);
        assertEquals("com.norrerix.prognosis.alarm", shadowOf(alarm.operation).getSavedIntent().getAction());

        fire();

        // The fetch added the server's third case: its image exists, and cases.json holds 3
        // entries whose last has id 3.
        assertTrue(new File(app.getFilesDir(), "case3.png").exists());
        JSONArray cases = new JSONArray(new String(Files.readAllBytes(new File(app.getFilesDir(), "cases.json").toPath())));
        assertEquals(3, cases.length());
        assertEquals(3, cases.getJSONObject(2).getInt("id"));

        // getNotification looks up by notification id, here 0.
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("New cases are available", posted.tickerText.toString());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Start.class.getName(), opens.getComponent().getClassName());
        assertTrue(shadowOf(posted.contentIntent).isActivity());
    }

    @Test
    public void noNewCasesPostsNothing() throws Exception {
        boot();
        fire();
        // The first fire fetches case 3; cancelling its notification means the second fire, with
        // nothing new, must post none.
        notifications.cancelAll();

        fire();

        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void entryWhoseImageFailsStopsTheBatch() throws Exception {
        File files = app.getFilesDir();
        CaseManager.PATH = files + "/";
        CaseManager.copyAssets(app.getAssets());
        CaseManager.loadCases();
        // cases.json is cut to the first bundled case, so both cases 2 and 3 count as new.
        JSONArray onlyFirst = new JSONArray().put(CaseManager.getCases().getJSONObject(0));
        Files.write(new File(files, "cases.json").toPath(), onlyFirst.toString().getBytes());
        new File(files, "case2.png").delete();
        File served = new File(System.getProperty("prognosis.server_dir"), "data/case2.png");
        byte[] image = Files.readAllBytes(served.toPath());
        // case2.png is removed both locally and from the server; finally puts the server copy back
        // even if firing throws.
        served.delete();
        try {
            boot();
            fire();
        } finally {
            Files.write(served.toPath(), image);
        }

        CaseManager.loadCases();
        // The list still has one entry and case3.png is absent, so the failed image for case 2
        // stopped the batch before case 3.
        assertEquals(1, CaseManager.getCases().length());
        assertFalse(new File(files, "case3.png").exists());
    }

    @Test
    public void brokenOrCutDownloadFails() throws Exception {
        CaseManager.PATH = app.getFilesDir() + "/";
        Files.write(new File(app.getFilesDir(), "case8.json").toPath(), "{\"id\":".getBytes());
        // A case8.json in the files dir holding only the start of a JSON object makes downloadCase
        // return false.
        assertFalse(CaseManager.downloadCase("case8.json"));

        // A server that sends the first chunk of case9.json and drops the connection.
        ServerSocket cut = new ServerSocket(0);
        // Port 0 picks a free port; the thread reads the request, sends headers and one chunk with
        // no terminating zero-size chunk, then closes, so the body ends mid-stream.
        new Thread(() -> {
            try (Socket socket = cut.accept()) {
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n6\r\n{\"id\":\r\n".getBytes());
            } catch (IOException e) {
            }
        }).start();
        ProxySelector proxies = ProxySelector.getDefault();
        // Only URIs ending in case9.json go through the local socket as an HTTP proxy; all others
        // connect directly. The default selector is restored and the socket closed in finally.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPath().endsWith("case9.json")
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", cut.getLocalPort())) : Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            assertFalse(CaseManager.downloadCase("case9.json"));
        } finally {
            ProxySelector.setDefault(proxies);
            cut.close();
        }
        // After the cut download no case9.json is left in the files dir.
        assertFalse(new File(app.getFilesDir(), "case9.json").exists());
    }
}
