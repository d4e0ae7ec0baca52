package com.talvario.drivewell.jobs;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.MoreFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.sdk.AppConfiguration;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 60, 61 and 62: device logs go to the log sink the server configured, the server's clock is kept,
 * and analytics events reach the analytics stand-ins and the device log.
 */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class DiagnosticsJobTest {

    @Test
    public void deviceLogsAreUploadedFromTheMoreMenu() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5558000501");
        openMoreTab(dwApp);
        MenuItem upload = ((Toolbar) dwApp.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_upload_device_logs);
        assertTrue(upload.isVisible());

        App.waitFor("the dashboard's analytics event", () -> deviceLog(dwApp).contains("screen cmt_overview appeared"));
        int mark = StubServer.mark();
        shadowOf(dwApp).clickMenuItem(R.id.menu_upload_device_logs);
        // the log sink gets this session's log (the dashboard's analytics event is in it)
        String deviceId = AppConfiguration.getConfiguration(dwApp).getDeviceID();
        App.waitFor("the log upload", () -> uploadedLogs(mark, deviceId).contains("screen cmt_overview appeared"));
    }

    @Test
    public void serverTimeIsTakenWhenTheAppStops() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5558000502");
        int mark = StubServer.mark();
        long before = System.currentTimeMillis();
        App.controller(dwApp).pause().stop();
        App.waitFor("get_time", () -> !StubServer.since(mark, "GET /mobile/v3/get_time").isEmpty());
        App.waitFor("the server time", () -> AppPrefs.get(dwApp).getLong("SERVER_TIMESTAMP", 0L) != 0L);
        long serverTime = AppPrefs.get(dwApp).getLong("SERVER_TIMESTAMP", 0L);
        assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis());
    }

    @Test
    public void analyticsReachTheStandIns() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5558000503");
        // Crashlytics (stand-in) knows the device and who is signed in
        String userId = String.valueOf(com.talvario.sdk.UserManager.get(dwApp).getUserID());
        assertTrue(logged("FirebaseCrashlytics", "user id " + userId));
        assertTrue(logged("FirebaseCrashlytics", "custom key cmt_device_id=" + AppConfiguration.getConfiguration(dwApp).getDeviceID()));
        // each screen shown and left is an analytics event, kept in the device log
        openTab(dwApp, 1);
        App.waitFor("the trips screen events", () -> deviceLog(dwApp).contains("screen cmt_overview disappeared")
                && deviceLog(dwApp).contains("screen cmt_triplist appeared"));
    }

    /** The device log being written (CLog's current file). */
    private static String deviceLog(FragmentActivity dwApp) throws Exception {
        java.io.File file = new java.io.File(dwApp.getDir("logs", android.content.Context.MODE_PRIVATE), "clog");
        return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void openMoreTab(FragmentActivity dwApp) throws Exception {
        TabLayout tabs = (TabLayout) App.view(App.waitForFragment(dwApp, TabFragment.class), R.id.tabs);
        openTab(dwApp, tabs.getTabCount() - 1);
        App.waitForFragment(dwApp, MoreFragment.class);
        App.idle();
    }

    private static void openTab(FragmentActivity dwApp, int index) throws Exception {
        TabLayout tabs = (TabLayout) App.view(App.waitForFragment(dwApp, TabFragment.class), R.id.tabs);
        tabs.getTabAt(index).view.performClick();
        App.idle();
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    /** The device logs the stand-in received after the mark. */
    private static String uploadedLogs(int mark, String deviceId) throws Exception {
        StringBuilder all = new StringBuilder();
        for (String request : StubServer.since(mark, "POST /VTrack/log?prefix=clog")) {
            all.append(uploadedLog("clog_" + deviceId + "_clog_" + request.replaceAll(".*timestamp=(\\d+).*", "$1") + ".txt"));
        }
        return all.toString();
    }

    /** The stored upload, as the stand-in serves it, unpacked (device logs are sent bzip2'd). */
    private static String uploadedLog(String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/files/" + name).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream raw = c.getInputStream()) {
            // CBZip2InputStream expects the stream after the "BZ" magic
            assertEquals('B', raw.read());
            assertEquals('Z', raw.read());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = new CBZip2InputStream(raw);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
