package com.talvario.drivewell.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app server's stand-in (stubs/server/app_server.py) once per test JVM on the port that the app's
 * cmt_endpoint names, and keeps its log so that tests can read the sign-in PINs it prints. The server keeps its
 * state in target/app-server-state (--state-dir), so a server that was taken down (down()) comes back with it (up()).
 */
public final class StubServer {
    public static final int PORT = 18080;
    private static final Pattern PIN = Pattern.compile("^PIN (\\S+) (\\d+)$");
    // Each test runs in a sandbox (class loader) of its own (see HostRunner), so the one server of the JVM
    // and its log are kept where every sandbox finds them: the system properties, as JDK objects.
    private static final List<String> LOG = jvmWide("stubserver.log", new ArrayList<>());
    private static final AtomicReference<Process> PROCESS = jvmWide("stubserver.process", new AtomicReference<>());
    private static final AtomicReference<File> STATE = jvmWide("stubserver.state", new AtomicReference<>());
    private static final AtomicBoolean DOWN = jvmWide("stubserver.down", new AtomicBoolean());

    private StubServer() {
    }

    @SuppressWarnings("unchecked")
    private static <T> T jvmWide(String key, T initial) {
        synchronized (System.getProperties()) {
            return (T) System.getProperties().computeIfAbsent(key, k -> initial);
        }
    }

    public static void start() throws Exception {
        synchronized (PROCESS) {
            if (!DOWN.get() && (PROCESS.get() == null || !PROCESS.get().isAlive())) launch();
        }
    }

    /**
     * Takes the server down as a server that is down is: its port refuses connections, and start() leaves it
     * so, until up() starts it again with the state it kept.
     */
    public static void down() throws InterruptedException {
        synchronized (PROCESS) {
            DOWN.set(true);
            if (PROCESS.get() != null) {
                PROCESS.get().destroy();
                PROCESS.get().waitFor();
            }
        }
    }

    public static void up() throws Exception {
        synchronized (PROCESS) {
            DOWN.set(false);
            start();
        }
    }

    /** The URL of a path on the server stand-in, as the app's cmt_endpoint reaches it. */
    public static String url(String path) {
        return "http://127.0.0.1:" + PORT + path;
    }

    private static void launch() throws Exception {
        File script = new File("stubs/server/app_server.py").getAbsoluteFile();
        if (STATE.get() == null) {
            // a new JVM's server starts empty: the folder is cleared when the first server starts
            java.nio.file.Path state = new File("target/app-server-state").getAbsoluteFile().toPath();
            if (java.nio.file.Files.exists(state)) {
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(state)) {
                    files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
            STATE.set(state.toFile());
        }
        Process process = new ProcessBuilder("python3", script.getPath(), "--port", String.valueOf(PORT),
                "--state-dir", STATE.get().getPath()).redirectErrorStream(true).start();
        PROCESS.set(process);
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

    /** The number of log lines so far; pass it to {@link #since} to see only what came after. */
    public static int mark() {
        synchronized (LOG) {
            return LOG.size();
        }
    }

    /** The requests ("METHOD /path?query STATUS") the server logged after the mark that start with the prefix. */
    public static List<String> since(int mark, String prefix) {
        List<String> hits = new ArrayList<>();
        synchronized (LOG) {
            for (String line : LOG.subList(Math.min(mark, LOG.size()), LOG.size())) {
                if (line.startsWith(prefix)) hits.add(line);
            }
        }
        return hits;
    }

    /**
     * Sets up an account as the policy back office does before its first sign-in (the stand-in's
     * POST /backoffice/accounts): {mobile, profile:{tag_user, ...}, vehicles:[{...}]}. Returns the answer.
     */
    public static String backOffice(String json) throws Exception {
        return backOffice("/backoffice/accounts", json);
    }

    /** Another of the back office's settings, e.g. the version the store lists (/backoffice/store {id, version}). */
    public static String backOffice(String path, String json) throws Exception {
        start();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(url(path)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (java.util.Scanner in = new java.util.Scanner(
                c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
            String body = in.useDelimiter("\\A").hasNext() ? in.next() : "";
            if (c.getResponseCode() >= 400) throw new IllegalStateException("back office: " + body);
            return body;
        }
    }

    /** What the server holds for the account of this mobile number (GET /backoffice/accounts?mobile=). */
    public static String account(String mobile) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:" + PORT + "/backoffice/accounts?mobile=" + mobile).openConnection();
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    /** Moves the server's clock on with the device's (see DeviceHost.pass). */
    public static synchronized void advance(long millis) throws java.io.IOException {
        PROCESS.get().getOutputStream().write(("ADVANCE " + millis + "\n").getBytes(StandardCharsets.UTF_8));
        PROCESS.get().getOutputStream().flush();
    }

    public static String log() {
        synchronized (LOG) {
            return String.join("\n", LOG);
        }
    }
}
