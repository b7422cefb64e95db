/*
 * Handles the periodic alarm broadcast. It points CaseManager at the app's private files
 * directory, seeds the case list from bundled assets on first run and loads it. It then polls for
 * new cases on a background thread and, when any arrive, posts a notification that opens Start.
 */
package com.norrerix.prognosis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// PATH must be set before any other CaseManager call, because every file path is built by
		// prefixing it.
		CaseManager.PATH = context.getFilesDir() + "/";
		File casesFile = new File(CaseManager.PATH + CaseManager.CASES_FILE);
		if (!casesFile.exists()) {
			CaseManager.copyAssets(context.getAssets());
		}
		CaseManager.loadCases();
		// The network poll runs off the main thread, since checkNewCases blocks on HTTP.
		new Thread(new Runnable() {
			public void run() {
				if (CaseManager.checkNewCases()) {
					//Have new cases, notify user
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent notificationIntent = new Intent(context, Start.class);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,0);
					Notification n = new Notification.Builder(context).setSmallIcon(R.drawable.prognosis_icon)
							.setTicker("New cases are available").setWhen(System.currentTimeMillis())
							.setContentTitle("Prognosis").setContentText("New Cases are available")
							.setContentIntent(contentIntent).build();
					nm.notify(0, n);
				}
			}
		}).start();
	}

}
