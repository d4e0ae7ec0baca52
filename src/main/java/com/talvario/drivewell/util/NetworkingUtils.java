/*
 * Sends a GET to the configured endpoint with the API key, device id and app version headers. It
 * returns only the response header map, or null if any exception occurs.
 */
package com.talvario.drivewell.util;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Configuration;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class NetworkingUtils {

  public static final String TAG = NetworkingUtils.class.getSimpleName();
  
  public static final String cmtApiKey = "X-Cmt-Api-Key";
  public static final String cmtDeviceId = "X-Cmt-Deviceid";
  public static final String cmtVersion = "X-Cmt-Version";
    
  public static Map<String, List<String>> retrieveResponseHeadersOfGetCall(String endpointPath, Configuration configuration) {
    HttpURLConnection conn = null;
    try {
      // endpointPath is appended directly, with no separator added, so it must fit the endpoint
      // string.
      URL url = new URL(configuration.getEndpoint() + endpointPath);
      conn =
                (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");

      conn.setRequestProperty(cmtApiKey, configuration.getApiKey());
      conn.setRequestProperty(cmtDeviceId, configuration.getDeviceID());
      conn.setRequestProperty(cmtVersion, configuration.getAppVersion());
      // Reading the header fields is what performs the request.
      return conn.getHeaderFields();
    } catch (Exception e) {
      CLog.e(TAG, "Unexpected error occurred during this GET API call: " + endpointPath, e);
      return null;
    } finally {
      // The connection is closed after the headers are returned or after an error.
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

}
