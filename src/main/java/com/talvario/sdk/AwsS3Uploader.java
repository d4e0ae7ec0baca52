/*
 * Uploads one file per call to an S3 bucket, building the S3 client lazily from the session
 * credentials held by AwsTokens and reusing it on later calls. Each object is stored under
 * userId/keyPrefix/fileName, with AES-256 server-side encryption requested in its metadata. A
 * client-side AWS failure clears both the cached tokens and the client, so the next upload must
 * build a new client from whatever tokens exist then. The region comes from regionName, with a
 * fixed fallback list that ends at us-east-1.
 */
package com.talvario.sdk;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.talvario.sdk.types.AwsTokens;

import java.io.File;

/**
 * Uploads files to S3 using the session credentials from {@link AwsTokens}.
 */
public class AwsS3Uploader implements FileUploader {
    private static final String TAG = "AwsS3Uploader";
    /**
     * Built on the first upload and reset to null after an AmazonClientException; it is public and
     * not final, so callers can also replace it.
     */
    public AmazonS3Client s3Client;
    public final String userId;
    public final String keyPrefix;
    public final String bucket;
    public final String endpoint;
    public final String regionName;

    public AwsS3Uploader(String userId, String keyPrefix, String bucket, String endpoint, String regionName) {
        this.userId = userId;
        this.keyPrefix = keyPrefix;
        this.bucket = bucket;
        this.endpoint = endpoint;
        this.regionName = regionName;
    }

    /**
     * Regions.fromName throws IllegalArgumentException for a name it does not know, and a null
     * from Region.getRegion is also checked, so either failure reaches the string fallback; for
     * example "xx-none-1" ends up as us-east-1 with a warning.
     */
    private Region getRegion() {
        Regions regions = null;
        try {
            regions = Regions.fromName(regionName);
        } catch (IllegalArgumentException e) {
            // handled by the fallback below
        }
        Region region = null;
        if (regions != null) {
            region = Region.getRegion(regions);
        }
        // fall back to a fixed set of known regions
        if (region == null) {
            if ("us-west-2".equals(regionName)) {
                region = Region.getRegion(Regions.US_WEST_2);
            } else if ("us-west-1".equals(regionName)) {
                region = Region.getRegion(Regions.US_WEST_1);
            } else if ("eu-west-1".equals(regionName)) {
                region = Region.getRegion(Regions.EU_WEST_1);
            } else if ("us-east-1".equals(regionName)) {
                region = Region.getRegion(Regions.US_EAST_1);
            } else {
                CLog.w(TAG, "Unknown region with regionstring " + regionName + "; defaulting to us-east-1");
                region = Region.getRegion(Regions.US_EAST_1);
            }
        }
        return region;
    }

    @Override
    public boolean upload(int successfullyLoaded, File f) throws UploaderException {
        boolean ok = false;
        if (s3Client == null) {
            s3Client = createClient();
        }
        if (s3Client == null) {
            throw new UploaderException(successfullyLoaded + " Could not create AWS client");
        }

        // The client is created before this check, so a null userId still builds and caches a
        // client.
        if (userId == null) {
            throw new UploaderException(successfullyLoaded + " Cannot uploadAndDeleteOneFile without valid userID");
        }
        long upl_size = f.length();
        // Example: userId "u1", keyPrefix "trips" and file a.bin give the key u1/trips/a.bin.
        String objKey = userId + "/" + keyPrefix + "/" + f.getName();
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);

        PutObjectRequest s3obj = new PutObjectRequest(bucket, objKey, f);
        s3obj.setMetadata(metadata);
        try {
            s3Client.putObject(s3obj);
            ok = true;
        } catch (AmazonClientException e) {
            CLog.w(TAG, e.getMessage());
            // drop the cached tokens and client
            AwsTokens.set(null);
            s3Client = null;
        } catch (Exception e) {
            CLog.e(TAG, successfullyLoaded + " uploadAndDeleteOneFile " + f.getName() + " size=" + upl_size, e);
        }
        return ok;
    }

    /**
     * Returns null when AwsTokens holds no tokens, which upload turns into an UploaderException;
     * otherwise sets a 15000 ms connection timeout, then applies the endpoint and then the region.
     */
    public AmazonS3Client createClient() {
        AmazonS3Client ret = null;

        AwsTokens token = AwsTokens.get();
        if (token != null) {
            ClientConfiguration cfg = new ClientConfiguration();
            int timeout = 15000;
            cfg.setConnectionTimeout(timeout);
            ret = new AmazonS3Client(new BasicSessionCredentials(token.accessKey, token.secretKey, token.sessionToken), cfg);
            ret.setEndpoint(endpoint);
            ret.setRegion(getRegion());

        }
        return ret;
    }
}
