/*
 * Queues analytics events as string maps and uploads them in batches to a stats server. Each event
 * is tagged with the user, a whole-second timestamp, the event name and an HMAC-SHA1 key. Creating
 * the shared instance restores pending events from a serialized file under CaseManager.PATH, then
 * starts a background thread that flushes every UPLOAD_INTERVAL seconds. A flush posts every
 * queued event as Base64 JSON and removes them only when the server's reply count matches, then
 * re-archives the set so unsent events survive restarts. The static send helpers add
 * event-specific fields and pass them to track on the shared instance.
 */
package com.norrerix.stats;

import com.norrerix.prognosis.CaseManager;
import com.mixpanel.android.network.Base64Coder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Analytics {
    
	/**
	 * Read when an event is tracked, so each event carries whatever value USER held at that
	 * moment, both as user_id and inside its key.
	 */
	public static String USER = "";	

	private static Analytics sharedInstance = null;
	/**
	 * In seconds; the upload loop multiplies by 1000 for Thread.sleep.
	 */
	private static int UPLOAD_INTERVAL = 15;
	private static final String SHA_KEY = "YOUR_HMAC_KEY";
	/**
	 * Can be overridden with the prognosis.stats_url system property.
	 */
	private static final String STATS_URL = System.getProperty("prognosis.stats_url", "http://analytics.example/api.php");
	
	/**
	 * Being a set, two events whose maps hold equal entries, such as the same event, user, second
	 * and data, are stored only once.
	 */
	private Set<Map<String, String>> events;
	
	/**
	 * The first call creates the instance and therefore also starts the upload thread.
	 */
	public static Analytics getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new Analytics();
		}
		return sharedInstance;
	}
	
	public Analytics() {
		unarchiveData();
		// unarchiveData leaves events null when the file is missing or unreadable, so an empty set
		// is made here instead.
		if (events == null) {
			events = Collections.synchronizedSet(new HashSet<Map<String, String>>());
		}
		try {
			new Thread(new Runnable() {
				public void run() {
					try {
						// The first flush runs at once, before any sleep; an exception escaping
						// the loop, such as an interrupted sleep, ends all further uploads.
						while(true) {
							flush();
							Thread.sleep(UPLOAD_INTERVAL * 1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the digest as lowercase hex, 40 characters for SHA-1; on failure it returns whatever
	 * had been built so far.
	 */
	private static String calcHash(String data) {
		String result = "";
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
	        SecretKeySpec secret = new SecretKeySpec(SHA_KEY.getBytes(), "HmacSHA1");
	        mac.init(secret);
	        byte[] digest = mac.doFinal(data.getBytes());
	        for (int i = 0; i < digest.length; i++) {
	            // Masking with 0xFF turns byte -1 into 255, giving "ff" rather than "ffffffff"; a
	            // value like 0x0a yields "a" and is padded to "0a".
	            String h = Integer.toHexString(0xFF & digest[i]);
	            if (h.length() == 1)
	                result += "0";
	            result += h;
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
	}
	
	public void track(String event, Map<String, String> data) {
		// Caller data goes in first, so the reserved keys user_id, event_time, event and key
		// overwrite any same-named caller entries.
		HashMap<String, String> dict = new HashMap<String, String>();
		if (data != null) dict.putAll(data);
		dict.put("user_id", USER);
		// Milliseconds divided down to whole seconds, e.g. 5999 becomes 5.
		long ts = (Calendar.getInstance().getTime().getTime()) / 1000;
		dict.put("event_time", "" + ts);
		dict.put("event", event);
		// Only the user and the timestamp are signed, not the event name or data.
		dict.put("key", calcHash(USER + "" + ts));
		events.add(dict);
	}
	
	private void flush() {
		// Holds exactly the events put into the JSON, so events tracked during the post stay
		// queued.
		Vector<Map<String, String>> eventsToSend = new Vector<Map<String, String>>();
		JSONArray eventsData = new JSONArray();
		// Loops over a copy taken under the set's lock, so track() on another thread cannot break
		// the loop.
		for (Map<String, String> event : new Vector<Map<String, String>>(events)) {
			JSONObject o = new JSONObject(event);
			try {
				long ts = (Calendar.getInstance().getTime().getTime()) / 1000;
				// Set to the flush time, so it differs from event_time by how long the event
				// waited.
				o.put("sent_time", ts);
				eventsData.put(o);
				eventsToSend.add(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		// An empty queue still posts an encoded "[]", and the reply must then be 0. The Base64 text
		// is URL-encoded, so a form decoder does not read its '+' as a space.
		String data = "data=" + URLEncoder.encode(Base64Coder.encodeString(eventsData.toString()));
		
		  String s = new String() ;
		  try {
			  HttpURLConnection c = (HttpURLConnection) (new URL(STATS_URL).openConnection());
			  c.setRequestMethod("POST");
			  c.setDoInput(true);
			  c.setDoOutput(true);
			  OutputStreamWriter wr = new OutputStreamWriter(c.getOutputStream());
			  wr.write( data );
			  wr.flush();
			  c.connect();
			  InputStream is = c.getInputStream();
			  byte[] buf = new byte[1024];
			  while (true) {
				  int len1 = is.read(buf);
				  if (len1 == -1) break;
				  s += new String(buf, 0, len1);
			  }
			  is.close();
			  wr.close();
			  c.disconnect();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }

	     // the server answers with the number of events it accepted
	     try {
	    	 // When the post failed, s holds no number, parsing throws and every event stays
	    	 // queued for the next flush.
	    	 int cnt = Integer.parseInt(s);
	    	 // With 3 events sent, a reply of "3" removes all three; a reply of "2" removes none,
	    	 // and all three are sent again.
	    	 if (cnt == eventsToSend.size()) {
	    		 for (Map<String,String> event : eventsToSend) {
	    			 events.remove(event);
	    		 }
	    	 } else {
	    		 System.out.println("Sending failed : Invalid Count");
	    	 }
	     } catch(Exception e) {
	    	 System.out.println("Sending failed");
	     }
	     
		 // Runs whether or not the upload succeeded, so the file matches the set after each flush.
		 archiveData();
	}
	
	/**
	 * Writes the whole set with Java serialization, replacing the previous file.
	 */
	private void archiveData() {
		try {
			String file = CaseManager.PATH + "/stats.data";
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(events);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void unarchiveData() {
		try {
			String file = CaseManager.PATH + "/stats.data";
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			events = Collections.synchronizedSet((Set<Map<String, String>>)ois.readObject());
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Values sent in each event's "event" field.
	 */
	private static final String START_APPLICATION = "start";
	private static final String PLAY_CASE = "play";
	private static final String FINISH_CASE = "finish";
	private static final String DOWNLOAD_ERROR = "download_error";
	private static final String DOWNLOAD_CASE = "download";
	private static final String TRYAGAIN = "try_again";
	private static final String SHARE_CASE = "share";
	private static final String VIEW_DISCUSSION = "discussion";
	
	public static void sendStart() {
		Analytics.getSharedInstance().track(START_APPLICATION, null);
	}
	
	public static void sendPlay(String caseName) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("case_name", caseName);
		Analytics.getSharedInstance().track(PLAY_CASE, data);
	}

	public static void sendResults(String caseName, String result) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("case_name", caseName);
		data.put("result", result);
		Analytics.getSharedInstance().track(FINISH_CASE, data);
	}
	
	public static void sendDownloadError() {
		Analytics.getSharedInstance().track(DOWNLOAD_ERROR, null);
	}
	
	public static void sendDownload(String caseName) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("case_name", caseName);
		Analytics.getSharedInstance().track(DOWNLOAD_CASE, data);
	}
	
	public static void sendTryAgain(String caseName) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("case_name", caseName);
		Analytics.getSharedInstance().track(TRYAGAIN, data);
	}
	
	public static void sendShare(String caseName, String result) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("case_name", caseName);
		data.put("result", result);
		Analytics.getSharedInstance().track(SHARE_CASE, data);
	}
	
	public static void sendDiscussion(String caseName) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("case_name", caseName);
		Analytics.getSharedInstance().track(VIEW_DISCUSSION, data);
	}
}
