/*
 * Wraps HTTP calls and app-private file storage behind one lazily created shared instance that
 * holds the application context. Requests go through callAPI, which puts parameters in the query
 * string for GET or the body for POST and buffers the whole response in memory. The JSON helpers
 * then parse that buffer. Files live in the app's private files directory. downloadFile joins both
 * sides: it skips the network when the stored file already matches the expected MD5, and otherwise
 * fetches the bytes, hashes them and writes them only when the hashes match.
 */
package com.norrerix.api;

import android.content.ContentValues;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrerix.prognosis.PrognosisApp;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NorreRixAPI {

    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";

    private static NorreRixAPI sharedInstance = null;
    private Context context;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NorreRixAPI getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NorreRixAPI();
        }

        return sharedInstance;
    }

    public NorreRixAPI() {
        // Every file helper below reads and writes through this context, taken once when the
        // instance is built.
        context = PrognosisApp.getAppContext();
    }

    private ByteArrayOutputStream callAPI(String httpMethod, String apiURL, ContentValues params) throws Exception {
        HttpURLConnection con;
        URL conURL;

        // GET parameters are appended to the URL; with null or empty params the URL is used as
        // given.
        if (httpMethod.equals(HTTP_METHOD_GET) && params != null && params.size() > 0) {
            conURL = new URL(apiURL+"?"+getQuery(params));
        } else {
            conURL = new URL(apiURL);
        }
        con = (HttpURLConnection) conURL.openConnection();
        con.setRequestMethod(httpMethod);
        con.setDoInput(true);

        if (httpMethod.equals(HTTP_METHOD_POST)) {
            // Output must be enabled before getOutputStream, so the POST body can be written.
            con.setDoOutput(true);

            //Send data.
            OutputStream outputStream = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));
            // getQuery(null) returns "", so a POST without params sends an empty body.
            writer.write(getQuery(params));
            writer.close();
            outputStream.close();
        }

        con.connect();

        // HttpURLConnection throws here for error statuses such as 404 or 500, so callers see
        // failures as exceptions rather than as an error body.
        InputStream inputStream = con.getInputStream();
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        // Reads 1024-byte chunks until end of stream, so the whole response is held in memory.
        for (int bytesRead; (bytesRead = inputStream.read(buffer)) != -1;) {
            resultStream.write(buffer, 0, bytesRead);
        }
        inputStream.close();
        con.disconnect();

        return resultStream;
    }

    private String getQuery(ContentValues params) throws Exception {
        if (params == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            boolean first = true;

            // Example: keys a="1" and b="x y" give "a=1&b=x+y", because URLEncoder turns a space
            // into '+'. The order of pairs follows ContentValues iteration.
            for (Map.Entry<String, Object> entry : params.valueSet()) {
                if (first) {
                    first = false;
                } else {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }

            return sb.toString();
        }
    }

    public JSONObject callAPIJSONObject(String httpMethod, String apiURL, ContentValues params) throws Exception {
        ByteArrayOutputStream resultStream = callAPI(httpMethod, apiURL, params);
        // toString decodes the bytes with the platform default charset before parsing.
        return new JSONObject(resultStream.toString());
    }

    public JSONArray callAPIJSONArray(String httpMethod, String apiURL, ContentValues params) throws Exception {
        ByteArrayOutputStream resultStream = callAPI(httpMethod, apiURL, params);
        return new JSONArray(resultStream.toString());
    }

    /**
     * Closes both streams when done, so callers must not use them afterwards.
     */
    private void copyStream(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[1024];
        for (int bytesRead; (bytesRead = in.read(buffer)) != -1;) {
            out.write(buffer, 0, bytesRead);
        }
        in.close();
        out.flush();
        out.close();
    }

    public void writeFile(String filename, InputStream input) throws Exception {
        // MODE_PRIVATE replaces any existing file of the same name instead of appending to it.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        copyStream(input, out);
    }

    private void writeToFile(String filename, byte[] bytes) throws Exception {
        FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
        fos.write(bytes);
        fos.flush();
        fos.close();
    }

    public void writeToFile(String filename, JSONArray jsonArray) throws Exception {
        // getBytes uses the default charset, matching how readFileString decodes the file.
        writeToFile(filename, jsonArray.toString().getBytes());
    }

    public void writeToFile(String filename, JSONObject jsonObject) throws Exception {
        writeToFile(filename, jsonObject.toString().getBytes());
    }

    private String readFileString(String filename) throws Exception {
        FileInputStream fis = context.openFileInput(filename);
        return new String(readFile(fis));
    }

    private byte[] readFile(InputStream inputStream) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Reads in 16 KB chunks; every file or resource is loaded whole into memory.
        int readSize = 16384;
        byte[] buffer = new byte[readSize];

        for (int bytesRead; (bytesRead = inputStream.read(buffer, 0, readSize)) != -1;) {
            os.write(buffer, 0, bytesRead);
        }
        inputStream.close();
        os.flush();
        return os.toByteArray();
    }

    private byte[] readFile(String filename) throws Exception {
        return readFile(context.openFileInput(filename));
    }

    private byte[] readResource(int resID) throws Exception {
        return readFile(context.getResources().openRawResource(resID));
    }

    /**
     * Points at the same directory that openFileOutput writes to, so it finds files saved by
     * writeFile and writeToFile.
     */
    public File getFile(String filename) {
        return new File(context.getFilesDir()+"/"+filename);
    }

    public JSONObject readJSONObject(String filename) throws Exception {
        return new JSONObject(readFileString(filename));
    }

    public JSONObject readJSONObject(int resID) throws Exception {
        return new JSONObject(new String(readResource(resID)));
    }

    private String getMD5(byte[] bytes) {
        String result = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] digest = m.digest(bytes);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1, 3) drops the leading 1.
                // For example, byte 0x0A gives "10a", which becomes "0a", keeping the leading
                // zero.
                sb.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).substring(1, 3));
            }
            result = sb.toString();
        } catch (Exception e) {
            // The error is recorded and the method returns the empty result instead of throwing.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    private boolean fileExists(String filename) {
        boolean result = false;
        try {
            // Any failure while checking counts as the file being absent.
            result = new File(context.getFilesDir()+"/"+filename).exists();
        } catch (Exception e) {
        }
        return result;
    }

    public boolean validateFile(String filename, String md5) {
        boolean result = false;
        try {
            // The comparison is case-sensitive against the lowercase hex from getMD5. A null md5
            // throws here, and the catch turns that into false.
            if (fileExists(filename) && md5.equals(getMD5(readFile(filename)))) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public boolean downloadFile(String url, String md5, String filename) throws Exception {
        boolean result = false;

        if (validateFile(filename, md5)) {
            result = true;
        } else {
            // Passing null params sends a plain GET to the URL as given.
            ByteArrayOutputStream resultStream = callAPI(HTTP_METHOD_GET, url, null);
            byte[] fileBytes = resultStream.toByteArray();

            // On a mismatch nothing is written, any existing file stays as it was, and the method
            // returns false.
            if (getMD5(fileBytes).equals(md5)) {
                result = true;
                writeToFile(filename, fileBytes);
            }
        }
        return result;
    }
}
