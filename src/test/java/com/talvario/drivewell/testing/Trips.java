package com.talvario.drivewell.testing;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives a driver trips on the server stand-in without recording them here: the driver's other phone
 * signs in by PIN and uploads its tick file through the upload proxy, then notifies the server, as the
 * SDK's TickUploader and BackendDatasetNotifier do. The server scores the trips from the locations.
 * That phone signs in with the plain ten-digit number, so its PINs don't mix with the app's (which sends
 * the number with its country code).
 */
public final class Trips {
    private static final String BASE = "http://127.0.0.1:" + StubServer.PORT;
    private static final double M_PER_DEG_LAT = 111_195.0;
    private static final java.util.Map<String, String> SESSIONS = new java.util.HashMap<>();
    private static int files;

    private Trips() {
    }

    /**
     * One drive north: one location a second at the given speed (km/h); each entry of hardBrakes is a
     * second (from the start) at which the driver brakes hard to a stop and then pulls away gently.
     */
    public static String drive(String driveId, long startMs, int seconds, double kmh, int... hardBrakes) {
        StringBuilder locations = new StringBuilder();
        double lat = 42.36, v = kmh / 3.6;
        for (int s = 0; s <= seconds; s++) {
            double speed = v;
            for (int b : hardBrakes) {
                if (s > b && s <= b + 11) speed = v * (s - b - 1) / 10.0;
            }
            lat += speed / M_PER_DEG_LAT;
            if (locations.length() > 0) locations.append(',');
            locations.append(String.format(java.util.Locale.US,
                    "{\"lat\":%.7f,\"lon\":-71.06,\"sp\":%.2f,\"b\":0,\"acc\":5,\"alt\":10,\"epoch\":%d}",
                    lat, speed, startMs + s * 1000L));
        }
        return "{\"start_stop\":{\"drive_id\":\"" + driveId + "\",\"level\":\"HIGH\",\"method\":\"AUTOMATIC\",\"epoch\":"
                + startMs + "}}\n{\"location\":[" + locations + "]}\n{\"start_stop\":{\"drive_id\":\"" + driveId
                + "\",\"level\":\"LOW\",\"method\":\"AUTOMATIC\",\"epoch\":" + (startMs + seconds * 1000L) + "}}\n";
    }

    /**
     * A start time for a drive today: 15 minutes ago, but not before the day began, so that the drive
     * also falls into the current week.
     */
    public static long today() {
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 1);
        return Math.max(midnight.getTimeInMillis(), System.currentTimeMillis() - 15 * 60_000L);
    }

    /** Uploads these drives (see drive) for the driver with this mobile number. */
    public static void upload(String mobile, String... drives) throws Exception {
        String session = signIn(mobile);
        String file = (System.currentTimeMillis() / 1000 + files++) + "";
        send("/upload?filename=" + file + "&token=standin", String.join("", drives), session);
        send("/mobile/v3/notify_data_upload", "{}", session);
    }

    /** A request of the driver's other phone to the app server (e.g. a reward claimed there); its answer. */
    public static String post(String mobile, String path, String body) throws Exception {
        return send(path, body, signIn(mobile));
    }

    private static synchronized String signIn(String mobile) throws Exception {
        if (SESSIONS.containsKey(mobile)) return SESSIONS.get(mobile);
        StubServer.start();
        send("/mobile/v3/login_step1", "{\"mobile\":\"" + mobile + "\"}", null);
        String login = send("/mobile/v3/login_step2",
                "{\"mobile\":\"" + mobile + "\",\"auth_code\":\"" + StubServer.pinFor(mobile) + "\"}", null);
        Matcher m = Pattern.compile("\"session_id\":\"(\\w+)\"").matcher(login);
        if (!m.find()) throw new AssertionError("no session: " + login);
        SESSIONS.put(mobile, m.group(1));
        return m.group(1);
    }

    private static String send(String path, String body, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Cmt-Deviceid", "other-phone");
        if (session != null) c.setRequestProperty("X-Cmt-Session-id", session);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String answer = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        if (code != 200) throw new AssertionError(path + " answered " + code + ": " + answer);
        return answer;
    }
}
