/*
 * Uploads the compressed log files that CLogger moves into the private logs-upload directory, with
 * one HTTP POST per file through AppServerUploader, deleting each file the server accepted or
 * rejected. uploadWaitingLogs lists the files, sends them in listing order and stops at the first
 * failure. Its return value tells the caller whether files remain, so a scheduler can retry. The
 * server base URL comes from shared preferences with a built-in default, and mock mode turns the
 * whole upload into a no-op.
 */
package com.talvario.sdk.clog;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.AppServerUploader;
import com.talvario.sdk.CLog;
import com.talvario.sdk.DefaultCoreEnv;
import com.talvario.sdk.util.FileUtils;
import com.talvario.sdk.util.Sp;

import java.io.EOFException;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CLogUploader {

    private static final String TAG = "CLogUploader";

    public final Context context;

    public final boolean isMockMode;

    public CLogUploader(Context context) {
        // The application context is kept and used for directories, configuration and preferences.
        this.context = context.getApplicationContext();

        // Mock mode is set when the SDK version string equals mock; uploadWaitingLogs then returns
        // false at once.
        isMockMode = "mock".equals(AppConfiguration.getConfiguration(this.context).getSdkVersion());
    }

    private boolean uploadFile(AppServerUploader uploader, File file) {
        URL url;
        // The timestamp parameter is the file name with the compressed suffix removed; CLogger
        // names rotated files Clock.now() plus that suffix, so a file named 12345 plus the suffix
        // gives timestamp=12345.
        String urlString = getBaseUrl() + "/VTrack/log?prefix=clog&timestamp=" + file.getName().replace(LogFileConstants.compressedSuffix, "");
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            CLog.w(TAG, "Somehow put together a malformed url: " + urlString);
            // Don't delete file - this is unrecoverable and needs to be fixed
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = uploader.doPost(url, file, "application/text", false);

            int code = connection.getResponseCode();
            // A 200 or any 4xx code deletes the file and counts as done, so a rejected file is
            // never sent again; any other code, such as 500 or 302, keeps the file and returns
            // false.
            if (code == HttpURLConnection.HTTP_OK) {
                file.delete();
                return true;
            } else if (code >= HttpURLConnection.HTTP_BAD_REQUEST && code < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                CLog.w(TAG, "Server rejected " + file.getName() + " code=" + code);
                file.delete();
                return true;
            } else {
                CLog.i(TAG, "Failed sending " + file.getName() + " code=" + code);
                return false;

            }
        } catch (EOFException e) {
            // An EOFException deletes the file but still returns false, which ends the current
            // upload loop.
            CLog.w(TAG, "got EOFException from POST to " + urlString + " err=" + e.toString());

            file.delete();
            return false;
        } catch (IOException e) {
            CLog.w(TAG, "got IOException from POST to " + urlString + " err=" + e.toString());
            return false; // retry later
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private File getUploadDir() {
        return context.getDir("logs-upload", Context.MODE_PRIVATE);
    }

    public boolean uploadWaitingLogs() {
        if (isMockMode) {
            return false; // successful mock-op
        }

        // getPendingFileCount returns -1 on an exception, which passes this zero check and falls
        // through to the listing below.
        int initialFileCount = getPendingFileCount();
        if (initialFileCount == 0) {
            CLog.i(TAG, "uploadWaitingLogs, no files to upload");
            return false; // successful noop
        }

        // Without an API key nothing is sent and false is returned, so the caller schedules no
        // retry.
        if (AppConfiguration.getConfiguration(context).getApiKey() == null) {
            CLog.e(TAG, "Cannot upload logs without API Key", null);
            return false; // always successful noop
        }

        final File uploadDir = getUploadDir();

        FileUtils.dumpDirList(TAG, uploadDir, "log-upload");

        File[] files = uploadDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(LogFileConstants.compressedSuffix);
            }
        });
        if (files == null || files.length == 0) {
            return false; // successful noop
        }

        final int nUploadFiles = files.length;
        AppServerUploader uploader = new AppServerUploader(new DefaultCoreEnv(context));
        int count = 0;
        // Files go out in listFiles order, which has no guaranteed sorting; the first failure
        // breaks the loop, leaving that file and the later ones for the next run.
        for (final File file : files) {
            boolean ok = uploadFile(uploader, file);
            if (!ok) {
                break;
            }
            count++;
        }
        CLog.i(TAG, "uploadWaitingLogs " + count + "/" + nUploadFiles);
        files = uploadDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(LogFileConstants.compressedSuffix);
            }
        });
        // True means files remain. For example, with 3 files where the second gets a 500, count is
        // 1, two files stay and the worker is told to retry.
        return files != null && files.length != 0; // try again? or done
    }

    public int getPendingFileCount() {
        try {
            File[] files = getUploadDir().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.endsWith(LogFileConstants.compressedSuffix);
                }
            });

            // A null listing, which listFiles returns on an I/O error, counts as zero files.
            if (files == null) {
                return 0;
            } else {
                return files.length;
            }
        } catch (Exception e) {
            CLog.e(TAG, "getPendingFileCount", e);
            return -1;
        }
    }

    private String getBaseUrl() {
        SharedPreferences prefs = Sp.get(context);

        // the remote service for debug logs, unless overridden in preferences
        return prefs.getString("remote_logging_base_url", "https://mobile-log.sdk.example");
    }
}
