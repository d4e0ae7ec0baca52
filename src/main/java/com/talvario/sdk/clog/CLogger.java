/*
 * Appends formatted log lines to a single current file named clog in the private logs directory.
 * Once clog grows past a size limit, rotate compresses it and moves it into the logs-upload
 * directory for CLogUploader. getWriter opens the writer lazily and, for a newly created file,
 * assigns the next index kept in SharedPreferences and writes an open header. rotate writes a
 * close footer, compresses, moves and drops the writer, so the next write starts a fresh file.
 * write never rotates by itself, and the public methods are synchronized on the instance.
 */
package com.talvario.sdk.clog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.Clock;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.FileUtils;
import com.talvario.sdk.util.Sp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CLogger {

    public final SharedPreferences prefs; // stores the index of the file across restarts

    public final File logDir;
    public final File uploadDir;

    public final String header;    // for the compressed file
    /**
     * Index of the current file, loaded from prefs when the writer opens and stamped as the third
     * column of the header and of every line.
     */
    public long fileIndex = 0;

    public OutputStreamWriter writer;  // re-created as needed (because of rotation)

    public CLogger(Context context) {
        this(context, Sp.getPersisted(context), true);
    }

    /**
     * With enabled false the configuration is never read, no directory listing is dumped, and the
     * header is the literal test.
     */
    public CLogger(Context context, SharedPreferences prefs, boolean enabled) {
        logDir = context.getDir("logs", Context.MODE_PRIVATE);
        uploadDir = context.getDir("logs-upload", Context.MODE_PRIVATE);
        this.prefs = prefs;
        if (enabled) {
            Configuration configuration = AppConfiguration.getConfiguration(context);
            header = "app_version=\"" + configuration.getAppVersion() + "\" pid=" + android.os.Process.myPid() + " android=" + Build.VERSION.SDK_INT + " library_version=\"" + configuration.getSdkVersion() + "\"";

            FileUtils.dumpDirList(TAG, uploadDir, "log-upload"); // this is being uploaded
            FileUtils.dumpDirList(TAG, logDir, "log-write");
        } else {
            header = "test";
        }
    }

    private static final String TAG = "CLogger";

    private OutputStreamWriter getWriter() throws IOException {
        if (writer == null) {
            String fname = "clog";
            File file = new File(logDir, fname);
            boolean newFile = !file.exists();

            // A reopened existing file keeps the stored index and only a newly created one
            // advances it; for example, a stored 4 with no clog on disk gives index 5, saved
            // before the header is written.
            fileIndex = prefs.getLong("clog_file_index_key", 0);

            writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file, true)));

            if (newFile) {
                // a new file gets the next index and a header
                fileIndex++;

                // apply writes the new index in the background without blocking the logging call.
                prefs.edit().putLong("clog_file_index_key", fileIndex).apply();

                String s = "getWriter: writing header index=" + fileIndex;
                writer.write(buildHeader(true));
            } else {
                String s = "getWriter: re-opened index=" + fileIndex;
            }
        }
        return writer;
    }

    public synchronized void close() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    /**
     * If no writer is open, this opens clog first, creating the file and its header when it is
     * absent.
     */
    public synchronized void flush() throws IOException {
        OutputStreamWriter writer = getWriter();
        writer.flush();
    }

    public synchronized boolean needsRotation() {
        File file = new File(logDir, "clog");
        if (!file.exists())  // should always exist
            return false;
        // file.length counts only bytes already on disk; text still held in the
        // BufferedOutputStream is not included until a flush.
        boolean rotationDue = file.length() >= 5221376L;
        String message = "needsRotation " + rotationDue;
        return rotationDue;
    }

    public synchronized void rotate() throws IOException {
        // The order matters. The footer is flushed before closing so it lands in the file that
        // gets compressed. clog is then deleted so that getWriter sees a new file and writes a
        // header with the next index.
        OutputStreamWriter writer = getWriter();

        // close the current file with a footer line before it is compressed
        writer.write(buildHeader(false));

        writer.flush();
        writer.close();
        // will be re-opened as empty file by getWriter() over write()

        final File curFile = new File(logDir, "clog");
        // Named Clock.now() plus the compressed suffix; CLogUploader turns this name back into its
        // timestamp parameter.
        File rotFile = new File(logDir, Clock.now() + LogFileConstants.compressedSuffix);

        FileUtils.compressFile(TAG, curFile, rotFile, LogFileConstants.compressionType);
        curFile.delete();   // get ready to create the next current file

        final File toSend = new File(uploadDir, rotFile.getName());
        // The file is compressed inside logDir and moved afterwards, so uploadDir receives only
        // finished files.
        boolean renameOk = rotFile.renameTo(toSend);

        // now don't keep a broken writer
        this.writer = null;

        String s = "rotate: " + toSend.getAbsolutePath() + " " + toSend.getName();

        // Some old files are stuck in the write directory
        File[] dirFiles = logDir.listFiles();
        boolean deleteSuccess = true;

        // After a successful move, everything still in logDir is a leftover and is deleted; if the
        // move failed, rotFile is still here and deleteStuckFiles retries the move before
        // deleting.
        if (dirFiles.length > 0 && renameOk) {
            deleteSuccess = deleteStuckFiles(null, null, dirFiles);
        } else if (dirFiles.length > 0) {
            deleteSuccess = deleteStuckFiles(rotFile, null, dirFiles);
        } else {
            // no files to delete
            return;
        }

        if (deleteSuccess) {
            Log.i(TAG, "Successfully deleted old log files stuck in write directory");
        } else {
            Log.i(TAG, "Failed to delete all files from write directory: " + FileUtils.getDirList(logDir));
        }
    }

    public synchronized void write(CLogLine line) throws IOException {
        OutputStreamWriter writer = getWriter();
        // fileIndex is read after getWriter, so a freshly opened file's new index already goes on
        // this line.
        writer.write(LogFormatter.formatLine(line, fileIndex));
    }

    private String buildHeader(boolean open) {
        // Uses the same column order as LogFormatter.formatLine, with INFO as level and the header
        // text as message, e.g. 1000 INFO 5 CLogger 2 app_version=... open.
        return "" + Clock.now() + " INFO " + fileIndex + " " + TAG + " " + Thread.currentThread().getId() + " " + header + " " + (open ? "open" : "close") + "\n";
    }

    /**
     * Retries moving a file whose rotation failed, then deletes the files left in the write directory.
     */
    public synchronized boolean deleteStuckFiles(File rotFile, File toSend, File[] dirFiles) {
        // A null rotFile skips the retry and only deletes; rotate passes null when the first move
        // succeeded.
        if (rotFile != null) {
            // this rotFile variable will be null if simple "delete all files" was requested
            toSend = (toSend == null) ? new File(uploadDir, rotFile.getName()) : toSend;
            boolean renameOk = rotFile.renameTo(toSend);
            if (renameOk) {
                Log.i(TAG, "Rotation succeeded on second attempt");
                // An early true is returned only when rotFile was the sole listed file; otherwise
                // the listed files are still deleted below.
                if (dirFiles.length == 1 && dirFiles[0] != null && rotFile.getName().equals(dirFiles[0].getName())) {
                    return true;
                }
            } else {
                Log.w(TAG, "Rotation failed on second attempt! File will be deleted");
            }
        }

        if (dirFiles.length == 0) {
            return true;
        }
        Log.i(TAG, "Attempting to delete " + dirFiles.length + " unsuccessfully rotated files stuck in write directory");
        boolean deleteSuccessful = true;
        for (File f : dirFiles) {
            if (f == null) {
                continue;
            }
            // Only files directly inside logDir are deleted and others in dirFiles are ignored;
            // f.delete() comes first in the expression, so every delete runs even after one fails.
            if (logDir.equals(f.getParentFile())) {
                deleteSuccessful = f.delete() && deleteSuccessful;
            }
        }
        if (deleteSuccessful) {
            Log.i(TAG, "Successfully deleted all old files in write directory");
        } else {
            Log.w(TAG, "Unable to delete all old files in write directory; will retry on next rotation");
        }
        return deleteSuccessful;
    }
}
