/*
 * Streams a file to the app server with an HTTP POST and returns the open connection, so the
 * caller reads the reply and disconnects. The user id, session id and configuration are read once
 * at construction, so a session change afterwards is not seen by an existing instance.
 * doPostToDefaultEndpoint builds the URL from the configured endpoint. doPost opens the
 * connection, applies identity, content and optional AWS token headers, and copies the file in 64
 * KB chunks.
 */
package com.talvario.sdk;

import com.talvario.sdk.crypto.SecretsProvider;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppServerUploader {

    public final Configuration configuration;
    public final String userId;
    public final String sessionId;

    public AppServerUploader(CoreEnv env) {
        SecretsProvider secretsProvider = env.getSecretsProvider();
        this.userId = secretsProvider.getUserSecret();
        this.sessionId = secretsProvider.getSessionId();
        this.configuration = env.getConfiguration();
    }

    /**
     * The version header here carries only the app version, and the user and session headers are
     * added only when those values are non-null.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        final HttpURLConnection conn;

        conn = (HttpURLConnection)url.openConnection();

        conn.setRequestProperty("X-Cmt-Api-Key", configuration.getApiKey());
        conn.setRequestProperty("X-Cmt-Deviceid", configuration.getDeviceID());
        conn.setRequestProperty("X-Cmt-Version", configuration.getAppVersion());
        if (userId != null) {
            conn.setRequestProperty("X-Cmt-Userid", userId);
        }
        if (sessionId != null) {
            conn.setRequestProperty("X-Cmt-Session-id", sessionId);
        }
        return conn;
    }

    /**
     * If writing fails, the connection is disconnected before the exception is rethrown.
     */
    public HttpURLConnection doPost(URL url, File file, String contentType, boolean attachAwsTokens) throws IOException {
        HttpURLConnection conn = openConnection(url);
        applyRequestHeaders(conn, file, contentType, attachAwsTokens);

        final OutputStream out;
        FileInputStream in;
        int n;
        final int BUFFER_SIZE = 64*1024;
        byte[] buf = new byte[BUFFER_SIZE];
        try {
            out = conn.getOutputStream();
            try {
                in = new FileInputStream(file);
                try {
                    // The loop ends when read returns -1 at end of file; the input stream is
                    // closed before the output stream.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf,0,n);
                    }
                } finally {
                    in.close();
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }
        return conn;
    }

    public HttpURLConnection doPostToDefaultEndpoint(String path, File file, String contentType, boolean attachAwsTokens) throws IOException {
        String endpoint = configuration.getEndpoint();
        // Applies the same double-slash collapse as AppServerTask.makeRequest, so both build URLs
        // the same way.
        String fullPath = (endpoint + path).replace("com//", "com/").replace("//mobile/v3", "/mobile/v3");
        URL url = new URL(fullPath);
        return doPost(url, file, contentType, attachAwsTokens);
    }

    private void applyRequestHeaders(HttpURLConnection conn, File file, String contentType, boolean attachAwsTokens) {
        conn.setDoOutput(true);
        // The file length is read before copying starts, so the file must not change size while it
        // is being sent.
        conn.setFixedLengthStreamingMode((int)file.length());
        conn.setRequestProperty("Content-Type", contentType);

        AwsTokens awsTokens = AwsTokens.get();
        // AWS token headers are added only when the caller asks for them and tokens are stored.
        if (attachAwsTokens && awsTokens != null) {
            conn.setRequestProperty("X-Cmt-Aws-Access-Key", awsTokens.accessKey);
            conn.setRequestProperty("X-Cmt-Aws-Secret-Key", awsTokens.secretKey);
            conn.setRequestProperty("X-Cmt-Aws-Session-Token", awsTokens.sessionToken);
        }

        // set the content encoding for compressed files from the file extension
        String[] pieces = file.getName().split("[.]");
        if (pieces.length > 0) {
            if (pieces[pieces.length-1].equals("gz")) {
                conn.setRequestProperty("Content-Encoding", "gzip");
            } else if (pieces[pieces.length-1].equals("bz2")) {
                conn.setRequestProperty("Content-Encoding", "bzip2");
            }
        }
    }
}
