/*
 * Static logger that writes warnings, errors and some info lines to logcat and queues every
 * warning, error and info entry for a background writer thread that saves them through CLogger.
 * initialize must run first: it loads the preferences and rotation interval, starts the writer
 * thread and registers a remote action that forces a rotation with upload. The writer flushes
 * forced entries at once and other entries after a 5 s quiet spell. It rotates the file when the
 * stored last-rotate time is older than rotateIntervalMs, or when the writer reports a rotation is
 * needed after a flush, and then schedules an upload through WorkManager if one was requested.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talvario.sdk.clog.CLogLine;
import com.talvario.sdk.clog.CLogger;
import com.talvario.sdk.clog.UploadDeviceLogsWorker;
import com.talvario.sdk.util.Sp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CLog {

    public static final String UPLOAD_DEVICE_LOGS_COMMAND = "upload_device_logs";

    /**
     * Null until initialize; isRotationDue and saveLastRotateTime use it, so they need initialize
     * first.
     */
    public static SharedPreferences prefs;

    /**
     * Overwritten in initialize from the stored preference.
     */
    public static long rotateIntervalMs = TimeUnit.MILLISECONDS.convert(360, TimeUnit.MINUTES);

    /**
     * Unbounded queue shared by all logging threads and the single writer thread; entries queued
     * before initialize wait there until the writer starts.
     */
    public static final LinkedBlockingQueue<CLogLine> logQueue = new LinkedBlockingQueue<>();

    public static boolean initialized = false;

    public static Context appContext = null;

    /**
     * Keys come from dedupeKey, so tags that share the text before their first '-' share entries.
     */
    public static Map<String, String> lastLogged;  // Keyed on [TAG-event type], value=last logged value

    public static LinkedBlockingQueue getLogQueue() {
        return logQueue;
    }

    public static boolean needsRotation() {
        return isRotationDue();
    }

    public static Context getAppContext() {
        return appContext;
    }

    static {
        lastLogged = new HashMap<>();
    }

    // logged only when the value for this TAG/type changes,
    // otherwise it gets dropped
    public static void di(String TAG, String type, String value) {
        // Example: di("Scan-1","state","on") logs, then di("Scan-2","state","on") is dropped
        // because both map to "Scan-state". A different value is logged and stored; value must be
        // non-null, as equals is called on it.
        String tagType = dedupeKey(TAG, type);
        synchronized (lastLogged) {
            String val = lastLogged.get(tagType);
            if (value.equals(val)) {
                String logMsg = type + ": " + value;
            } else {
                lastLogged.put(tagType, value);
                i(TAG, type + ": " + value);
            }
        }
    }

    /**
     * Verbose messages are discarded, reaching neither logcat nor the queue; d below does the
     * same.
     */
    public static void v(String TAG, String msg) {}

    public static void w(String TAG, String msg) {
        Log.w(TAG, threadPrefix() + msg);
        // Warnings and errors are queued with flush set, so the writer flushes right after writing
        // them.
        enqueue("WARN", TAG, msg, true);
    }

    public static void e(String TAG, String msg) {
        e(TAG, msg, null);
    }

    public static void d(String TAG, String msg) {}

    /**
     * Counts info calls; only the first 20 reach logcat unless VERBOSE_LOGCAT is on, but every one
     * is queued.
     */
    public static int infoLogCount = 0;

    public static void i(String TAG, String msg) {
        // The initialized check makes sure Sp.get() runs only after initialize has called
        // Sp.get(ctx).
        if (infoLogCount++ < 20 || (initialized && Sp.get().getBoolean("VERBOSE_LOGCAT",false))) {
            Log.i(TAG, threadPrefix() + msg); // add thread id to regular logs (only happens sometimes)
        }
        enqueue("INFO", TAG, msg, false);
    }

    public static void i(String TAG, String type, String val) {
        String tagType = dedupeKey(TAG,type);
        synchronized (lastLogged) {
            // Clearing the dedupe key means the next di call for this tag and type is logged even
            // if its value is unchanged.
            lastLogged.remove(tagType);
        }
        i(TAG,type + ": " + val);
    }

    /** So you can insert traces and easily see which thread it occurred on. */
    public static String threadPrefix() {
        Thread thread = Thread.currentThread();
        long threadId = thread.getId();
        return new StringBuilder("(").append(threadId)
                .append(") ")
                .toString();
    }

    public static void e(String TAG, String msg, Throwable e) {
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // The full stack trace becomes part of the message, both in logcat and in the queued
            // entry.
            msg += " stack=" + sw.toString();
        }
        Log.e(TAG, threadPrefix() + msg);
        enqueue("ERROR", TAG, msg, true);
    }

    public static boolean isRotationDue() {
        // A missing timestamp counts as 0, which would make rotation due at once; initialize seeds
        // it to avoid that.
        return Clock.now() - prefs.getLong("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME", 0L) > rotateIntervalMs;
    }

    public static void saveLastRotateTime(long timeMsec) {
        prefs.edit().putLong("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME", timeMsec).apply();
    }

    public static void recordRotateTime(long timeMsec) {
        saveLastRotateTime(timeMsec);
    }

    public static synchronized void scheduleUpload(Context ctx) {
        // Runs only with a network connection and backs off exponentially from 30 s; REPLACE swaps
        // out any pending upload of the same name.
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(UploadDeviceLogsWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();

        WorkManager.getInstance(ctx).enqueueUniqueWork(UPLOAD_DEVICE_LOGS_COMMAND,
                ExistingWorkPolicy.REPLACE,
                req);
        i("CLog", "scheduleUpload: scheduled clog upload");
    }


    public static synchronized void rotate(boolean forceUpload) {
        if (!initialized) throw new RuntimeException("CLog must be initialized before rotate");

        // Setting the stored time to 0 makes isRotationDue true when the writer handles the flush
        // entry queued below.
        saveLastRotateTime(0L); // force rotation
        if (forceUpload) {
            // The flag tells the writer to schedule an upload after its next rotation.
            DeviceLogConsumer.setForceRotate(true);
        }
        enqueue("INFO", "CLog", "rotate", true);
    }

    public static String dedupeKey(String TAG, String type) {
        // Example: "Scan-1" with "state" gives "Scan-state"; a tag without '-' is used whole.
        return TAG.split("-")[0] + "-" + type;
    }

    public static synchronized void initialize(Context ctx) {
        // Synchronized and idempotent, so the writer thread and the remote handler are set up at
        // most once.
        if (initialized) return;

        prefs = Sp.getPersisted(ctx);
        Sp.get(ctx);
        rotateIntervalMs = Sp.getPreferenceAsLong(CLog.prefs, TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS),
                "clog_time_before_ship_msecs",
                "21600000");

        // Seeds the timestamp on first run, so the first rotation waits a full interval.
        if (!CLog.prefs.contains("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME")) {
            saveLastRotateTime(Clock.now());
        }
        // The consumer's constructor sets the static writer before the thread starts taking
        // entries.
        Thread writerThread = new Thread(new DeviceLogConsumer(ctx), "DeviceLogWriter");
        writerThread.start();

        // consume checks appContext before scheduling an upload, since the writer thread is
        // already running at this point.
        appContext = ctx.getApplicationContext();
        initialized = true;

        RemoteActionDispatcher.get(new DefaultCoreEnv(ctx)).registerHandler(UPLOAD_DEVICE_LOGS_COMMAND, new ActionHandler() {
            @Override
            public void handle(RemoteAction action) {
                di("CLog", "RemoteActionHandler.execute", "Start of new remote message: [upload_device_logs]");
                CLog.rotate(true);
            }
        });
    }

    public static void enqueue(String level, String tag, String msg, boolean shouldFlush) {
        // The time and thread id are taken on the caller's thread, so entries show when and where
        // they were logged, not when they were written.
        CLogLine entry = new CLogLine(Clock.now(), level, tag, Thread.currentThread().getId(), msg, shouldFlush);
        logQueue.add(entry);
    }

    private static class DeviceLogConsumer implements Runnable {

        /**
         * Static so that the static consume and setForceRotate can reach it.
         */
        public static CLogger writer;
        public static boolean forceRotate = false;

        public DeviceLogConsumer(Context ctx) {
            writer = new CLogger(ctx);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // take blocks until an entry arrives; an interrupt ends the loop and the
                    // thread.
                    CLogLine entry = logQueue.take();
                    consume(entry);
                }
            } catch (InterruptedException e) {
                Log.i("CLog", "DeviceLogConsumer exit");
            }
        }

        public static void consume(CLogLine entry) {
            try {
                writer.write(entry);
                boolean finalFlush = false;
                if (!entry.forceFlush) {
                    // Example: one info line followed by silence is flushed after 5 s; if another
                    // line arrives during the wait, no flush happens now and the check repeats
                    // after that line. New entries wait while the thread sleeps.
                    if (logQueue.size() == 0) {
                        try {
                            //  - if there are 0 entries after 5s, then force-flush the file
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            Log.e("CLog", "consumer interrupted");
                            //  FIXME - is this a good thing to do? *should* we be interrupted?
                        }
                        if (logQueue.size() == 0) {
                            finalFlush = true;
                            writer.flush();
                        }
                    }
                } else {
                    finalFlush = true;
                    writer.flush();
                }

                // The time check runs after every entry, while the writer's own check runs only
                // after a flush. After rotating, an upload is scheduled once if rotate(true)
                // requested it, and the flag is then cleared.
                if (isRotationDue() || (finalFlush && writer.needsRotation())) {
                    writer.rotate();
                    saveLastRotateTime(Clock.now());
                    if (forceRotate && appContext != null) {
                        scheduleUpload(appContext);
                        setForceRotate(false);
                    }
                }
            } catch (IOException e) {
                // Write failures go only to logcat; the entry is not retried.
                Log.e("CLog", new StringBuilder("IOException in writeToLog")
                        .append(e.getMessage())
                        .toString());
            }
        }

        public static boolean setForceRotate(boolean val) {
            forceRotate = val;
            return val;
        }
    }
}
