/*
 * Stores and retrieves string data as files in one fixed subfolder of the app's cache directory.
 * getDataCacheManagerInstance returns a lazily created shared instance. readJsonData and
 * saveJsonData lock on the class object, so a read and a write made through these methods never
 * interleave. A missing file reads as an empty string, which callers such as AppExperienceManager
 * treat as no stored data.
 */
package com.talvario.drivewell.managers;

import android.content.Context;
import android.util.Log;

import com.talvario.sdk.CLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * provides middle layer to cache data into local directory
 */
public class DataCacheManager {
    public static final String TAG = DataCacheManager.class.getSimpleName();
    //Cache for Mileage Calculator
    public static final String MILEAGE_API_FILE_NAME = "mileage_data.json";

    //Folder name for storing the files into cache
    public static final String folderName = "CmtCache";

    //Base directory of the cache
    public final File baseDirectory;

    public static DataCacheManager mDataCacheInstance = null;

    /**
     * The first context passed creates the shared instance and fixes baseDirectory for all later
     * callers.
     */
    public static DataCacheManager getDataCacheManagerInstance(Context context) {
        if (mDataCacheInstance == null) {
            mDataCacheInstance = new DataCacheManager(context);
        }
        return mDataCacheInstance;
    }

    public DataCacheManager(Context context) {
        final File outputDir = context.getCacheDir();
        baseDirectory = new File(outputDir, folderName);
        // Starts as true so a folder that already exists isn't logged as a failure. Only a failed
        // mkdirs sets it to false.
        boolean isFolderCreated = true;
        //check if the cache folder is already available or not, create the folder, if it isnt already available
        if (!baseDirectory.exists()) {
            isFolderCreated = baseDirectory.mkdirs();
        }
        if (!isFolderCreated) {
            CLog.e(TAG, "Unable to create Cache Folder", null);
        }
    }

    /**
     * clears all the data cached from the CmtCache folder
     */
    public void clearData() {
        // listFiles returns null when the folder is missing or unreadable. Only direct children
        // are deleted, and a subfolder that still has contents stays.
        File[] files = baseDirectory.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public String readJsonData(String fileName) {
        synchronized (DataCacheManager.class) {
            StringBuilder buf = new StringBuilder();

            File cacheFile = new File(baseDirectory + "/" + fileName);
            try (final FileInputStream is = new FileInputStream(cacheFile);
                 InputStreamReader isr = new InputStreamReader(is);
                 BufferedReader reader = new BufferedReader(isr);
            ) {
                String line;
                    // readLine drops line terminators, so multi-line content comes back joined
                    // without newlines. That is harmless for JSON.
                    while ((line = reader.readLine()) != null) {
                        buf.append(line);
                    }
            } catch (IOException e) {
                // Any IOException, including a missing file, yields an empty string. Only errors
                // other than a missing file are logged.
                if (!(e instanceof FileNotFoundException)) {//file will not be found on first run
                    CLog.e(TAG, Log.getStackTraceString(e), null);
                }
                return "";
            }

            return buf.toString();
        }
    }

    public boolean saveJsonData(String response, String fileName) {
        synchronized (DataCacheManager.class) {
            try {
                final File cacheFile = new File(baseDirectory + "/" + fileName);
                try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                    // getBytes uses the platform default charset, which is the same one the
                    // InputStreamReader in readJsonData uses to decode.
                    fos.write(response.getBytes());
                    fos.flush();
                }
            } catch (IOException e) {
                CLog.e(TAG, Log.getStackTraceString(e), null);
                return false;
            }
        }
        return true;
    }

}
