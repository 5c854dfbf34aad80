/*
 * Sends one multipart POST to the driver API for a subclass-chosen action and routes the outcome
 * to that subclass's callbacks. A subclass supplies form fields through setParams and can add an
 * upload through setFile or setInputStream. execute or executeNoAnswer then builds the body, sizes
 * it exactly, streams it and checks the reply. execute also parses a JSON reply, applies its
 * "status" block to application-wide state (shift, logging service, balance, block date, blocked
 * and logged-in flags) and then calls onSuccess, onFail or onFault. One static cookie manager,
 * installed on first use, shares cookies across every request in the process.
 */
package taxi.step.driver.api;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.acra.ACRA;
import org.json.JSONObject;

import taxi.step.driver.LoggingService;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.tools.Constants;
import taxi.step.driver.tools.RequestParam;
import taxi.step.driver.tools.Tools;

public abstract class Request {

    protected static final String LOG_TAG = "STDriver-Request";

    /**
     * Shared by all instances and created once as the process default cookie handler, so cookies
     * the server sets on one request are sent with later ones; ACCEPT_ALL stores cookies from any
     * host.
     */
    private static CookieManager cookieManager = null;
    protected Context context;
    /**
     * Concatenated unencoded into the query string after "action=".
     */
    private String action;

    protected Request(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    /**
     * Hook that fills params with the form fields to send; returning false cancels the call before
     * any connection is made, and no callback runs.
     */
    protected boolean setParams(List<RequestParam> params) {
        return true;
    }

    /**
     * Receives the reply's "message" value, or null when it is absent, when the reply has success
     * true; executeNoAnswer always passes null.
     */
    protected abstract void onSuccess(Object message);

    /**
     * Receives the "message" value, or null, when the reply has success false, after any NO
     * SESSION or BLOCKED handling has run.
     */
    @SuppressWarnings({"UnusedParameters"})
    protected void onFail(Object message) {
        // do nothing
    }

    /**
     * Called when the status code is not 200, when the JSON has no "success" key, or when any
     * exception escapes the request, including one thrown from onSuccess or onFail.
     */
    protected void onFault() {
        // do nothing
    }

    /**
     * Optional upload; when non-null it takes precedence over setInputStream, and its length sizes
     * the body.
     */
    protected File setFile() {
        return null;
    }

    /**
     * Optional upload source used when setFile returns null; its available() count is taken as the
     * upload size, so it must report every remaining byte or the fixed-length body will not match.
     * The stream is closed after sending.
     */
    protected InputStream setInputStream() throws IOException {
        return null;
    }

    /**
     * Runs the request synchronously with blocking network I/O, so on Android it has to be called
     * off the main thread. Every exception is caught and turned into onFault, so callers never see
     * one.
     */
    public void execute() {
        Log.i(LOG_TAG, getClass() + ".execute");
        HttpsURLConnection urlConnection = null;

        try {
            List<RequestParam> requestParamList = new ArrayList<>();
            if (!setParams(requestParamList)) {
                Log.i(LOG_TAG, "Запрос отменен");
                return;
            }

            // Timing starts after params are built and only feeds the completion log.
            long start = SystemClock.elapsedRealtime();
            long fileTime = 0;
            long fileSize = 0;

            if (cookieManager == null) {
                cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(cookieManager);
            }

            URL url = new URL("https://api.service.example/api/driver/?action=" + action);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
             urlConnection.setRequestProperty("User-Agent", "ST Driver");
             urlConnection.setRequestProperty("Connection", "close");

            // setup params
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=RoboCabDividerString");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            // Body layout: one part per param, then an optional file part, then the closing
            // boundary; the byte total must be known before writing because fixed-length streaming
            // is used.
            int contentLength = 0;
            StringBuilder header = new StringBuilder();
            for (RequestParam requestParam : requestParamList) {
                header.append("--RoboCabDividerString\n");
                header.append("Content-Disposition: form-data; name='" + requestParam.getName() + "'\n\n");
                header.append(requestParam.getValue() + "\n");
            }
            StringBuilder footer = new StringBuilder();
            File file = setFile();
            InputStream fileInputStream = setInputStream();
            if (file != null || fileInputStream != null) {
                Log.i(LOG_TAG, "This is fucking file: " + file);
                // add to header
                header.append("--RoboCabDividerString\r\n");
                header.append("Content-Disposition: form-data; name=\"file\"; filename=\"any.dat\"\n");
                header.append("Content-Type: application/octet-stream\n");
                header.append("Content-Transfer-Encoding: binary\n\n");
                fileSize = (file != null) ? file.length() : fileInputStream.available();
                contentLength += fileSize;

                // add to footer
                footer.append("\n");
            }
            footer.append("--RoboCabDividerString--\n\n");
            // Lengths are counted in UTF-8 bytes rather than chars, because Cyrillic values take
            // two bytes per letter. Example: no params and no upload give an empty header and the
            // 26-byte footer "--RoboCabDividerString--\n\n", so contentLength is 26.
            contentLength += header.toString().getBytes("utf-8").length;
            contentLength += footer.toString().getBytes("utf-8").length;
            // With fixed-length streaming the connection rejects a body whose written byte count
            // differs from contentLength, so header, upload and footer text must stay in step with
            // this sum.
            urlConnection.setFixedLengthStreamingMode(contentLength);
            urlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));

            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            Log.i(LOG_TAG, "writing to " + urlConnection.getURL() + " = " + header.toString());
            out.write(header.toString().getBytes("utf-8"));

            long startFileTime = SystemClock.elapsedRealtime();
            // file data
            if (file != null || fileInputStream != null) {
                // A File is opened here; whichever stream is used is closed in finally once
                // copied.
                InputStream is = (file != null) ? new FileInputStream(file) : fileInputStream;
                // Copies in 64 KiB chunks until read returns -1.
                byte[] buf = new byte[1 << 16];
                int read;
                try {
                    while ((read = is.read(buf)) > 0) {
                        out.write(buf, 0, read);
                    }
                } finally {
                    is.close();
                }
            }
            // Measured even without an upload, but only logged when there is one.
            fileTime = SystemClock.elapsedRealtime() - startFileTime;

            // footer (end)
            out.write(footer.toString().getBytes("utf-8"));

            out.flush();
            out.close();

            // Only status 200 leads to parsing; any other status goes straight to onFault without
            // reading the body.
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                String line = null;
                // Lines are rejoined with "\n", so the text given to JSONObject matches the reply
                // apart from line endings.
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                String result = sb.toString();
                Log.i(LOG_TAG, "Запрос к API завершен (длительность, мс: " + (SystemClock.elapsedRealtime() - start) + ((file != null || fileInputStream != null) ? (", длительность заливки файла, мс: " + fileTime + ", размер файла: " + fileSize) : "") + ") " + action + ": " + result);
                JSONObject jsonObject = new JSONObject(result);
                // The optional "status" block is applied before the success check, so it updates
                // app state even for failed calls.
                JSONObject status = jsonObject.optJSONObject("status");
                if (status != null) {
                    Object isOn = status.opt("on");
                    Object onTimeout = status.opt("to");
                    // Shift state is only updated when both "on" and "to" are JSON booleans and
                    // the app reports itself running.
                    if (isOn instanceof Boolean && onTimeout instanceof Boolean && STDriverApp.getApplication(context).isRunning()) {
                        STDriverApp.getApplication(context).setOnShift((Boolean) isOn, (Boolean) onTimeout);
                    }
                    // Stores "cds" as coords_store_timeout, falling back to 60 when it is absent
                    // or not a number.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("coords_store_timeout", status.optInt("cds", 60)).apply();
                    try {
                        // getBoolean throws when "log" is missing or not boolean, and the catch
                        // then leaves the logging service as it is. True starts the service only
                        // while the app is running; false, or a stopped app, stops it if it is
                        // running.
                        if (status.getBoolean("log") && STDriverApp.getApplication(context).isRunning()) {
                            if (!Tools.isMyServiceRunning(context, LoggingService.class)) {
                                STDriverApp.getApplication(context).startService(new Intent(STDriverApp.getApplication(context), LoggingService.class));
                            }
                        } else {
                            if (Tools.isMyServiceRunning(context, LoggingService.class)) {
                                STDriverApp.getApplication(context).stopService(new Intent(STDriverApp.getApplication(context), LoggingService.class));
                            }
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    // Balance is only parsed from a string value; a numeric JSON value is ignored,
                    // and an unparsable string is logged and leaves the balance unchanged.
                    Object balanceObject = status.opt("blnc");
                    if (balanceObject instanceof String) {
                        try {
                            STDriverApp.getApplication(context).setBalance(Double.parseDouble((String) balanceObject));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Any non-string "blck", including its absence, clears the block date; a
                    // string that Constants.sdfSource cannot parse leaves it unchanged.
                    Object blockAtObject = status.opt("blck");
                    if (blockAtObject instanceof String) {
                        try {
                            STDriverApp.getApplication(context).setBlockAt(Constants.sdfSource.parse((String) blockAtObject));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        STDriverApp.getApplication(context).setBlockAt(null);
                    }
                }
                String successKey = "success";
                // A reply without "success" counts as a fault rather than a failure.
                if (jsonObject.has(successKey)) {
                    if (jsonObject.getBoolean(successKey)) {
                        onSuccess(jsonObject.has("message") ? jsonObject.get("message"):null);
                        // A successful request lifts the blocked state, except in subclasses of
                        // NonBlockingRequest.
                        if (!(this instanceof NonBlockingRequest)) {
                            STDriverApp.getApplication(context).setBlocked(false, true, null);
                        }
                    } else {
                        // "NO SESSION" must match exactly and marks the driver logged out; a
                        // message starting with "BLOCKED" sets the blocked state with the full
                        // message. Both run before onFail.
                        if (jsonObject.has("message") && jsonObject.get("message").equals("NO SESSION")) {
                            STDriverApp.getApplication(context).setLoggedIn(false);
                        }
                        if (jsonObject.has("message") && (jsonObject.get("message").toString().startsWith("BLOCKED"))) {
                            STDriverApp.getApplication(context).setBlocked(true, true, jsonObject.get("message").toString());
                        }
                        onFail(jsonObject.has("message") ? jsonObject.get("message"):null);
                    }
                } else {
                    onFault();
                }
            } else {
                onFault();
            }
            urlConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // Only this kind of IllegalArgumentException goes to the ACRA error reporter; every
            // exception still ends in onFault.
            if (e instanceof IllegalArgumentException && e.getMessage().startsWith("Illegal character in query")) {
                ACRA.getErrorReporter().handleException(e);
            }
            Log.i(LOG_TAG, "execute: exception = " + e.getMessage() + ", calling onFault");
            onFault();
        } finally {
            // disconnect also runs here, so the connection is released on the exception path as
            // well.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the same multipart body as execute but ignores the reply body: status 200 calls
     * onSuccess(null) and anything else calls onFault. No status block is read, so shift, balance,
     * block and session state stay untouched.
     */
    public void executeNoAnswer() {
        Log.i(LOG_TAG, getClass() + ".executeNoAnswer");
        HttpsURLConnection urlConnection = null;

        try {
            List<RequestParam> requestParamList = new ArrayList<>();
            if (!setParams(requestParamList)) {
                Log.i(LOG_TAG, "Запрос отменен");
                return;
            }

            if (cookieManager == null) {
                cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(cookieManager);
            }

            URL url = new URL("https://api.service.example/api/driver/?action=" + action);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-Agent", "ST Driver");
            urlConnection.setRequestProperty("Connection", "close");

            // setup params
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=RoboCabDividerString");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            int contentLength = 0;
            StringBuilder header = new StringBuilder();
            for (RequestParam requestParam : requestParamList) {
                header.append("--RoboCabDividerString\n");
                header.append("Content-Disposition: form-data; name='" + requestParam.getName() + "'\n\n");
                header.append(requestParam.getValue() + "\n");
            }
            StringBuilder footer = new StringBuilder();
            File file = setFile();
            InputStream fileInputStream = setInputStream();
            if (file != null || fileInputStream != null) {
                Log.i(LOG_TAG, "This is fucking file: " + file);
                // add to header
                header.append("--RoboCabDividerString\r\n");
                header.append("Content-Disposition: form-data; name=\"file\"; filename=\"any.dat\"\n");
                header.append("Content-Type: application/octet-stream\n");
                header.append("Content-Transfer-Encoding: binary\n\n");
                // Same sizing rule as execute: the file length, or available() for a supplied
                // stream.
                contentLength += (file != null) ? file.length() : fileInputStream.available();

                // add to footer
                footer.append("\n");
            }
            footer.append("--RoboCabDividerString--\n\n");
            contentLength += header.toString().getBytes("utf-8").length;
            contentLength += footer.toString().getBytes("utf-8").length;
            urlConnection.setFixedLengthStreamingMode(contentLength);
            urlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));

            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            Log.i(LOG_TAG, "writing to " + urlConnection.getURL() + " = " + header.toString());
            out.write(header.toString().getBytes("utf-8"));

            // file data
            if (file != null || fileInputStream != null) {
                InputStream is = (file != null) ? new FileInputStream(file) : fileInputStream;
                byte[] buf = new byte[1 << 16];
                int read;
                try {
                    while ((read = is.read(buf)) > 0) {
                        out.write(buf, 0, read);
                    }
                } finally {
                    is.close();
                }
            }

            // footer (end)
            out.write(footer.toString().getBytes("utf-8"));

            out.flush();
            out.close();

            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                onSuccess(null);
            }
            else {
                onFault();
            }
            urlConnection.disconnect();


        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof IllegalArgumentException && e.getMessage().startsWith("Illegal character in query")) {
                ACRA.getErrorReporter().handleException(e);
            }
            Log.i(LOG_TAG, "execute: exception = " + e.getMessage() + "; class = "+e.getClass().getName() + ", calling onFault");
            onFault();
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
