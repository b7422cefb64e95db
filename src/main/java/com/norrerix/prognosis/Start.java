/*
 * Prepares shared state at launch and then opens the main menu or the survey. onCreate assigns a
 * persistent user id and points CaseManager.PATH at internal storage. It then copies the bundled
 * cases when the cases file is absent, schedules a daily alarm broadcast, clears notifications and
 * loads the cases. CaseManager.checkNewCases then runs on a worker thread, and startApp is posted
 * back to the main thread through mHandler only if that call returns without throwing.
 */
package com.norrerix.prognosis;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.flurry.android.FlurryAgent;
import com.norrerix.prognosis.activity.MainMenuActivity;
import com.norrerix.stats.Analytics;

import java.io.File;
import java.util.UUID;

public class Start extends Activity {

	private static final int SURVEY_CASES_COUNT = 5;
	private SharedPreferences mPrefs;
	private Handler mHandler = new Handler();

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
		setContentView(R.layout.start);

		mPrefs = getSharedPreferences("user", MODE_PRIVATE);		
		
		// "android" is the default that means no id is stored yet; a random UUID-based id is saved
		// once and reused on later launches.
		String user_id = mPrefs.getString("user_id", "android");
		if(user_id.equals("android")) {
			SharedPreferences.Editor ed = mPrefs.edit();
			user_id = "android_"+UUID.randomUUID().toString();
			ed.putString("user_id", user_id);
			ed.commit();
		}
		
		// Set before copyAssets and loadCases, which both use this path.
		CaseManager.PATH = getFilesDir() + "/";
		Analytics.USER = user_id;
		Analytics.sendStart();
		
		// copy the bundled cases on first run
		File casesFile = new File(CaseManager.PATH + CaseManager.CASES_FILE);
		if(!casesFile.exists()) {
			CaseManager.copyAssets(getAssets());
		}
		
		AlarmManager mgr=(AlarmManager)getSystemService(ALARM_SERVICE);
		Intent i=new Intent(this, AlarmReceiver.class);
		i.setAction("com.norrerix.prognosis.alarm");
		PendingIntent pi=PendingIntent.getBroadcast(this, 0, i, 0);
		// Fires first one day from now and then every day; RTC_WAKEUP wakes the device to deliver
		// the broadcast.
		mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pi);
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		CaseManager.loadCases();
		
		try {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						CaseManager.checkNewCases();
						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								startApp();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void startApp() {
		Intent intent = new Intent(this, MainMenuActivity.class);
		
		SharedPreferences resultsPrefs = getSharedPreferences("results", MODE_PRIVATE);
		// Five or more entries in the "results" preferences trigger the survey check: users
		// without survey_done go to Survey, and the others have their stored survey sent again.
		boolean showSurvey = resultsPrefs.getAll().size()>=SURVEY_CASES_COUNT;
		if(showSurvey) {
			if(mPrefs.getBoolean("survey_done", false)) {
				CaseManager.sendSurvey(mPrefs);
			} else {
				intent = new Intent(this, Survey.class);
			}
		}
		startActivity(intent);

		finish();
	}

}
