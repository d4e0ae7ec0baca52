/*
 * Records the current trip's locations to a file, one JSON line per location, on a single
 * background thread fed by a queue. When a trip ends, it writes a gzipped, down-sampled copy to
 * the private pending directory. enqueue keeps only the newest event and starts the processor
 * thread on first use. handleEvent switches files when the trip id changes and closes the file
 * when an event has no location. deleteDriveFiles and clearPendingFiles remove these outputs.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.SimpleLocation;
import com.talvario.sdk.util.FileUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

public class CurrentTripRecorder {
    public static CurrentTripRecorder instance;

    public final Context context;

    public final LinkedBlockingQueue<TripLocationEvent> queue = new LinkedBlockingQueue<>();
    public Thread processorThread;

    /**
     * Within this class, the writer, current file and drive id are changed only by handleEvent and
     * its helpers on the processor thread.
     */
    public File pendingDir;
    public File currentFile;
    public OutputStreamWriter writer;
    public String currentDriveId;

    public CurrentTripRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CurrentTripRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new CurrentTripRecorder(context);
        }
        return instance;
    }

    private synchronized File getPendingDir() {
        if (pendingDir == null) {
            pendingDir = context.getDir("pending", Context.MODE_PRIVATE);
        }
        return pendingDir;
    }

    private void openCurrentDriveFile() {
        currentFile = new File(getPendingDir(), currentDriveId);
        try {
            // FileOutputStream truncates any existing file for the same trip id; if opening fails
            // the writer stays null, so writeLine skips lines and closing compresses nothing.
            writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(currentFile)));
        } catch(FileNotFoundException e) {
            CLog.e(TAG, "Could not open current drive file", e);
            currentFile = null;
            writer = null;
        }
    }

    public void enqueue(final TripLocationEvent event) {
        // only the latest event is kept
        int n = queue.size();
        if (n > 0) {
            CLog.w(TAG, "clearing queue, size=" + n);
            queue.clear();
        }

        queue.add(event);
        synchronized (this) {
            if (processorThread == null) {
                CLog.i(TAG, "Starting StateChangeProcessor");
                processorThread = new Thread(new StateChangeProcessor(), "CurrentTripProcessor");
                processorThread.start();
            }
        }
    }

    public void clearPendingFiles() {
        FileUtils.cleanDir(TAG, getPendingDir());
    }

    private class StateChangeProcessor implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    TripLocationEvent state = queue.take();
                    handleEvent(state);
                }
            } catch (InterruptedException e) {
                CLog.w(TAG, "StateChangeProcessor interrupted");
            }
        }
    }

    private void handleEvent(TripLocationEvent event) {
        // A new trip id, or no current trip, closes and compresses the previous file before
        // currentDriveId changes, because compression names its output from currentDriveId.
        if (currentDriveId == null || !currentDriveId.equals(event.tripId)) {
            closeCurrentDriveFile();
            // An end event for a trip that is not current only closes the old file and leaves no
            // trip open.
            if (event.location == null) {
                currentDriveId = null;
                return;
            }
            currentDriveId = event.tripId;
            openCurrentDriveFile();
        } else if (event.location == null) {
            closeCurrentDriveFile();
            CLog.i(TAG, "Closed " + currentDriveId);
            currentDriveId = null;
            return;
        }

        String locationJson = GsonHelper.getGson().toJson(event.location, SimpleLocation.class);
        writeLine(locationJson);
    }

    private void writeLine(String line) {
        if (writer != null) {
            try {
                writer.write(line + "\n");
                // Flushing after every line keeps the raw file complete on disk up to the last
                // location written.
                writer.flush();
            } catch (IOException e) {
                CLog.e(TAG, "writeToCurrentDriveFile", e);
            }
        }
    }

    private void compressCurrentDriveFile() throws IOException {
        BufferedReader reader =  new BufferedReader(new InputStreamReader(new FileInputStream(currentFile)));
        String line;
        int numOfLines = 0;
        try {
            line = reader.readLine();
            while (line != null) {
                numOfLines++;
                line = reader.readLine();
            }
        } finally {
            reader.close();
        }

        float sampleRate = 1.0F;
        float index = 0;
        int maxViewLocations = Sp.getPreferenceAsPositiveInteger(Sp.get(), 250, "max_view_locations", "250");

        if (numOfLines > maxViewLocations) {
            sampleRate = numOfLines * 1.0F / maxViewLocations;
        }

        reader =  new BufferedReader(new InputStreamReader(new FileInputStream(currentFile)));
        File outputFile = new File(getPendingDir(), currentDriveId + ".gz");
        BufferedWriter writer = null;
        try {
            writer =  new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outputFile))));
            line = reader.readLine();

            for (int i = 0; line != null; i++) {
                // The first and last lines are always kept, and each kept line moves index forward
                // by the rate, so the selection follows a running fractional position.
                if (i == 0 || i == numOfLines -1 || i == Math.floor(index)) {
                    writer.write(line + "\n");
                    index += sampleRate;
                }
                line = reader.readLine();
            }
        } finally {
            try {
                reader.close();
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
        // The raw file is deleted only after the gzip writer closes without an exception;
        // otherwise the exception reaches closeCurrentDriveFile and the raw file stays.
        currentFile.delete();
    }

    private void closeCurrentDriveFile() {
        try {
            if (writer != null) {
                writer.flush();
                writer.close();
                compressCurrentDriveFile();
            }
        } catch (FileNotFoundException e) {
            CLog.w(TAG, "closeCurrentDriveFile " + e.getMessage());
        } catch (IOException e) {
            CLog.e(TAG, "closeCurrentDriveFile writer close", e);
        } finally {
            // The writer and file are reset in every case, so a failed close or compression does
            // not leave the next trip writing to the old file.
            writer = null;
            currentFile = null;
        }
    }

    public void deleteDriveFiles(String driveId) {
        File gzFile = new File(getPendingDir(), driveId + ".gz");

        File legacyFile = new File(getPendingDir(), driveId); // uncompressed file

        boolean gz = gzFile.delete();
        boolean raw = legacyFile.delete();
        if (gz || raw) {
            CLog.i(TAG, "delete driveId=" + driveId + " raw=" + raw + " gzip=" + gz);
        }
    }

    private static final String TAG = "CurrentTripRecorder";
}
