/*
 * Moves trip telemetry from the filter engine's open file to the backend. Public request methods
 * post messages to one background HandlerThread, which handles them one at a time. A sync
 * compresses files from the private "fil" directory into the "uploads" directory, then uploads
 * them in TimestampedFile's sort order, either to S3 or through a proxy. It then notifies the
 * backend and can re-queue itself as a unique WorkManager job. The pending-notification flag is
 * kept in shared preferences between syncs, and the instance is a process-wide singleton reached
 * through get.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.talvario.sdk.crypto.SecretsProvider;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.UploadResult;
import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.NetworkActivityTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.FileUtils;
import com.talvario.sdk.util.Sp;
import com.google.android.gms.common.annotation.KeepName;

import app.helpers.Helpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Uploads the telematics files collected over the course of trips.
 */
@KeepName
public class TickUploader {
    /**
     * Also used as the WorkManager unique work name and tag, so scheduling, replacing and
     * cancelling all refer to the same job.
     */
    private static final String TAG = "TickUploader";
    /**
     * Set through setInstance and created lazily by get.
     */
    public static TickUploader instance;
    public final Context context;
    public final InternalConfiguration internalConfiguration;
    public final BackendDatasetNotifier tripStore;
    public final TagStatusManager tagStatusManager;
    public final Configuration configuration;
    public final ConnectionManager connectionManager;
    public final AppServerAwsTokensTask awsTokensTask;
    public final File rawFilesDir;
    public final File uploadsDir;
    /**
     * Guards the lazy creation of handler so that concurrent callers share one thread.
     */
    public final Object lock = new Object();
    /**
     * Created on first use by getHandler; every request message is processed on its looper.
     */
    public UploadHandler handler;
    /**
     * Fixed at construction from a runtime probe for the AWS SDK.
     */
    public final boolean awsEnabled;

    /**
     * Each public request method posts exactly one of these codes, and UploadHandler.handleMessage
     * dispatches on them.
     */
    private static final int MSG_STARTSTOP = 1001;
    private static final int MSG_SYNC = 1002;
    private static final int MSG_STARTING = 1003;
    private static final int MSG_INTTRIP = 1004;
    private static final int MSG_ROTATE = 1000;

    /**
     * Keeps the application context so the singleton does not hold an activity. Opens both private
     * directories, creating them if needed, and logs what they already contain.
     */
    public TickUploader(Context context) {
        this.context = context.getApplicationContext();
        internalConfiguration = InternalConfiguration.get(context);
        tripStore = BackendDatasetNotifier.getInstance(this.context);
        tagStatusManager = TagStatusManager.get(this.context);
        configuration = AppConfiguration.getConfiguration(this.context);
        connectionManager = ConnectionManager.get(this.context);
        awsTokensTask = new AppServerAwsTokensTask(context);
        rawFilesDir = this.context.getDir("fil", Context.MODE_PRIVATE);
        uploadsDir = this.context.getDir("uploads", Context.MODE_PRIVATE);
        // uploadsDir holds the files that uploadWaitingFiles sends and that getPendingFileCount
        // counts.
        FileUtils.dumpDirList(TAG, rawFilesDir, "ctor_rawFiles");
        FileUtils.dumpDirList(TAG, uploadsDir, "ctor_waitingFiles");
        boolean awsEnabledTmp = false;
        // If the AWS SDK class cannot be loaded, isAwsUploadEnabled stays false, s3Uploader stays
        // null, and every upload goes through ProxyUploader.
        try {
            Class.forName("com.amazonaws.AmazonClientException");
            awsEnabledTmp = true;
        } catch (ClassNotFoundException e) {
            CLog.i(TAG, "Not using Aws");
        }
        awsEnabled = awsEnabledTmp;
    }

    /**
     * Synchronized lazy creation; later calls return the same instance whatever context they pass.
     */
    @KeepName
    public static synchronized TickUploader get(Context context) {
        if (instance == null)
            setInstance(new TickUploader(context.getApplicationContext()));
        return instance;
    }

    public static synchronized void setInstance(TickUploader instance) {
        TickUploader.instance = instance;
    }

    /**
     * S3 is used only when the SDK is present and the configuration does not restrict uploads to
     * the proxy.
     */
    private boolean isAwsUploadEnabled() {
        return awsEnabled && !internalConfiguration.onlyUploadViaProxy();
    }

    /**
     * The handler sets recordingTrip, and later rotate requests are refused until uploadTrip
     * clears it.
     */
    public void rotateAtTripStart() {
        getHandler().sendEmptyMessage(MSG_STARTING);
    }

    /**
     * Closes the current filter-engine file on the handler thread, unless a trip is recording.
     */
    public void rotate() {
        getHandler().sendEmptyMessage(MSG_ROTATE);
    }

    /**
     * Schedules (or unschedules) an upload to run.
     */
    @Keep
    public EnqueuedWorkRequest scheduleTripUpload(boolean schedule) {
        // wm is used only on the cancel path; the enqueue below fetches the instance again.
        final WorkManager wm = WorkManagerImpl.getInstance(context);
        if (schedule) {
            CLog.i(TAG, "schedule");
            WorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(TickUploadWorker.class);
            workRequestBuilder.addTag(TAG);
            ((OneTimeWorkRequest.Builder) workRequestBuilder).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS);
            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            if (AppConfiguration.getConfiguration(context).isUploadOnWifiOnly()) {
                // filters on meteredness instead of wifi
                constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
            } else {
                constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            }
            Constraints constraints = constraintsBuilder.build();
            workRequestBuilder.setConstraints(constraints);
            OneTimeWorkRequest workRequest = (OneTimeWorkRequest) workRequestBuilder.build();
            // Because of REPLACE, a new schedule supersedes any queued job under TAG, so at most
            // one upload job waits at a time.
            final Operation op = WorkManagerImpl.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, workRequest);
            return new EnqueuedWorkRequest(workRequest.getId(), op);
        } else {
            CLog.i(TAG, "cancelling any existing Worker");
            // Returns null because there is no request to report.
            wm.cancelUniqueWork(TAG);
            // no EnqueuedWorkRequest() to return
            return null;
        }
    }

    /**
     * A sync that neither reschedules the WorkManager job nor flushes logs.
     */
    public void sync(TickUploadCallback callback) {
        sync(callback, false, false);
    }

    public void sync(TickUploadCallback callback, boolean schedule, boolean flushLogs) {
        Message msg = Message.obtain();
        msg.what = MSG_SYNC;
        // The booleans travel as 1 or 0 in arg1 and arg2, and handleMessage decodes them by
        // comparing with 1.
        msg.arg1 = schedule ? 1 : 0;
        msg.arg2 = flushLogs ? 1 : 0;
        msg.obj = callback;
        getHandler().sendMessage(msg);
    }

    public void uploadTrip(StartStopTuple ss, TickUploadCallback callback) {
        Message msg = Message.obtain();
        msg.what = MSG_STARTSTOP;
        // TripRequest packs the tuple and callback into the single obj slot of the message.
        msg.obj = new TripRequest(ss, callback);
        getHandler().sendMessage(msg);
    }

    public void postInterruptedTrip(String driveId) {
        Message msg = Message.obtain();
        msg.what = MSG_INTTRIP;
        msg.obj = driveId;
        getHandler().sendMessage(msg);
    }

    /**
     * Counts files in uploadsDir. performSync calls it before and after uploading to decide
     * whether work remains.
     */
    public int getPendingFileCount() {
        return uploadsDir.listFiles().length;
    }

    private UploadHandler getHandler() {
        // Without the lock, two first callers could each start a thread and one handler would be
        // lost.
        synchronized (lock) {
            if (handler == null) {
                HandlerThread ht = new HandlerThread("TickUploader");
                ht.start();
                handler = new UploadHandler(ht.getLooper());
            }
            return handler;
        }
    }

    /**
     * Runs only when the user is not authenticated. Also closes the filter-engine file and logs
     * the name that closeFile returns.
     */
    private void clearLocalFiles() {
        // clear all local files, nothing can be uploaded without authentication
        FileUtils.cleanDir(TAG, rawFilesDir);
        FileUtils.cleanDir(TAG, uploadsDir);
        Helpers.logInfoPair("deregisterDevice FE file ", FilterEngineManager.getFilterEngine(context).closeFile(), TAG);
    }

    /**
     * Closes the current filter-engine file first, phantom or not. A phantom trip finishes the
     * callback with false and its closed file is never registered as a dataset.
     */
    private void dispatch(TripRequest msg) {
        StartStopTuple ss = msg.tuple;
        TickUploadCallback callback = msg.callback;
        String closedFile = FilterEngineManager.getFilterEngine(context).closeFile();
        if (ss.phantom) {
            CLog.i(TAG, "Postponing upload of phantom " + ss);
            callback.finished(false);
        } else {
            BatteryMonitor mon = BatteryMonitor.get(context); // pull new reading
            BatteryTuple bt = mon.readBatteryTuple();
            // A battery tuple is written only when a reading is available.
            if (bt != null) {
                TupleWriter.pushBattery(bt);
            }

            // Registers the closed file under the trip's drive id. The follow-up sync asks for
            // rescheduling and a log flush, and because it is posted to this same handler it runs
            // only after dispatch returns.
            tripStore.addDataset(closedFile, ss.driveId);
            sync(callback, true, true);
        }
    }

    /**
     * Unlike dispatch, this starts no in-process sync; it registers the file and leaves the upload
     * to the WorkManager job.
     */
    private void onInterruptedTrip(String driveId) {
        String closedFile = FilterEngineManager.getFilterEngine(context).closeFile();
        Helpers.logInfoPair("onInterruptedTrip: closeFile ", closedFile, TAG);
        tripStore.addDataset(closedFile, driveId);
        scheduleTripUpload(true);
    }

    /**
     * Runs on the handler thread and always ends by calling callback.finished, whose argument says
     * whether more work is pending. Stages: check authentication, compress raw files, check the
     * network, check the AWS region and tokens, upload, notify the backend, then persist state and
     * optionally reschedule.
     */
    private void performSync(boolean schedule, boolean flushLogs, TickUploadCallback callback) {
        final boolean authenticated = UserManager.get(context).isAuthenticated();
        if (!authenticated) {
            // Unauthenticated devices drop all local data and report no further work.
            clearLocalFiles();
            callback.finished(false);
        } else {
            tagStatusManager.registerTags();
            LogCompressor compressor = new LogCompressor(tripStore, rawFilesDir, uploadsDir, internalConfiguration.getMaxTickUploadFileSize());
            // A false result means the filter-engine file is not ready. The callback gets true so
            // the caller tries again later.
            boolean sdkInitialized = compressor.compressFiles();
            if (!sdkInitialized) {
                CLog.i(TAG, callback.id + " sync giving up for now because FE file is not ready");
                callback.finished(true);
            } else {
                boolean moreWork = false;
                int pendingUploads = getPendingFileCount();
                if (pendingUploads > 0) {
                    moreWork = true;
                }
                // Without a network the callback only gets moreWork; no reschedule or log flush
                // happens even when schedule is true.
                if (!connectionManager.isNetworkAvailable()) {
                    if (configuration.isUploadOnWifiOnly() && !connectionManager.isWiFiConnected()) {
                        CLog.i(TAG, callback.id + " deferring ticks upload because upload via wifi only is set to true and there is no wifi available");
                    } else {
                        CLog.i(TAG, callback.id + " deferring ticks upload because no network is available");
                    }
                    callback.finished(moreWork);
                } else {
                    boolean updateTripList = false;

                    // Defaults to true, so the first sync with no stored value tries to notify the
                    // backend.
                    boolean pendingNotifications = Sp.get(context).getBoolean("HAS_PENDING_NOTIFICATIONS", true);
                    AwsTokens tokens = AwsTokens.get();
                    String awsRegion = internalConfiguration.getAwsRegion();
                    // This early return skips the network-activity tuple, the saved notification
                    // flag and any rescheduling.
                    if (awsRegion == null && isAwsUploadEnabled()) {
                        CLog.w(TAG, "Attempting to upload ticks with unset aws region");
                        callback.finished(moreWork);
                        return;
                    } else {
                        // without cached tokens, request new tokens from the appserver
                        if (tokens == null && isAwsUploadEnabled()
                                && awsTokensTask.makeRequest() != NetworkResultStatus.SUCCESS) {
                            CLog.w(TAG, callback.id + " Failed to refresh AWS tokens");
                        } else {
                            if (moreWork) {
                                AwsS3Uploader s3Uploader = null;
                                // A null s3Uploader makes uploadWaitingFiles fall back to
                                // ProxyUploader.
                                if(isAwsUploadEnabled()) {
                                    SecretsProvider secretsProvider = UserManager.get(context).getSecretsProvider();
                                    s3Uploader = new AwsS3Uploader(secretsProvider.getUserSecret(), configuration.getDeviceID(),
                                            internalConfiguration.getUploadsBucketName(), internalConfiguration.getS3endpoint(), awsRegion);
                                }
                                UploadResult result = uploadWaitingFiles(callback.id, tokens, s3Uploader);
                                if (result.uploadedDatasets.size() > 0) {
                                    updateTripList = true;
                                    pendingNotifications = true;
                                }
                                // Recounted from the directory rather than taken from the result,
                                // so files that were discarded also count as done.
                                int pendingAfterUpload = getPendingFileCount();
                                moreWork = pendingAfterUpload > 0;

                            }
                            if (pendingNotifications) {
                                // notifyBackend returns whether notifications are still pending; a
                                // false result means they went through, so the trip list is
                                // refreshed.
                                pendingNotifications = tripStore.notifyBackend(isAwsUploadEnabled());
                                if (!pendingNotifications) {
                                    updateTripList = true;
                                }
                            }

                            // The datasets table is synced only once nothing is waiting to be
                            // notified.
                            if (!pendingNotifications) {
                                tripStore.syncDatasetsTable();
                            }
                            if (updateTripList) {
                                Intent intent = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
                                // Sent through LocalBroadcastManager, so only receivers inside
                                // this app see it.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    }

                    NetworkActivityTuple nat = NetworkActivityTuple.getTuple();
                    if (nat != null) {
                        TupleWriter.pushNetworkActivity(nat);
                    }
                    boolean lastDriveExists = tripStore.getLastDriveId() != null;
                    Sp.get(context).edit().putBoolean("HAS_PENDING_NOTIFICATIONS", pendingNotifications).apply();
                    // Example: all files uploaded (moreWork false) and the notification succeeded
                    // (false), but getLastDriveId is non-null, so needsReschedule is true.
                    boolean needsReschedule = moreWork || pendingNotifications || lastDriveExists;
                    CLog.i(TAG, callback.id + " sync ended needsReschedule=" + needsReschedule
                            + " pendingUploads=" + moreWork
                            + " pendingNotifications=" + pendingNotifications
                            + " lastDriveExists=" + lastDriveExists);
                    // only reschedule when the caller asked for it
                    if (needsReschedule && schedule) {
                        // Always passes true here, so it enqueues the job rather than cancelling
                        // it.
                        scheduleTripUpload(needsReschedule);
                    }
                    if (flushLogs) {
                        CLog.scheduleUpload(context);
                    }
                    callback.finished(needsReschedule);
                }
            }
        }
    }

    /**
     * Files whose names TimestampedFile cannot parse are deleted. The rest are sorted and uploaded
     * through S3 when an uploader is given, otherwise through the proxy. Returns the createTime
     * strings of the uploaded files.
     */
    private UploadResult uploadWaitingFiles(final int syncId, AwsTokens awsToken, AwsS3Uploader s3Uploader) {
        Long timeUntilRetrySyncMillis = 0L;
        FileUtils.dumpDirList(TAG, uploadsDir, syncId + " uploadWaitingFiles");
        File[] filesToUpload = uploadsDir.listFiles();

        int pendingUploads = filesToUpload.length;
        List<String> uploadedDatasets = new ArrayList<String>();
        List<TimestampedFile> fileList = new ArrayList<TimestampedFile>();
        boolean pendingFiles = false;
        for (File file : filesToUpload) {
            TimestampedFile tsFile = TimestampedFile.parseUploadFile(file, TAG);
            if (tsFile == null) {
                // Unparseable files are deleted so they are not retried forever.
                file.delete();
            } else {
                fileList.add(tsFile);
            }
        }
        Collections.sort(fileList);

        if (fileList.size() > 0 && s3Uploader != null) {
            uploadFiles(syncId, fileList, uploadedDatasets, s3Uploader);
        } else if (fileList.size() > 0) {
            CLog.i(TAG, syncId + " Switching to proxy " + readProxyBaseUrl() + " token="
                    + (awsToken == null ? "null" : "<redacted>"));
            FileUploader fileUploader = new ProxyUploader();
            uploadFiles(syncId, fileList, uploadedDatasets, fileUploader);
        }

        // Logs the uploaded count against the count listed at the start, which includes files
        // deleted as unparseable.
        if (pendingUploads > 0) {
            Helpers.logInfo(new StringBuilder().append(syncId).append(" uploaded ").append(uploadedDatasets.size())
                    .append("/").append(pendingUploads).append(" files,  oldest="),
                    uploadedDatasets.size() == 0 ? "null" : uploadedDatasets.get(0), TAG);
        }
        // The second flag is true whenever the directory held any file when the method began.
        return new UploadResult(uploadedDatasets, filesToUpload.length != 0 || pendingFiles, timeUntilRetrySyncMillis);
    }

    /**
     * Stops at the first failure whose file is kept. Example: A uploads, B fails and is not
     * discardable, so C waits for the next sync. Each uploaded or discarded file is deleted on
     * disk and removed from fileList.
     */
    private void uploadFiles(int syncId, List<TimestampedFile> fileList, List<String> uploadedDatasets, FileUploader fileUploader) {
        for (final Iterator<TimestampedFile> it = fileList.iterator(); it.hasNext(); ) {
            boolean uploaded = false;
            TimestampedFile tsFile = it.next();
            try {
                uploaded = fileUploader.upload(syncId, tsFile.file);
                if (uploaded) {
                    uploadedDatasets.add(tsFile.createTime + "");
                    tsFile.file.delete();
                    it.remove();
                }
            } catch (UploaderException e) {
                CLog.e(TAG, syncId + " UploaderException", e);
            }

            if (!uploaded) {
                if (shouldDiscardFile(syncId, tsFile)) {
                    /*
                     * toss the file
                     */
                    tsFile.file.delete();
                    it.remove();
                } else {
                    /*
                     * stop trying to upload
                     */
                    CLog.i(TAG, syncId + " Stopping uploads");
                    break;
                }
            }
        }
    }

    /**
     * A file is discarded only when it is below 2 bytes, or when its modification time and its
     * createTime are both out of range in the same direction.
     */
    private boolean shouldDiscardFile(int syncId, TimestampedFile tsFile) {
        boolean toss = false;
        File file = tsFile.file;
        long fileLength = file.length();
        // Files of 0 or 1 byte are always tossed, whatever their age.
        if (fileLength < 2) {
            CLog.w(TAG, syncId + " Failed to upload tick file " + file.getName()
                    + " due to size (" + fileLength + " bytes) below minimum threshold (" + 2 + " bytes)");
            return true;
        }
        final long now = System.currentTimeMillis();
        // lastMod is seconds since the file was last modified; lastNow is Clock.now() divided by
        // 1000 minus createTime.
        long lastMod = (now - file.lastModified()) / 1000L;
        long lastNow = Clock.now() / 1000L - tsFile.createTime;
        // older than two weeks, or more than three days in the future
        if (lastMod > 1209600L && lastNow > 1209600L) {
            toss = true;
            CLog.e(TAG, syncId + " Failed to upload " + file.getName(), null);
        } else if (lastMod < -259200L && lastNow < -259200L) {
            toss = true;
            CLog.e(TAG, syncId + " Tossing file with ts too far in future " + file.getName(), null);
        }
        return toss;
    }

    private String readProxyBaseUrl() {
        // Reads the proxy base URL from preferences and falls back to a built-in default when it
        // is unset.
        return Sp.get().getString("proxy_server_base_url", "https://mobile-proxy.example");
    }

    /**
     * recordingTrip is read and written only inside handleMessage, so every access happens on the
     * handler thread.
     */
    private class UploadHandler extends Handler {
        public boolean recordingTrip = false;

        public UploadHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYNC:
                    performSync(msg.arg1 == 1, msg.arg2 == 1, (TickUploadCallback) msg.obj);
                    break;

                case MSG_STARTSTOP:
                    // The trip end clears the flag before dispatch, so rotate works again
                    // afterward.
                    recordingTrip = false;
                    TripRequest ssMsg = (TripRequest) msg.obj;
                    dispatch(ssMsg);
                    break;

                case MSG_STARTING:
                    recordingTrip = true;
                    Helpers.logInfoPair("Rotated ticks at trip start, file=", FilterEngineManager.getFilterEngine(context).closeFile(), TAG);
                    break;

                case MSG_INTTRIP:
                    String driveId = (String) msg.obj;
                    onInterruptedTrip(driveId);
                    break;

                case MSG_ROTATE:
                    if (recordingTrip) {
                        CLog.w(TAG, "Rejecting rotate while recording trip");
                    } else {
                        Helpers.logInfoPair("Rotated ticks now, file=", FilterEngineManager.getFilterEngine(context).closeFile(), TAG);
                    }
                    break;
            }
        }
    }

    /**
     * Immutable pair carried in Message.obj for MSG_STARTSTOP.
     */
    private static class TripRequest {
        public final StartStopTuple tuple;
        public final TickUploadCallback callback;

        public TripRequest(StartStopTuple tuple, TickUploadCallback callback) {
            this.tuple = tuple;
            this.callback = callback;
        }
    }

    /**
     * Static bridge used by the inner ProxyUploader to reach the instance's preference lookup.
     */
    private static String getProxyBaseUrl(TickUploader uploader) {
        return uploader.readProxyBaseUrl();
    }

    /**
     * Posts one file to the proxy's upload endpoint and returns true only on an accepted response
     * code. IOException returns false, while bad URLs and other exceptions become
     * UploaderException.
     */
    private class ProxyUploader implements FileUploader {
        @Override
        public boolean upload(int syncId, File file) throws UploaderException {
            boolean uploaded = false;
            final String proxyBaseUrl = getProxyBaseUrl(TickUploader.this);
            // the token is kept out of log and exception messages
            String logUrlStr = proxyBaseUrl + "/upload?filename=" + file.getName();
            // The filename and token are appended as raw query parameters.
            String urlStr = logUrlStr + "&token=" + internalConfiguration.getAwsToken();
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                throw new UploaderException(Helpers.concatPair("bad URL ", logUrlStr));
            }

            HttpURLConnection connection = null;
            try {
                AppServerUploader uploader = new AppServerUploader(new DefaultCoreEnv(TickUploader.this.context));
                // Opens the connection and sends the file as JSON, and the response code decides
                // the outcome.
                connection = uploader.doPost(url, file, "application/json", true);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK
                        || code == HttpURLConnection.HTTP_CONFLICT) {
                    // 200 and 409 both count as uploaded
                    uploaded = true;
                } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A 401 is logged as a bad key and the file counts as not uploaded.
                    CLog.e(TAG, syncId + " Bad api_key", null);
                } else if (code / 100 == 4) {
                    // Other 4xx codes are logged as warnings; 5xx and other codes are logged as
                    // errors.
                    CLog.w(TAG, syncId + " backupUpload rejection code=" + code + " for " + file.getName());
                } else {
                    CLog.e(TAG, syncId + " backupUpload code=" + code + " for " + file.getName(), null);
                }
            } catch (IOException e) {
                // Network failures return false, so uploadFiles either discards the file or stops
                // the run.
                CLog.i(TAG, syncId + " backupUpload IOException from POST to " + logUrlStr + " " + e.getMessage());
            } catch (Exception e) {
                // Any other failure is wrapped, and uploadFiles catches it.
                throw new UploaderException(syncId + " backupUpload exception from POST to " + logUrlStr + " " + e.getMessage());
            } finally {
                // Disconnects on every path once a connection exists.
                if (connection != null)
                    connection.disconnect();
            }
            return uploaded;
        }
    }
}
