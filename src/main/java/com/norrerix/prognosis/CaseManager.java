/*
 * Keeps an in-memory JSON array of case menu entries, mirrored to cases.json under PATH, and
 * fetches case data and images over HTTP from a base URL. Callers set PATH, optionally copy
 * bundled assets, then call loadCases before anything reads the array. checkNewCases asks the
 * server for cases after the last stored id and appends them. downloadCase fetches a case's JSON
 * plus the images it references and marks the menu entry downloaded. All state is static and
 * shared by every caller.
 */
package com.norrerix.prognosis;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.mixpanel.android.network.Base64Coder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseManager {

	/**
	 * Both base URLs can be overridden through system properties; otherwise these defaults apply.
	 */
	private static final String DATA_URL = System.getProperty("prognosis.data_url", "http://www.casefeed.example/data/");
	
	public static final String DISCUSSION_URL = System.getProperty("prognosis.discussion_url", "http://www.casefeed.example/discussion/");
	public static final String CASES_FILE = "cases.json";
	/**
	 * File names are appended directly, so this must end with a separator; empty means paths
	 * relative to the working directory.
	 */
	public static String PATH = "";
	/**
	 * Stays null until loadCases assigns it; getIndex, getCase(int), addCases and getLastId all
	 * dereference it.
	 */
	private static JSONArray cases;
	
	/**
	 * Copies each file in the asset folder "cases" flat into PATH, overwriting same-named files; a
	 * failure on one file is logged and the rest are still copied.
	 */
	public static void copyAssets(AssetManager assetManager) {
		String[] files = null;
		try {
			files = assetManager.list("cases");
		} catch(Exception e) {
			e.printStackTrace();
		}
		for (int i=0; i<files.length; i++) {
			try {
				InputStream in = assetManager.open("cases/" + files[i]);
				OutputStream out = new FileOutputStream(PATH + files[i]);

				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	private static void copyFile(InputStream in, OutputStream out) throws Exception {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
		  out.write(buffer, 0, read);
	    }
	}

	/**
	 * Resolves PATH and the file to canonical form, collapsing "." and "..", then requires the
	 * file path to start with PATH plus a trailing separator. For example, with PATH /data/files/
	 * the name ../x resolves to /data/x and is rejected, and the separator keeps /data/files2 from
	 * matching. Any I/O error gives false.
	 */
	private static boolean isWithinPath(File file) {
		try {
			String base = new File(PATH.length() == 0 ? "." : PATH).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the whole file into a string and parses it as a JSON array. With no file the list
	 * starts empty; on a read or parse error the previous array is kept.
	 */
	public static void loadCases() {
		File casesFile = new File(PATH + CASES_FILE);
		if (casesFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(casesFile);
				byte[] buffer = new byte[1024];
				int len;
				String s = new String();
				while ((len = fis.read(buffer)) != -1) {
    				s += new String(buffer, 0, len);
				}
				fis.close();
				cases = new JSONArray(s);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			cases = new JSONArray();
		}
	}
	
	public static boolean checkNewCases() {
		boolean added=false;
		try {
			// The server is asked only for ids after the last entry's, so entries must stay in
			// ascending id order; an empty list sends since=0.
			URL url = new URL(DATA_URL + "cases.php?since=" + getLastId());
			HttpURLConnection c = (HttpURLConnection)url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();
			
			InputStream is = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len;
			String s = new String();
			while ((len = is.read(buffer)) != -1) {
				s += new String(buffer, 0, len);
			}
			JSONArray cases = new JSONArray(s);
			// added is true whenever the server returns entries, even if addCases stores fewer of
			// them.
			if (cases.length() > 0) {
				added = true;
				CaseManager.addCases(cases);
			}
			is.close();
			c.disconnect();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return added;
	}
	
	/**
	 * Rewrites the whole file with the array pretty-printed at a two-space indent; errors are only
	 * logged.
	 */
	private static void saveCases() {
		File casesFile = new File(PATH + CASES_FILE);
		try {
			FileOutputStream fos = new FileOutputStream(casesFile);
			fos.write(cases.toString(2).getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true for an empty name and for a file already present, so shared images are fetched
	 * once. Returns false for a name resolving outside PATH or for a failed transfer.
	 */
	private static boolean downloadFile(String filename) {
		boolean result;
		if (filename.equals(""))
			return true;
		
		File destFile = new File(PATH + filename);
		if (!isWithinPath(destFile)) {
			return false;
		}
		if (destFile.exists()) {
			return true;
		}

		try {
			URL url = new URL(DATA_URL + filename);
			HttpURLConnection c = (HttpURLConnection)url.openConnection();
	
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();
	
			InputStream is = c.getInputStream();
			FileOutputStream fos = new FileOutputStream(destFile);
	
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			c.disconnect();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			// The partial file is removed so the exists check above won't later take it for a
			// complete download.
			destFile.delete();
			result = false;
		}
		return result;
	}
	
	public static boolean checkDownloaded(String filename) {
		File caseFile = new File(PATH + filename);
		return caseFile.exists();
	}
	
	/**
	 * Returns null for a name outside PATH or on any read or parse error.
	 */
	public static JSONObject getCase(String filename) {
		File caseFile = new File(PATH + filename);
		if (!isWithinPath(caseFile)) {
			return null;
		}
		try {
			FileInputStream fis = new FileInputStream(caseFile);
			byte[] buffer = new byte[1024];
			int len;
			String s = new String();
			while ((len = fis.read(buffer)) != -1) {
				s += new String(buffer, 0, len);
			}
			fis.close();
		
			return new JSONObject(s);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Linear scan for the array position of the entry with this id, or -1; entries lacking an int
	 * id are logged and skipped.
	 */
	private static int getIndex(int id) {
		for (int i=0; i<cases.length(); i++) {
			try {
				if (cases.getJSONObject(i).getInt("id") == id)
					return i;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * Loads the detail file named by the matching entry, so it returns null for an unknown id or a
	 * missing file.
	 */
	public static JSONObject getCase(int id) {
		for (int i=0; i<cases.length(); i++) {
			try {
				JSONObject c = cases.getJSONObject(i);
				if (c.getInt("id") == id)
					return getCase(c.getString("filename"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	/**
	 * Fetches the case JSON first, then its history, examine and investigation images. One failed
	 * image makes the result false, but later images are still attempted. Only when every step
	 * succeeds is the menu entry flagged and the list saved.
	 */
	public static boolean downloadCase(String filename) {
		boolean downloaded;
		
		downloaded = CaseManager.downloadFile(filename);
		if (!downloaded) 
			return false;
		
		JSONObject c = getCase(filename);
		if (c == null)
			return false;
		String temp = c.optString("history_image");
		if(!CaseManager.downloadFile(temp) || !downloaded)
			downloaded = false;
		else 
			downloaded = true;
		temp = c.optString("examine_image");
		if (!CaseManager.downloadFile(temp) || !downloaded)
			downloaded = false;
		else 
			downloaded = true;
		try {
			JSONArray investigations = c.getJSONArray("investigations");
			for (int i=0; i<investigations.length(); i++) {
				temp = investigations.getJSONObject(i).optString("image");
				if (!CaseManager.downloadFile(temp) || !downloaded)
					downloaded = false;
				else
					downloaded = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if (downloaded) {
			try {
				// If the id is absent from the menu, -1 makes getJSONObject throw and nothing is
				// flagged.
				int i = CaseManager.getIndex(c.getInt("id"));
				JSONObject caseMenuEntry = cases.getJSONObject(i);
				caseMenuEntry.put("downloaded", true);
				cases.put(i, caseMenuEntry);
				CaseManager.saveCases();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return downloaded;
	}
	
	
	/**
	 * Appends each entry only after its image downloads. The first failure stops the loop, so
	 * later entries stay out and the next since query returns them again. The list is saved even
	 * if nothing was added.
	 */
	public static void addCases(JSONArray newCases) {
		for (int i=0; i<newCases.length(); i++) {
			try {
				JSONObject c = newCases.getJSONObject(i);
				if (!CaseManager.downloadFile(c.getString("image")))
					break;
				cases.put(c);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		saveCases();
	}
	
	public static JSONArray getCases() {
		return cases;
	}
	
	/**
	 * With an empty array, index -1 throws and 0 is returned.
	 */
	public static int getLastId() {
		int i = 0;
		try {
			i = cases.getJSONObject(cases.length() - 1).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return i;
	}
	
	/**
	 * Sends the stored survey JSON once, on a background thread, Base64- and URL-encoded into the
	 * query string. survey_sent is set only when the reply is exactly "ok", so any other outcome
	 * is retried on the next call.
	 */
	public static void sendSurvey(final SharedPreferences mPrefs) {
		new Thread(new Runnable() {
			public void run() {
				try {
					boolean sent = mPrefs.getBoolean("survey_sent", false);
					if (!sent) {
						String results = mPrefs.getString("survey", "{}");
						URL url = new URL(DATA_URL + "survey.php?data=" + URLEncoder.encode(Base64Coder.encodeString(results), "UTF-8"));
						HttpURLConnection c = (HttpURLConnection)url.openConnection();
						
						c.setRequestMethod("GET");
						c.setDoOutput(true);
						c.connect();
						
						InputStream is = c.getInputStream();
						byte[] buffer = new byte[1024];
						int len;
						String s = new String();
						while ((len = is.read(buffer)) != -1) {
		    				s += new String(buffer, 0, len);
						}
						if (s.equals("ok")) {
							SharedPreferences.Editor ed = mPrefs.edit();
				            ed.putBoolean("survey_sent", true);
				            ed.commit();
						}
						is.close();
						c.disconnect();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
