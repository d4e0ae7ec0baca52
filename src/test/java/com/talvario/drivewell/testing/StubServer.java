package com.talvario.drivewell.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app server's stand-in (stubs/server/app_server.py) once per test JVM on the port that the app's
 * cmt_endpoint names, and keeps its log so that tests can read the sign-in PINs it prints.
 */
public final class StubServer {
    public static final int PORT = 18080;
    private static final Pattern PIN = Pattern.compile("^PIN (\\S+) (\\d+)$");
    private static final List<String> LOG = new ArrayList<>();
    private static Process process;

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) return;
        File script = new File("stubs/server/app_server.py").getAbsoluteFile();
        process = new ProcessBuilder("python3", script.getPath(), "--port", String.valueOf(PORT))
                .redirectErrorStream(true).start();
        CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    synchronized (LOG) {
                        LOG.add(line);
                        LOG.notifyAll();
                    }
                    if (line.startsWith("LISTENING")) listening.countDown();
                }
            } catch (Exception ignored) {
            }
        }, "stub-server-log");
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        if (!listening.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("server stand-in did not start: " + log());
        }
    }

    /** The last PIN the server printed for this email or mobile number, waiting for it up to 10 s. */
    public static String pinFor(String identifier) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        synchronized (LOG) {
            while (true) {
                for (int i = LOG.size() - 1; i >= 0; i--) {
                    Matcher m = PIN.matcher(LOG.get(i));
                    if (m.matches() && m.group(1).equalsIgnoreCase(identifier)) return m.group(2);
                }
                long left = until - System.currentTimeMillis();
                if (left <= 0) throw new IllegalStateException("no PIN for " + identifier + " in the server log:\n" + String.join("\n", LOG));
                LOG.wait(left);
            }
        }
    }

    /** Moves the server's clock on with the device's (see DeviceHost.pass). */
    public static synchronized void advance(long millis) throws java.io.IOException {
        process.getOutputStream().write(("ADVANCE " + millis + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
    }

    public static String log() {
        synchronized (LOG) {
            return String.join("\n", LOG);
        }
    }
}
