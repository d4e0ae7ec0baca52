/*
 * Static helpers for local files: recursive deletion, gzip or bzip2 compression, directory
 * listings and file ages, asset JSON loading, and plain text reads and writes. readFileToString
 * looks for .gz and .bz2 suffixes and expects bzip2 files to start with the two bytes BZ that
 * compressFile writes before the CBZip2OutputStream data. compressFile, getFileCount and
 * loadJSONFromAsset catch errors and log or print them. readFileToString and the plain-text
 * methods throw IOException to the caller.
 */
package com.talvario.sdk.util;

import android.content.Context;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.CompressionType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.bzip2.CBZip2OutputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    /**
     * Returns total number of directories and files deleted.
     *
     * @return total number of directories and files deleted.
     */
    public static int cleanAndRemoveDir(File directory) {
        // Depth-first: children are deleted before the directory itself, because File.delete fails
        // on a non-empty directory. Only successful deletions are counted, so a directory holding
        // two files yields 3.
        int deletedFiles = 0;
        if (directory.isDirectory()) {
            for (File child : directory.listFiles()) {
                deletedFiles += cleanAndRemoveDir(child);
            }
        }

        return directory.delete() ? deletedFiles + 1 : deletedFiles;
    }

    /**
     * Deletes all files and directories under the dir directory
     *
     * @return number of files removed
     */
    public static int cleanDir(String tag, File dir) {
        // Deletes each child tree of dir through cleanAndRemoveDir but leaves dir itself in place,
        // so the count excludes dir.
        int removedFiles = 0;
        String name = dir.getName();
        for (File directory : dir.listFiles()) {
            removedFiles += cleanAndRemoveDir(directory);
        }
        return removedFiles;
    }

    public static void compressFile(String tag, File uncompressedFile,
                                    File destinationFile,
                                    CompressionType compressionType) {
        byte[] buffer = new byte[65536];
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {

            // A stale destination is removed first so the output is written from scratch.
            if (destinationFile.exists()) {
                CLog.w(tag, "compress file found existing file name=" + destinationFile);
                destinationFile.delete();
            }

            in = new BufferedInputStream(
                    new FileInputStream(uncompressedFile));

            // Every type other than GZIP takes the bzip2 branch below, which is built with a block
            // size argument of 3.
            if (compressionType == CompressionType.GZIP) {
                out = new BufferedOutputStream(new GZIPOutputStream(
                        new FileOutputStream(destinationFile)));
            } else {
                // CBZip2OutputStream does not write the 'B' 'Z' magic bytes, so write them here
                FileOutputStream fos = new FileOutputStream(destinationFile);
                fos.write("BZ".getBytes());
                out = new BufferedOutputStream(new CBZip2OutputStream(fos, 3));
            }
            int len;

            // Copies in chunks of up to 64 KiB until read returns -1 at end of file.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }

            in.close();
            out.close();

        } catch (FileNotFoundException fe) {
            CLog.w(tag, "FileNotFoundException reading file " + uncompressedFile);
        } catch (IOException ie) {
            CLog.w(tag, new StringBuilder("IOException compressing file ")
                    .append(uncompressedFile.getName()).append(" ex=")
                    .append(ie.toString()).toString());
        } catch (Exception e) {
            CLog.w(tag, new StringBuilder("Exception compressing file ")
                    .append(uncompressedFile.getName()).append(" ex=")
                    .append(e.toString()).toString());
        } finally {
            // Runs on every path, including after an exception partway through the copy; on
            // success the streams were already closed above and are closed again here.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Logs a list of all filenames and directories in a dir
     */
    public static void dumpDirList(String tag, File directory, String info) {
        String dirList = info + ": " + getDirList(directory);
        CLog.i(tag, dirList);
    }

    /**
     * Gets the age (ms) of the oldest file in a dir
     *
     * @return age of oldest file in ms
     */
    public static long getAgeOfOldestFile(File directory) {
        // Starts at 0, so an empty directory returns 0, and a file whose modification time lies in
        // the future (negative age) never raises the result. Files modified 5000 ms and 200 ms ago
        // give 5000.
        long now = System.currentTimeMillis();
        long oldest = 0;

        for (File child : directory.listFiles()) {
            long age = now - child.lastModified();
            if (age > oldest) {
                oldest = age;
            }
        }
        return oldest;
    }

    public static String getDirList(File dir) {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();

        File[] files = dir.listFiles();
        for (File file : files) {
            long age = now - file.lastModified();
            String st = new StringBuilder("[").append(file.getName()).append(",age=").append(age).append("]").toString();
            sb.append(st);
        }
        // Returns the literal "empty" when there are no entries; otherwise entries are
        // concatenated as [name,age=ms] with no separator between them.
        return files.length > 0 ? sb.toString() : "empty";
    }

    public static int getFileCount(String tag, File dir) {
        int count = 0;
        try {
            // listFiles returns null for a non-directory or on an I/O error; the resulting
            // exception is caught and logged, and the count stays 0.
            count = dir.listFiles().length;
        } catch (Exception e) {
            CLog.w(tag, new StringBuilder("getFileCount ex=").append(e.getMessage()).toString());
        }
        return count;
    }

    /**
     * Loads a JSON object from the assets directory
     * @param context {@link Context} of the application
     * @param assetJSONFile Name of the asset(JSON file)
     * @return {@link JSONObject} from the asset file
     */
    public static JSONObject loadJSONFromAsset(Context context, String assetJSONFile) {
        // An IOException while opening or reading returns null. A JSONException during parsing is
        // printed and also ends in a null return.
        String json = null;
        try {

            InputStream is = context.getAssets().open(assetJSONFile);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static String readFileToString(String tag, File dir, String filename,
                                          CompressionType compressionType) throws IOException {
        // Locks on the dir File object, so only callers passing that same instance are serialized
        // against each other.
        synchronized (dir) {
            File file = null;

            // UNKNOWN probes in a fixed order (plain name, then .gz, then .bz2) and uses the first
            // that exists. If none exists, it logs and returns null instead of throwing. With only
            // report.bz2 present, filename report resolves to BZIP2.
            if (compressionType == CompressionType.UNKNOWN) {
                file = new File(dir, filename);
                if (file.exists()) {
                    compressionType = CompressionType.NONE;
                } else {
                    file = new File(dir, filename + ".gz");
                    if (file.exists()) {
                        compressionType = CompressionType.GZIP;
                    } else {
                        file = new File(dir, filename + ".bz2");
                        if (file.exists()) {
                            compressionType = CompressionType.BZIP2;
                        } else {
                            CLog.w(tag, "File does not exist name=" + filename);
                            return null;
                        }
                    }
                }
            } else if (compressionType == CompressionType.GZIP) {
                // Explicit types pick the suffixed name without checking that it exists; a missing
                // file makes FileInputStream throw FileNotFoundException.
                file = new File(dir, filename + ".gz");
            } else if (compressionType == CompressionType.BZIP2) {
                file = new File(dir, filename + ".bz2");
            } else if (compressionType == CompressionType.NONE) {
                file = new File(dir, filename);
            }

            InputStream inputStream = new FileInputStream(file);
            try {
                if (compressionType == CompressionType.GZIP) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                // These two bytes are the prefix that compressFile writes ahead of the
                // CBZip2OutputStream data.
                if (compressionType == CompressionType.BZIP2) {
                    inputStream.read(); // swallow
                    inputStream.read(); // the 'BZ'
                    inputStream = new CBZip2InputStream(inputStream, false);
                }

                // Decodes with the platform default charset, unlike readPlaintextFileAsString,
                // which uses UTF-8.
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        inputStream));
                StringBuffer sb = new StringBuffer();
                String line;
                // readLine strips line terminators, so lines are joined with nothing between them:
                // a, newline, b becomes ab.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            } finally {
                // Closing the outermost stream also closes the wrapped FileInputStream beneath it.
                inputStream.close();
            }
        }
    }

    public static String readPlaintextFileAsString(File f) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8));
        try {
            StringBuffer sb = new StringBuffer();
            String line;
            // As in readFileToString, line breaks are dropped from the result.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }

    public static void writeStringToPlaintextFile(File f, String text) throws IOException {
        // FileOutputStream without append truncates an existing file, so text replaces the
        // previous contents.
        OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(f), StandardCharsets.UTF_8);
        writer.write(text);
        writer.close();
    }

    /**
     * Ignores close failures so that cleanup in finally blocks cannot replace the original
     * outcome.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
