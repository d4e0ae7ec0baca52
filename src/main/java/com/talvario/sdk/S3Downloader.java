/*
 * Downloads processed drive results from an S3 bucket into app-private storage and tracks each
 * download through the hash column of the trips table. refresh lists the user's objects under
 * their secret prefix and clears stored hashes that no longer match the remote ETags. It then
 * downloads each listed drive whose row still has a null hash, first into a temporary file that is
 * renamed to driveId.gz in the results directory. Drives with no remote object get the hash
 * MISSING, so later queries skip them. Table writes hold the shared dbLock, and stopping the
 * manager starts a thread that removes stale pending, expired and temporary files.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.NetworkResult;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.util.FileUtils;
import com.talvario.sdk.util.StringUtils;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class S3Downloader extends AbstractManager {

    public File downloadsDir;
    public File resultsDir;
    /**
     * Lock supplied by the owner and held around every update this class makes to the trips table;
     * the queries here run without it.
     */
    public final Object dbLock;
    /**
     * Column order matters: the code reads drive_id at index 0 and hash at index 1.
     */
    public static final String[] tripColumns = {"drive_id", "hash"};
    /**
     * Reset at the start of each download pass and raised once per drive that arrived, so it
     * counts only the latest pass.
     */
    public int successCount;

    public S3Downloader(Model model, Object lock) {
        super(model);
        this.dbLock = lock;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleanup runs on its own thread, so the file work does not block the stop call.
        new Thread(new CleanFilesThread()).start();
    }

    class CleanFilesThread implements Runnable {
        @Override
        public void run() {
            try {
                cleanPendingDrives();
                cleanExpiredDrives();
                // Emptying the downloads directory last removes temp files left behind by failed
                // renames.
                FileUtils.cleanDir("S3Downloader", getDownloadsDir());

            } catch (Exception e) {
                CLog.e("S3Downloader", "CleanTripFilesThread", e);
            }
        }
    }

    private void cleanExpiredDrives() {
        CLog.v("S3Downloader", "cleanExpiredDrives");
        File[] files = getResultsDir().listFiles();
        for (File f : files) {
            // Only names longer than eight characters are checked; for "abc123.gz" the id looked
            // up is "abc123", and the file is deleted when the trip manager has no state for it.
            if (f.getName().length() > 8) {
                String[] tokens = f.getName().split("[.]");
                if (tokens.length == 0) {
                    CLog.w("S3Downloader", "cleanExpiredDrives: unexpected file " + f.getName());
                } else {
                    if (model.getTripManager().getTripState(tokens[0]) == null) {
                        if (f.delete()) {
                            CLog.i("S3Downloader", "Deleted expired trip result " + f.getName());
                        } else {
                            CLog.e("S3Downloader", "Error deleting expired trip result " + f.getName(), null);
                        }
                    }
                }
            }
        }
    }

    private void cleanPendingDrives() {
        CLog.v("S3Downloader", "cleanPendingDrives");
        Context context = model.getContext();
        File pendingDownloadDir = context.getDir("pending", Context.MODE_PRIVATE);
        // A pending file is deleted once a file of the same name exists in the results directory.
        for (File f : pendingDownloadDir.listFiles()) {
            File resultFile = new File(getResultsDir(), f.getName());
            if (resultFile.exists()) {
                f.delete();
            }
        }
    }

    private SQLiteDatabase getDatabase() {
        return TripManagerDb.getDatabase(getModel().getContext());
    }

    private synchronized File getDownloadsDir() {
        // Lazy init is synchronized because both downloadDrive and the cleanup thread call this.
        if (downloadsDir == null) {
            downloadsDir = getModel().getContext().getDir("downloads", Context.MODE_PRIVATE);
        }
        return downloadsDir;
    }

    private synchronized File getResultsDir() {
        if (resultsDir == null) {
            resultsDir = getModel().getContext().getDir("results", Context.MODE_PRIVATE);
        }
        return resultsDir;
    }

    public boolean isDownloadPending() {
        if (!InternalConfiguration.get(model.getContext()).isS3DownloadEnabled())
            return false;
        // The missing list is created only when a row matches, so a non-null result means at least
        // one drive is waiting.
        return (getMissingDriveIds() != null);
    }

    public NetworkResultStatus refresh() {
        if (!InternalConfiguration.get(model.getContext()).isS3DownloadEnabled()) {
            CLog.di("S3Downloader", "refresh", "S3 Downloads disabled");
            // Listeners still get a REMOTE change event when downloads are turned off.
            BusProvider.bus.post(TripListChange.REMOTE);
            return NetworkResultStatus.NO_ACTION;
        }
        NetworkResult result = downloadMissingDrives();
        CLog.v("S3Downloader", "download result=" + result);
        // Skipping the event after logout keeps a finished download from announcing trips once the
        // user is signed out.
        if (model.isAuthenticated())
            BusProvider.bus.post(TripListChange.REMOTE);
        else
            CLog.w("S3Downloader", "User logged out while we were downloading");

        return result.status;
    }

    private List<String> getMissingDriveIds() {
        // Stays null both for an empty result and for a failed query, so callers cannot tell the
        // two apart.
        List<String> missing = null;
        Cursor c = null;
        try {
            // Selects visible drives with state 0 that are not tag-only and have no hash; rows
            // holding MISSING or an ETag are left out.
            c = getDatabase().query("trips",
                    tripColumns,
                    "hide=0 and state=0 and tag_only=0 and hash is null",
                    null,
                    null,
                    null,
                    null,
                    null);

            while (c.moveToNext()) {
                if (missing == null)
                    missing = new ArrayList<String>();
                missing.add(c.getString(0));
            }
        } catch (Exception e) {
            CLog.e("S3Downloader", "getProcessedDrivesNeedingDownload " + e.getMessage(), null);
        } finally {
            if (c != null)
                c.close();
        }
        return missing;
    }

    private NetworkResult downloadMissingDrives() {
        AwsTokens tokens = AwsTokens.get();
        if (tokens == null) {
            CLog.e("S3Downloader", "No tokens", null);
            return new NetworkResult(NetworkResultStatus.CLIENT_ERROR);
        }
        AmazonS3Client client = new AmazonS3Client(new BasicSessionCredentials(tokens.accessKey, tokens.secretKey, tokens.sessionToken));
        SdkSecretsProvider secretsProvider = (SdkSecretsProvider) UserManager.get(model.getContext()).getSecretsProvider();
        String userId = secretsProvider.getUserSecret();
        if (userId == null) {
            CLog.w("S3Downloader", "Cannot uploadAndDeleteOneFile without valid userID");
            return new NetworkResult(NetworkResultStatus.CLIENT_ERROR);
        }

        int failureCountCredentialsExpired = 0;
        int failureCountNetwork = 0;
        successCount = 0;
        NetworkResultStatus status = NetworkResultStatus.NO_ACTION;

        // Maps each drive id to its remote ETag; null means the listing failed, which is reported
        // as a network failure.
        Map<String, String> remoteHashesById = getDirectoryListing(userId, client);
        if (remoteHashesById == null) {
            CLog.v("S3Downloader", "No result from listing dir");
            return new NetworkResult(NetworkResultStatus.NETWORK_FAILURE, successCount, 0L);
        }

        CLog.v("S3Downloader", "results dir contains " + remoteHashesById.size() + " files");

        // Must run before getMissingDriveIds, because setting a changed hash back to null is what
        // makes that drive eligible for re-download in this same pass.
        clearMismatchedHashes(remoteHashesById);

        List<String> missingDrives = getMissingDriveIds();
        if (missingDrives == null) {
            CLog.v("S3Downloader", "No missing drives");
            return new NetworkResult(NetworkResultStatus.NO_ACTION, successCount, 0L);
        }

        // Shuffled so the download order varies from pass to pass.
        Collections.shuffle(missingDrives);
        MapDataReader mapDataReader = new MapDataReader(model.getContext());
        for (String driveId : missingDrives) {
            if (remoteHashesById.containsKey(driveId)) {
                status = downloadDrive(userId, driveId, client);
                if (status == NetworkResultStatus.CREDENTIALS_EXPIRED)
                    failureCountCredentialsExpired++;
                if (status == NetworkResultStatus.NETWORK_FAILURE)
                    failureCountNetwork++;
                // The polyline is cached after every attempt, whether or not the download
                // succeeded.
                model.getTripManager().cachePolyline(driveId, mapDataReader, true);
            } else {
                // Writing MISSING takes the row out of the null-hash query; if the object appears
                // later, clearMismatchedHashes sees MISSING differ from its ETag and nulls the
                // hash again.
                setHash(driveId, "MISSING");
            }
        }

        CLog.i("S3Downloader", "trips=" + missingDrives.size() + " success=" + successCount + " credFail=" + failureCountCredentialsExpired + " netFail=" + failureCountNetwork);
        // status otherwise holds the last drive's result, or NO_ACTION if no drive was listed
        // remotely. With three drives all returning CREDENTIALS_EXPIRED it becomes
        // NETWORK_FAILURE; with two of three expired, the last drive's status stands.
        if (failureCountCredentialsExpired > 0 && failureCountCredentialsExpired == missingDrives.size())
            status = NetworkResultStatus.NETWORK_FAILURE; // stop if all files fail due to expired credentials

        return new NetworkResult(status, successCount, 0L);
    }

    private String getBucketName() {
        InternalConfiguration config = InternalConfiguration.get(model.getContext());
        String cmtBidString = config.getAwsToken();
        // The bucket name is the configured token value placed between a fixed prefix and suffix.
        return "cmt-" + cmtBidString + "-mobile-results";
    }

    private NetworkResultStatus downloadDrive(String path, String driveId, AmazonS3Client client) {
        // With a random temp name, a partial file never sits at the final results path.
        String tempName = UUID.randomUUID().toString();
        File downloadFile = new File(getDownloadsDir(), tempName + ".gz");
        ObjectMetadata md = null;
        String hash = null;
        // the download only counts as failed when getObject throws or returns nothing
        boolean success = false;
        try {
            String bucketName = getBucketName();
            String key = path + "/" + driveId + ".gz";
            GetObjectRequest req = new GetObjectRequest(bucketName, key, null);
            // Writes the object to the temp file and returns its metadata; the ETag becomes the
            // stored hash that later listings are compared against.
            md = client.getObject(req, downloadFile);
            if (md == null) {
                CLog.d("S3Downloader", "Failed to getObject=" + driveId);
            } else {
                success = true;
                hash = md.getETag();
                CLog.d("S3Downloader", "download OK " + driveId + " hash=" + StringUtils.getShortenedString(hash));
                successCount++;
            }
        } catch (AmazonS3Exception e) {
            // AmazonS3Exception must be caught before its superclasses. A 403 or 400 status counts
            // as expired credentials and returns at once, skipping the NETWORK_FAILURE return
            // below.
            int statusCode = e.getStatusCode();
            CLog.v("S3Downloader",
                    "GetObjectRequest S3 driveId=" + driveId + " failed " +
                            " errorCode=" + e.getErrorCode() +
                            " code=" + statusCode +
                            " error=" + e.getMessage() +
                            " id=" + e.getExtendedRequestId());
            if (statusCode == 403 || statusCode == 400)
                return NetworkResultStatus.CREDENTIALS_EXPIRED;
        } catch (AmazonServiceException e) {
            CLog.e("S3Downloader", "getObject service failure", e);
        } catch (AmazonClientException e) {
            CLog.w("S3Downloader", "getObject client failure " + e.getMessage());
        } catch (Exception e) {
            CLog.e("S3Downloader", "getObject failure", e);
        }
        if (!success)
            return NetworkResultStatus.NETWORK_FAILURE;

        // The hash is stored before the rename. If the rename fails, the hash is cleared again so
        // the drive is queried as missing on a later pass, and the temp file waits for cleanup.
        NetworkResultStatus status = storeHash(driveId, hash);

        if (status == NetworkResultStatus.SUCCESS) {
            // Locks on the results directory object, which getResultsDir caches as a single
            // instance.
            synchronized (getResultsDir()) {
                File results = new File(getResultsDir(), driveId + ".gz");
                if (!downloadFile.renameTo(results)) {
                    CLog.e("S3Downloader", "Failed to move downloaded driveID=" + driveId, null);
                    setHash(driveId, (String)null);
                    status = NetworkResultStatus.LOCAL_FAILURE;
                }
            }
        }
        return status;
    }

    /**
     * Returns SUCCESS whenever the update runs without throwing, even if no row matched.
     */
    private NetworkResultStatus storeHash(String driveUuid, String hash) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("hash", hash);
            synchronized (dbLock) {
                getDatabase().update(
                        "trips",
                        cv,
                        "drive_id = ?",
                        new String[] {driveUuid});
            }
            return NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e("S3Downloader", "Failed to insert/update file hash", e);
        }

        return NetworkResultStatus.LOCAL_FAILURE;
    }

    private void clearMismatchedHashes(Map<String,String> remoteHashesById) {
        Cursor c = null;
        try {
            c = getDatabase().query(
                    "trips",
                    tripColumns,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            while (c.moveToNext()) {
                String id = c.getString(0);
                String currentHash = c.getString(1);
                // Rows with no stored hash are already eligible for download, and ids missing from
                // the listing are left unchanged.
                if (currentHash != null && remoteHashesById.containsKey(id)) {
                    String remoteHash = remoteHashesById.get(id);
                    if (!currentHash.equals(remoteHash)) {
                        CLog.i("S3Downloader", "mobile results changed for " + id);
                        setHash(id, (String)null);
                    }
                }
            }
        } catch (Exception e) {
            CLog.e("S3Downloader", "nullOnHashMismatch " + e.getMessage(), null);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Unlike storeHash, this writes an explicit SQL NULL when hash is null and only logs failures
     * instead of reporting them.
     */
    private void setHash(String driveUuid, String hash) {
        try {
            ContentValues cv = new ContentValues();
            if (hash == null)
                cv.putNull("hash");
            else
                cv.put("hash", hash);

            synchronized (dbLock) {
                getDatabase().update(
                        "trips",
                        cv,
                        "drive_id = ?",
                        new String[] {driveUuid});
            }
        } catch (Exception e) {
            CLog.e("S3Downloader", "Failed to update file hash: " + driveUuid + " hash=" + hash, e);
        }
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        CLog.v("S3Downloader", "onAuthStateChange " + change);
        // Deregistration empties the results directory but leaves the hash column as it is.
        if (change == AuthStateChange.DEREGISTERED)
            FileUtils.cleanDir("S3Downloader", getResultsDir());
    }

    private Map<String, String> getDirectoryListing(String secret, AmazonS3Client client) {
        try {
            String bucketName = getBucketName();
            Map<String, String> hashesById = new HashMap<String, String>();
            // Keys are the user secret followed by a slash, so only this user's objects are
            // listed.
            String prefix = secret + "/";
            ObjectListing listing = client.listObjects(bucketName, prefix);
            addHashes(prefix, hashesById, listing.getObjectSummaries());

            // Listings come back in pages, and each truncated page is followed by the next batch
            // until every key is collected.
            while (listing.isTruncated()) {
                listing = client.listNextBatchOfObjects(listing);
                addHashes(prefix, hashesById, listing.getObjectSummaries());
            }

            return hashesById;
        } catch (AmazonServiceException e) {
            CLog.e("S3Downloader", "getDirectoryListing service failure", e);
        } catch (AmazonClientException e) {
            CLog.w("S3Downloader", "getDirectoryListing client failure " + e.getMessage());
            // A client-side failure drops the cached tokens, so the next token check finds none
            // and requests new ones.
            AwsTokens.set(null);
        } catch (Exception e) {
            CLog.e("S3Downloader", "getDirectoryListing", e);
        }
        return null;
    }

    private void addHashes(String prefix, Map<String, String> hashesById, List<S3ObjectSummary> items) {
        for (S3ObjectSummary s : items) {
            String driveId = s.getKey();
            String hash = s.getETag();
            // For key "u1/d42.gz" with prefix "u1/", stripping the prefix and ".gz" leaves "d42",
            // which is mapped to the object's ETag; keys without ".gz" are logged and skipped.
            driveId = driveId.replace(prefix, "");
            if (driveId.contains(".gz")) {
                driveId = driveId.replace(".gz", "");
                hashesById.put(driveId, hash);
            } else {
                CLog.w("S3Downloader", "addHashes: unexpected file " + driveId);
            }
        }
    }
}
