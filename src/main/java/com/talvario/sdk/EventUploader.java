/*
 * Stores event messages on disk and uploads them in the background. startUpload saves each message
 * as a numbered block file in a per-message-id directory under the upload dir, next to a
 * Manifest.txt that names the adapter class. It then posts an upload pass to a single
 * HandlerThread. uploadPending walks every directory, POSTs the blocks in counter order and
 * deletes each one once the server answers below 500. While a sequence of messages is still
 * arriving, the recording flag keeps emptied directories in place; each pass reports through an
 * EventUploadCallback whether a retry is needed.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;

import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;

import com.talvario.sdk.internal.types.EventMessage;
import com.talvario.sdk.internal.types.EventMessageAdapter;
import com.talvario.sdk.types.CompressionType;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.util.FileUtils;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Observer;

import app.helpers.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class EventUploader {

    private static final String LOGTAG = "EventUploader";
    /**
     * Process-wide singleton, filled lazily by get; once it exists, the env passed to later get
     * calls is ignored.
     */
    public static EventUploader instance;

    /**
     * Staging directory: each message is fully written here under a random UUID name before being
     * renamed into uploadDir.
     */
    public final File inputDir;
    /**
     * Runs on its own HandlerThread, so upload passes and job scheduling run one at a time, in
     * posting order, off the caller's thread.
     */
    public final UploadHandler handler;
    /**
     * Holds one subdirectory per message id, each with a Manifest.txt and block files named by
     * message counter.
     */
    public final File uploadDir;
    public final CoreEnv env;
    public final Charset charset = Charset.forName("UTF-8");
    /**
     * Emits the name of each upload directory removed after its blocks are sent; as a
     * BehaviorSubject it replays the latest name to new subscribers.
     */
    public final BehaviorSubject<String> deletedSubject = BehaviorSubject.create(); // dirname
    /**
     * True from the first message of a sequence until the last one; while true, uploadPending
     * leaves empty directories alone because more blocks for them may still arrive.
     */
    public boolean recording = false;

    public synchronized boolean isRecording() {
        return recording;
    }

    /**
     * Logs and assigns only on an actual change, so repeated calls with the same value do nothing.
     */
    private synchronized void setRecording(boolean b) {
        if (b != recording) {
            CLog.i(LOGTAG, "isRecording " + recording + "->" + b);
            recording = b;
        }
    }

    // Intentionally empty.
    public synchronized void setUploadActive(boolean b) {
    }

    /**
     * Synchronized so concurrent first callers cannot create two instances, which would start two
     * handler threads over the same directories.
     */
    public static synchronized EventUploader get(CoreEnv env) {
        if (instance == null) {
            instance = new EventUploader(env);
        }
        return instance;
    }

    public EventUploader(CoreEnv env) {
        this.env = env;
        inputDir = env.getContext().getDir("events-in", Context.MODE_PRIVATE);
        uploadDir = env.getContext().getDir("events-upload", Context.MODE_PRIVATE);
        // Started before getLooper, which waits for the thread's looper and returns null for a
        // thread that was never started.
        HandlerThread thread = new HandlerThread("EventUploadHandler");
        thread.start();
        handler = new UploadHandler(thread.getLooper());
    }

    /**
     * Runs one upload pass on the handler thread and tells finishedCallback whether another pass
     * is needed.
     */
    public void uploadPending(EventUploadCallback finishedCallback) {
        File[] entries = uploadDir.listFiles();
        // With no directories at all, the pass is complete and needs no reschedule, even while
        // recording.
        if (entries.length == 0) {
            finishUpload(false, "upload: nothing to upload. All done.", finishedCallback);
            return;
        }
        // Captured once, so every block's age in this pass is measured against the same time.
        long now = Clock.now();
        // Comparing o2 to o1 sorts by descending lastModified, so the newest directories go first.
        Arrays.sort(entries, (o1, o2) -> Long.valueOf(o2.lastModified()).compareTo(o1.lastModified()));
        for (File dir : entries) {
            File[] blocks = dir.listFiles(nonManifestFilter);
            if (blocks.length > 0) {
                try {
                    // The manifest holds the adapter class name that persistMessage wrote; the
                    // class is loaded by reflection and needs a public no-arg constructor.
                    String className = FileUtils.readFileToString(
                            LOGTAG, dir, "Manifest.txt", CompressionType.NONE);
                    EventMessageAdapter adapter =
                            (EventMessageAdapter) Class.forName(className).newInstance();
                    // Names are message counters, so a numeric sort sends 2 before 10, unlike a
                    // string sort; a non-numeric name throws here and lands in the outer catch.
                    Arrays.sort(blocks, (o1, o2) -> Integer.valueOf(o1.getName()).compareTo(Integer.valueOf(o2.getName())));
                    for (File blockFile : blocks) {
                        String filename = dir.getName() + "/" + blockFile.getName();
                        HttpURLConnection connection = null;
                        try {
                            AppServerUploader uploader = new AppServerUploader(env);
                            String path = adapter.getPath();
                            connection = uploader.doPostToDefaultEndpoint(path,
                                    blockFile,
                                    "application/json",
                                    false);
                            int code = connection.getResponseCode(); // this blocks
                            if (code >= 200 && code < 500) {
                                // below 500 the block is done with; server errors are retried
                                boolean del = blockFile.delete();
                                // Only an exact 200 is logged as success; other 2xx codes and all
                                // 4xx codes are logged as failures, though the block is deleted
                                // either way.
                                if (code == 200) {
                                    CLog.i(LOGTAG, "upload " + filename + " success, deleted=" + del);
                                } else {
                                    CLog.w(LOGTAG, "upload " + filename + " failed, code=" + code + ", deleted=" + del);
                                }
                            } else {
                                // Codes of 500 and above, and any below 200, are thrown so that
                                // the catch below ends the pass with a reschedule.
                                throw new NetworkException(code);
                            }
                        } catch (Exception e) {
                            // Any failure stops the whole pass: the remaining blocks and
                            // directories wait for a later pass, and the callback runs before the
                            // age check and the disconnect in finally.
                            finishUpload(true, "upload " + filename + " failed " + e.getMessage(), finishedCallback);
                            // Seven days is 604,800,000 ms; a block last written longer ago than
                            // that before the pass started is dropped, so a block that keeps
                            // getting 5xx is not retried forever.
                            if (now - blockFile.lastModified() > TimeUnit.DAYS.toMillis(7)) {
                                // hasn't been changed in a while. Give up
                                CLog.w(LOGTAG, "upload: deleting " + filename + " because it is too old");
                                blockFile.delete();
                            }
                            return;
                        } finally {
                            if (connection != null) {
                                try {
                                    connection.disconnect();
                                } catch (Exception e) {
                                    CLog.e(LOGTAG, "uploadSync: failed to disconnect", e);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Reached for a missing or unreadable manifest, an adapter that cannot be
                    // loaded or instantiated, or a non-numeric block name; the directory goes to
                    // cleanDir and the loop moves on.
                    CLog.e(LOGTAG, "Failed to process event " + dir.getName(), e);
                    FileUtils.cleanDir(LOGTAG, dir);
                }
            } else {
                // this shouldn't happen (persistMessage deletes on error)
                // but still, let's check
                CLog.i(LOGTAG, "upload: event dir " + dir.getName() + " is empty");
            }
        }
        if (!isRecording()) {
            // if not recording, then we don't expect to get more mesages and can safely
            // clean up our empty dirs
            for (File dir : entries) {
                // Listed again because blocks deleted in the loop above may have just emptied this
                // directory.
                if (dir.listFiles(nonManifestFilter).length == 0) {
                    String filename = dir.getName();
                    long lastModified = dir.lastModified();
                    // The manifest has to go first, because File.delete fails on a non-empty
                    // directory.
                    new File(dir, "Manifest.txt").delete();
                    boolean res = dir.delete();
                    CLog.i(LOGTAG, "upload: deleted " + filename + " res=" +res+ " lastMod=" + lastModified);
                    deletedSubject.onNext(filename);
                }
            }
            // Only a completely empty upload directory ends the pass without a reschedule and
            // triggers a sync.
            if (uploadDir.listFiles().length == 0) {
                finishUpload(false, "upload: all dirs deleted. All done.", finishedCallback);
                Syncher syncher = Syncher.get(env.getContext());
                syncher.scheduleSync(false);
                return;
            }
        }
        // Reached while recording, or when some directory still holds blocks.
        finishUpload(true, "upload: needs reschedule", finishedCallback);
    }

    public final FilenameFilter nonManifestFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return !"Manifest.txt".equals(name);
        }
    };

    /**
     * setUploadActive has an empty body, so the only effects are the log line and the callback,
     * which runs on the caller's thread before this returns.
     */
    public void finishUpload(boolean needsReschedule, String why, EventUploadCallback callback) {
        setUploadActive(needsReschedule);
        CLog.i(LOGTAG, why);
        callback.finished(needsReschedule);
    }

    /**
     * Reached through message 1001 on the handler thread; the job runs EventUploaderWorker, which
     * posts its own upload pass.
     */
    public void scheduleUploadJob() {
        Context context = env.getContext();

        // Use a one-shot job, retry uploader with backoff if it fails.
        // Don't queue up multiple backup retry if there is a pending upload job,
        // just ensure the original upload job gets scheduled.
        androidx.work.WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(EventUploaderWorker.class)
                .setInitialDelay(30L, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS);
        // Requires a connected network, so while offline the job stays pending instead of running
        // and failing.
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        builder.setConstraints(constraints);
        OneTimeWorkRequest request = ((OneTimeWorkRequest.Builder) builder).build();
        // The worker's retry result restarts the job after a 30 s backoff that grows
        // exponentially, roughly 30, 60, 120 s.
        WorkManager.getInstance(context)
                .enqueueUniqueWork("EventUploader", ExistingWorkPolicy.KEEP, request);
        CLog.i(LOGTAG, "scheduled upload job");

    }

    /**
     * On IOException this removes what it wrote and logs without rethrowing, so that message is
     * never uploaded.
     */
    public void persistMessage(EventMessage msg) {
        File file = null;
        File myFileWritten = null;
        File dir = null;
        File manifest = null;
        try {
            // write it out to disk
            file = new File(inputDir, UUID.randomUUID().toString());
            writeFile(file, msg.toJson()); // this can throw

            // move the msg to where it belongs
            dir = new File(uploadDir, msg.getId());
            // The result is ignored; a directory left by earlier messages with the same id is
            // reused.
            dir.mkdir();
            manifest = new File(dir, "Manifest.txt");
            if (!manifest.exists()) {
                // remember the adapter class, the upload uses it to find the endpoint path
                writeFile(manifest, msg.getAdapter().getClass().getName()); // this can throw FNFE
            }
            // The counter becomes the file name, which uploadPending parses as an integer; two
            // messages with the same id and counter map to the same file.
            myFileWritten = new File(dir, "" + msg.getCounter());
            final String msgname = dir.getName() + "/" + myFileWritten.getName();
            // Moved only after the JSON is fully written, so the handler thread's pass sees only
            // complete blocks.
            file.renameTo(myFileWritten);
            CLog.i(LOGTAG, "persistMsgSync: persisted " + msgname + " bytes=" + myFileWritten.length());
        } catch (IOException e) {
            CLog.e(LOGTAG, "persistMsgSync: Failed to write msg=" + msg.getCounter(), e);
            try {
                if (file != null) file.delete();
                if (myFileWritten != null) myFileWritten.delete();
                if (manifest != null) manifest.delete();
            } catch (Exception ex) {
                CLog.w(LOGTAG, "persistMsgSync: exception deleting msg=" + msg.getCounter() + " " + e.getMessage());
            }
        }
    }

    /**
     * Writes UTF-8, overwriting any existing file; try-with-resources closes the stream even when
     * the write throws.
     */
    public void writeFile(File file, String json) throws IOException {
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), charset)) {
            writer.write(json);
        }
    }

    /**
     * Called once per message; the last message turns recording off before its pass is posted, so
     * that pass can delete emptied directories.
     */
    public void startUpload(EventMessage msg) {
        CLog.i(LOGTAG, "startUpload: msg " + msg.getCounter() + " last=" + msg.isLast());
        setRecording(true);
        persistMessage(msg);
        if (msg.isLast()) {
            setRecording(false);
        }
        postCallback(new EventUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i(LOGTAG, "startUpload: after upload attempt, msg " + msg.getCounter() + ", success=" + !needsReschedule + " last=" + msg.isLast());
                if (msg.isLast()) {
                    // Queued behind the running pass, so the WorkManager job is scheduled after
                    // this pass ends.
                    handler.sendEmptyMessage(1001); // just the initial request, not retries
                    if (needsReschedule) {
                        // failed, so try again in 5 seconds
                        postCallback(new EventUploadCallback() {
                            @Override
                            public void finished(boolean needsReschedule) {
                                CLog.i(LOGTAG, "startUpload: second attempt, success=" + !needsReschedule);
                            }
                        }, 5000);
                    }
                }
            }
        }, 0);
    }

    /**
     * Message 1000 carrying the callback makes the handler run uploadPending with it after delay
     * ms.
     */
    public void postCallback(EventUploadCallback callback, long delay) {
        Message msg = Message.obtain();
        msg.what = 1000;
        msg.obj = callback;
        handler.sendMessageDelayed(msg, delay);
    }

    public void subscribe(Observer<String> s) {
        Helpers.subscribeOnMain(deletedSubject, s);
    }

    /**
     * Dispatches on msg.what: 1000 runs an upload pass with the attached callback, 1001 schedules
     * the WorkManager job, and any other code is only logged.
     */
    class UploadHandler extends Handler {

        public UploadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1000:
                    uploadPending((EventUploadCallback) msg.obj);
                    break;
                case 1001:
                    scheduleUploadJob();
                    break;
                default:
                    Helpers.logWarning("Unhandled msg ", msg, LOGTAG);
            }
        }
    }


}
