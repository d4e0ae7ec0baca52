package com.talvario.drivewell.jobs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talvario.drivewell.app.configuration.FetchClientConfigService;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.sdk.InternalConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3, 4 and 5: the UI configuration, the SDK configuration and the server content are fetched in the
 * background by the app's workers, and what they fetched is what the app then uses.
 */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class ConfigJobTest {

    @Test
    public void uiConfigIsRefreshedByItsWorker() throws Exception {
        int mark = StubServer.mark();
        FragmentActivity app = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        // a first start has no stored company config: the worker is due at once
        WorkManager workManager = WorkManager.getInstance(app);
        App.waitFor("the config worker", () -> state(workManager, FetchClientConfigService.ONE_SHORT_JOB_NAME) == WorkInfo.State.SUCCEEDED);
        // the splash screen's own fetch, the worker's, and the first of the periodic ones
        App.waitFor("the periodic fetch", () -> StubServer.since(mark, "GET /mobile/v3/get_mobile_ui_config").size() == 3);
        assertEquals(WorkInfo.State.ENQUEUED, state(workManager, FetchClientConfigService.REPEATING_JOB_NAME));
    }

    @Test
    public void sdkConfigIsFetchedAndApplied() throws Exception {
        int mark = StubServer.mark();
        FragmentActivity app = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.waitFor("get_config", () -> !StubServer.since(mark, "GET /mobile/v3/get_config?").isEmpty());
        String request = StubServer.since(mark, "GET /mobile/v3/get_config?").get(0);
        assertTrue(request, request.contains("config_version=1") && request.contains("hardware_model=robolectric"));
        // the SDK now works with the server's settings (defaults: no token, uploads straight to S3)
        InternalConfiguration sdk = InternalConfiguration.get(app);
        App.waitFor("the server's aws_token", () -> "standin".equals(sdk.getAwsToken()));
        assertTrue(sdk.onlyUploadViaProxy());
    }

    @Test
    public void serverContentIsRefreshedAfterSignIn() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        int mark = StubServer.mark();
        App.signIn(dwApp, "5558000201");
        // the refresh worker fetches the texts and the signed-in user's target views
        App.waitFor("target views", () -> !StubServer.since(mark, "GET /mobile/v3/get_target_view_contents").isEmpty());
        String user = ((com.talvario.drivewell.app.DwApp) dwApp).mProfile.username;

        App.controller(dwApp).pause().stop().destroy();
        FragmentActivity linked = (FragmentActivity) App.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("driveright://open?view=TARGET_VIEW_WELCOME")).setClassName(dwApp, dwApp.getClass().getName()));
        // (the host has no Play services, so their error dialog may show too)
        WebView[] page = new WebView[1];
        App.waitFor("the target view", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && (page[0] = find(d.getWindow().getDecorView(), WebView.class)) != null));
        assertTrue(shadowOf(page[0]).getLastLoadDataWithBaseURL().data.contains("Welcome, " + user));
    }

    private static WorkInfo.State state(WorkManager workManager, String uniqueName) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(uniqueName).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T hit = find(((ViewGroup) root).getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
