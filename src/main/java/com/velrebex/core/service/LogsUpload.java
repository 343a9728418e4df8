/*
 * Builds a zip name from the app, user, session and device, and hands it with the log folder on
 * external storage to Zipper. It then uploads the file at that name with an HTTP PUT and deletes
 * the logs after a 201 response. Work starts from an intent that carries EXTRA_FROM_USER,
 * EXTRA_RE_SEND and an optional EXTRA_MSG. The message is saved as a description file in the log
 * folder before Zipper runs. Outcomes are stored in default shared preferences as
 * PREF_UPLOAD_FROM_USER and PREF_UPLOAD_FAILED. Toasts appear only for a first report started by
 * the user.
 */
package com.velrebex.core.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import com.velrebex.core.R;
import com.velrebex.core.util.Logger;
import com.velrebex.core.util.Util;
import com.velrebex.core.util.Zipper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogsUpload extends IntentService {
    /**
     * HTTP 201 Created is the only response code treated as a successful upload.
     */
    private static final int CREATED = 201;
    /**
     * Assigned at the start of each onHandleIntent. reportProblem and uploadFile both write
     * through it, so they depend on onHandleIntent having run first.
     */
    private SharedPreferences.Editor edit;

    public LogsUpload() {
        super("LogsUpload");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // An intent without EXTRA_FROM_USER does nothing. A missing EXTRA_RE_SEND reads as false
        // and a missing EXTRA_MSG as null.
        if (intent.hasExtra("EXTRA_FROM_USER")) {
            boolean from_user = intent.getBooleanExtra("EXTRA_FROM_USER", false);
            boolean re_send = intent.getBooleanExtra("EXTRA_RE_SEND", false);
            String msg = intent.getStringExtra("EXTRA_MSG");
            reportProblem(this, from_user, re_send, msg);
        }
    }

    protected void reportProblem(Context context, boolean from_user, boolean re_send, String msg) {

        edit.putBoolean("PREF_UPLOAD_FROM_USER", from_user).apply();
        String app_name = context.getString(R.string.app_name);
        String path = logsPath(app_name);
        File file = new File(path);
        if (path != null && !path.equals("") && file != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String session_id = pref.getString("session_id", null);
            String username = pref.getString("pref_username", "");
            StringBuilder sb = new StringBuilder();
            sb.append(path);
            // Example: app "My App", user user1, session s1, device "Pixel 3", started by the user
            // and not retried, gives <path>/a_My_App_<yyyy_MM_dd_HH_mm_ss>_U_user1_s1_Pixel_3.zip.
            sb.append("/a_").append(app_name.replace(" ", "_")).append("_");
            DateFormat date = new DateFormat();
            sb.append(date.format("yyyy_MM_dd_HH_mm_ss_", System.currentTimeMillis()));
            if (msg != null && msg.length() > 0) {
                // Written into the log folder before Zipper is created, so the description sits
                // beside the logs.
                msgToFile(msg, path);
            }
            // U_ marks a report started by the user and A_ any other report.
            sb.append(from_user ? "U_" : "A_");
            if (re_send) {
                sb.append("RETRY_");
            }
            if (!TextUtils.isEmpty(username)) {
                sb.append(username).append("_");
            }
            if (session_id != null) {
                sb.append(session_id).append("_");
            }
            sb.append(Util.getDeviceName().replace(" ", "_"));
            sb.append(".zip");
            String file_name = sb.toString();
            Zipper zipper = new Zipper(path, file_name);
            // Read before the upload. After a 201, the recursive delete keeps any file whose name
            // contains this string.
            String do_not_delete = zipper.getLastFileName();
            Logger.i("Report_a_problem Uploading file: %s", file_name);
            // The toast flag is true only for a user request that is not a retry.
            if (uploadFile(file_name, from_user && !re_send) == CREATED) {
                File dir = new File(path);
                deleteRecursive(dir, do_not_delete);
            }
        } else {
            if (from_user && !re_send) {
                Util.sendActionToast(this, R.string.report_a_problem_logs_path);
            }
            edit.putBoolean("PREF_UPLOAD_FAILED", true).apply();
        }
    }

    /**
     * Returns <external storage>/<app name>/logs as an absolute path. mkdirs is called first, but
     * its result is not checked.
     */
    public static String logsPath(String app_name) {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(String.format("%s/%s/logs", root.getAbsolutePath(), app_name));
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Returns the HTTP status. It returns 0 when the file is missing or the request fails before a
     * status is read. Only the last path segment, the zip's own name, is appended to the upload
     * URL.
     */
    private int uploadFile(String source_file_path, boolean show_toast) {
        int serverResponseCode = 0;
        HttpURLConnection connection = null;
        DataOutputStream dataOutputStream = null;
        FileInputStream fileInputStream = null;
        int maxBufferSize = 1024 * 1024;
        File selectedFile = new File(source_file_path);
        String auth = "UPLOAD_USER:UPLOAD_PASSWORD";
        // NO_WRAP keeps the Base64 value on one line, as an HTTP header value requires.
        String basicAuth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        String[] parts = source_file_path.split("/");
        String fileName = parts[parts.length - 1];

        if (!selectedFile.isFile()) {
            Logger.e("Report_a_problem Source File not exist: %s", source_file_path);
            if (show_toast) {
                Util.sendActionToast(this, R.string.report_a_problem_file_upload_incomplete);
            }
            edit.putBoolean("PREF_UPLOAD_FAILED", true).apply();
            return serverResponseCode;
        }

        try {
            fileInputStream = new FileInputStream(selectedFile);
            URL url = new URL("https://logs.example:9443/auploads/" + fileName);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Authorization", basicAuth);
            connection.setRequestProperty("Content-Type", "application/zip");

            connection.connect();
            dataOutputStream = new DataOutputStream(connection.getOutputStream());

            // Chunks are capped at 1 MiB (1024 * 1024 bytes). For example, a 2.5 MiB file goes out
            // as 1, 1 and 0.5 MiB. The loop then ends because available() is 0 and a zero-length
            // read returns 0.
            int bytesAvailable = fileInputStream.available(); // create a buffer of maximum size

            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into the request body
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {

                dataOutputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            }
            // Responses from the server (code and message)
            serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            Logger.i("Report_a_problem Server Response is: %s code: %d", serverResponseMessage, serverResponseCode);

            // Any status other than 201, including 200 or 204, sets PREF_UPLOAD_FAILED.
            if (serverResponseCode == CREATED) {
                if (show_toast) {
                    Util.sendActionToast(this, R.string.report_a_problem_file_upload_complete);
                }
                edit.putBoolean("PREF_UPLOAD_FAILED", false).apply();
            } else {
                Logger.e("Report_a_problem failed: %d", serverResponseCode);
                edit.putBoolean("PREF_UPLOAD_FAILED", true).apply();
            }

            //close the streams //
            dataOutputStream.flush();
            dataOutputStream.close();
            fileInputStream.close();


            // The zip is deleted once any response arrives, whether or not it was a success.
            selectedFile.delete();
        } catch (Exception e) {
          Logger.e("Report_a_problem Exception: %s", Log.getStackTraceString(e));
            if (show_toast) {
                Util.sendActionToast(this, R.string.report_a_problem_file_upload_incomplete);
            }
            edit.putBoolean("PREF_UPLOAD_FAILED", true).apply();
        } finally {
            // Close failures are ignored so that disconnect below still runs on every path.
            try {
                if (dataOutputStream != null)
                    dataOutputStream.close();
            } catch (IOException ignored) {
            }
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }

        return serverResponseCode;

    }

    /**
     * Depth first: children are handled before their directory. File.delete only removes a
     * directory once it is empty, so a folder that still holds a kept file survives too.
     */
    private void deleteRecursive(File fileOrDirectory, String do_not_delete) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child, do_not_delete);

        if (!fileOrDirectory.getName().contains(do_not_delete)) {
            fileOrDirectory.delete();
        }
    }

    private void msgToFile(String msg, String path) {
        try {
            DateFormat date = new DateFormat();
            // The leading dot makes .Description-<yyyy-MM-dd-HH-mm>.txt a hidden file. FileWriter
            // truncates, so two reports in the same minute leave only the second message.
            FileWriter out = new FileWriter(path + "/.Description-" + date.format("yyyy-MM-dd-HH-mm", System.currentTimeMillis()) + ".txt");
            try {
                out.write(msg);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.e("Failed to save the description file");
        }
    }
}
