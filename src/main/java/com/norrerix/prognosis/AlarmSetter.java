/*
 * After the device finishes booting, schedules a repeating wake-up alarm that first fires one
 * minute later and then about every twelve hours. Each firing delivers the broadcast that
 * AlarmReceiver handles.
 */
package com.norrerix.prognosis;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmSetter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, AlarmReceiver.class);
			i.setAction("com.norrerix.prognosis.alarm");
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60*1000, AlarmManager.INTERVAL_HALF_DAY, pi);
		}
	}

}
