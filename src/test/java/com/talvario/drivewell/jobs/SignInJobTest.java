package com.talvario.drivewell.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.LoginAuthPinFragment;
import com.talvario.drivewell.app.LoginRequestPinFragment;
import com.talvario.drivewell.app.MoreFragment;
import com.talvario.drivewell.app.RegisterTermsFragment;
import com.talvario.drivewell.app.RegistrationFragment;
import com.talvario.drivewell.app.RequestAllLocationPermissionsFragment;
import com.talvario.drivewell.app.SettingsFragment;
import com.talvario.drivewell.app.SplashActivity;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.app.WelcomeFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.AppModel;
import com.talvario.sdk.util.Sp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 2, 6-9, 11-13 of jobs.md: start-up, the splash gate, Welcome, sign-in by PIN and by link,
 * registration, post-login onboarding and sign-out, each from the app's start against the server stand-in;
 * then the refusals and error answers these jobs rest on.
 */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class SignInJobTest {

    /**
     * Jobs 1, 2 and 6: DwApplication starts the SDK (handing it the server's endpoint) and the AppModel; the
     * splash loads the UI config and the marketing materials from the server and opens this flavour's DwApp,
     * which shows Welcome to a driver who is signed out.
     */
    @Test
    public void startsThroughTheSplashToTheWelcomeScreen() throws Exception {
        int mark = StubServer.mark();
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);

        DwApplication app = (DwApplication) dwApp.getApplication();
        assertTrue(app.getModel() instanceof AppModel);
        assertEquals(app.getString(R.string.cmt_endpoint), AppConfiguration.getConfiguration(app).getEndpoint());
        assertFalse(StubServer.since(mark, "GET /mobile/v3/get_mobile_ui_config").isEmpty());
        assertFalse(StubServer.since(mark, "GET /mobile/v3/get_marketing_materials 200").isEmpty());
        assertEquals(com.talvario.enterprise.driveright.DwApp.class, dwApp.getClass());
        WelcomeFragment welcome = App.waitForFragment(dwApp, WelcomeFragment.class);
        assertTrue(App.view(welcome, R.id.login).isShown());
        assertTrue(App.view(welcome, R.id.register).isShown());
    }

    /** Job 2, server down: the splash shows its config-error toast and closes, as its code says. */
    @Test
    public void splashClosesWithTheConfigErrorWhenTheServerIsDown() throws Exception {
        StubServer.down();
        try {
            Activity shown = App.launch(3, App.PERMISSIONS);
            assertTrue(shown instanceof SplashActivity);
            App.waitFor("the splash to close", shown::isFinishing);
            assertEquals(shown.getString(R.string.config_error_notification), ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.up();
        }
    }

    /**
     * Jobs 7, 8, 12 and 20: Log in, this flavour's numeric id field, the PIN the server sent; signed in, the
     * session is kept encrypted through the keystore, the user config and tips are loaded, and the dashboard
     * shows the user summary the server computed for this new driver (no trips, no score yet).
     */
    @Test
    public void signsInByPinAndReachesTheDashboard() throws Exception {
        int mark = StubServer.mark();
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5551230001");

        assertTrue(dashboard.isVisible());
        assertTrue(Sp.get(dwApp).contains("encrypted_session_id"));
        assertFalse(Sp.get(dwApp).contains("session_id"));
        TextView trips = (TextView) App.view(dashboard, R.id.scored_trips_value);
        App.waitFor("the user summary", () -> "0".contentEquals(trips.getText()));
        assertEquals("0", ((TextView) App.view(dashboard, R.id.scored_distance_value)).getText().toString());
        assertEquals(dwApp.getString(R.string.dash_streak_body_no_score),
                ((TextView) App.view(dashboard, R.id.speedoScoreTextView)).getText().toString());
        List<String> requests = StubServer.since(mark, "");
        List<String> afterLogin = requests.subList(requests.indexOf("POST /mobile/v3/login_step2 200"), requests.size());
        assertTrue(afterLogin.contains("GET /mobile/v3/get_user_summary 200"));
        assertTrue(afterLogin.stream().anyMatch(r -> r.startsWith("GET /mobile/v3/get_mobile_ui_config")));
        assertTrue(afterLogin.contains("GET /mobile/v3/get_tips 200"));
    }

    /**
     * Job 12 without location permission: after sign-in the app asks for it (the all-the-time location
     * screen), and its Continue button hands the request to Android.
     */
    @Test
    public void onboardingAsksForLocationWhenItIsNotGranted() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10);
        enterPin(dwApp, "5552000010", null);

        RequestAllLocationPermissionsFragment ask = App.waitForFragment(dwApp, RequestAllLocationPermissionsFragment.class);
        App.view(ask, R.id.gps_permission_continue).performClick();
        assertTrue(Arrays.asList(shadowOf(dwApp).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /** Job 9: the auto-login link (email and auth code) opens DwApp and signs the driver in. */
    @Test
    public void autoLoginLinkSignsIn() throws Exception {
        String email = "autologin-5552000020@example.com";
        StubServer.start();
        post("/mobile/v3/login_step1", "{\"email\":\"" + email + "\"}", null);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("driveright://autologin?email=" + email + "&auth_code=" + StubServer.pinFor(email)));

        FragmentActivity dwApp = (FragmentActivity) App.open(link, 10, App.PERMISSIONS);
        assertEquals(com.talvario.enterprise.driveright.DwApp.class, dwApp.getClass());
        assertTrue(App.waitForFragment(dwApp, DashboardFragment.class).isVisible());
        assertTrue(((DwApplication) dwApp.getApplication()).getModel().isAuthenticated());
    }

    /**
     * Job 11: Welcome, Sign up with this flavour's numeric phone field, preregister, the terms the server
     * named (TERMS_<handle_suffix> of the marketing materials), agree, register: signed in on the dashboard.
     */
    @Test
    public void registersThroughTheTermsAndIsSignedIn() throws Exception {
        int mark = StubServer.mark();
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        RegistrationFragment form = fillRegistration(dwApp, "5552000030", "driver-5552000030@example.com");
        assertEquals(InputType.TYPE_CLASS_NUMBER,
                ((EditText) App.view(form, R.id.registerPhoneEditText)).getInputType());
        App.view(form, R.id.register_button).performClick();

        RegisterTermsFragment terms = App.waitForFragment(dwApp, RegisterTermsFragment.class);
        App.waitFor("the terms", () -> shadowOf((android.webkit.WebView) App.view(terms, R.id.termsWebView))
                .getLastLoadedUrl() != null);
        assertEquals(StubServer.url("/pages/terms.html"),
                shadowOf((android.webkit.WebView) App.view(terms, R.id.termsWebView)).getLastLoadedUrl());
        App.view(terms, R.id.agreeOnTermsCheckBox).performClick();
        App.view(terms, R.id.termsContinueButton).performClick();

        assertTrue(App.waitForFragment(dwApp, DashboardFragment.class).isVisible());
        List<String> posts = StubServer.since(mark, "POST /mobile/v3/");
        assertTrue(posts.indexOf("POST /mobile/v3/preregister 200") >= 0);
        assertTrue(posts.indexOf("POST /mobile/v3/preregister 200") < posts.indexOf("POST /mobile/v3/register 200"));
    }

    /** Job 13: Settings, deregister, OK: the server deauthorizes the device and Welcome shows again. */
    @Test
    public void deregistersFromSettingsBackToWelcome() throws Exception {
        int mark = StubServer.mark();
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5552000040");

        TabFragment tabs = App.waitForFragment(dwApp, TabFragment.class);
        tabs.tabLayout.getTabAt(tabs.tabLayout.getTabCount() - 1).select();
        tapRow(App.waitForFragment(dwApp, MoreFragment.class), dwApp.getString(R.string.menu_settings));
        SettingsFragment settings = App.waitForFragment(dwApp, SettingsFragment.class);
        App.view(settings, R.id.deregisterButton).performClick();
        ((AlertDialog) App.waitForDialog("Sign out this phone?")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        App.waitForFragment(dwApp, WelcomeFragment.class);
        assertFalse(StubServer.since(mark, "POST /mobile/v3/deauthorize_device 200").isEmpty());
        assertFalse(((DwApplication) dwApp.getApplication()).getModel().isAuthenticated());
    }

    /**
     * Job 13, NOT_AUTHORIZED: the driver deregisters this phone from another one; the server's next answer to
     * this phone is NOT_AUTHORIZED, and the app signs out to Welcome.
     */
    @Test
    public void notAuthorizedAnswerSignsOut() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5552000050");

        post("/mobile/v3/login_step1", "{\"mobile\":\"15552000050\"}", null);
        String otherPhone = session(post("/mobile/v3/login_step2",
                "{\"mobile\":\"15552000050\",\"auth_code\":\"" + StubServer.pinFor("15552000050") + "\"}", null));
        post("/mobile/v3/deauthorize_device",
                "{\"device_id\":\"" + AppConfiguration.getConfiguration(dwApp).getDeviceID() + "\"}", otherPhone);

        // back on the dashboard tab, which asks for the user summary again
        TabFragment tabs = App.waitForFragment(dwApp, TabFragment.class);
        tabs.tabLayout.getTabAt(tabs.tabLayout.getTabCount() - 1).select();
        App.waitForFragment(dwApp, MoreFragment.class);
        tabs.tabLayout.getTabAt(0).select();

        App.waitForFragment(dwApp, WelcomeFragment.class);
        assertFalse(((DwApplication) dwApp.getApplication()).getModel().isAuthenticated());
    }

    /**
     * Jobs 7 and 8, refusals: Continue stays off for an empty or incomplete number and for a PIN that is not
     * four characters; a wrong PIN shows the message appserver_error_code_strings holds for the server's
     * WRONG_AUTH_CODE.
     */
    @Test
    public void refusesIncompleteInputAndShowsTheMessageForAWrongPin() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.view(App.waitForFragment(dwApp, WelcomeFragment.class), R.id.login).performClick();
        LoginRequestPinFragment requestPin = App.waitForFragment(dwApp, LoginRequestPinFragment.class);
        EditText number = (EditText) App.view(requestPin, R.id.loginEmailEditText);
        assertEquals(InputType.TYPE_CLASS_NUMBER, number.getInputType());
        assertFalse(App.view(requestPin, R.id.standardButtonLayout).isEnabled());
        number.setText("555200");
        assertFalse(App.view(requestPin, R.id.standardButtonLayout).isEnabled());

        String pin = enterPin(dwApp, "5552000060", "123");
        LoginAuthPinFragment authPin = App.waitForFragment(dwApp, LoginAuthPinFragment.class);
        assertFalse(App.view(authPin, R.id.standardButtonLayout).isEnabled());
        ((EditText) App.view(authPin, R.id.loginPinEditText)).setText(pin.equals("0000") ? "1111" : "0000");
        App.view(authPin, R.id.standardButtonLayout).performClick();

        TextView message = (TextView) App.view(authPin, R.id.errorSummaryTextView);
        App.waitFor("the error message", message::isShown);
        assertEquals(dwApp.getResources().getStringArray(R.array.appserver_error_code_strings)[5],
                message.getText().toString());
        assertFalse(((DwApplication) dwApp.getApplication()).getModel().isAuthenticated());
    }

    /**
     * Job 11, a number that already has an account: preregister answers ALREADY_REGISTERED for the mobile
     * field, and the form shows the code's message for a taken mobile number.
     */
    @Test
    public void registeringATakenNumberShowsTheMessageForIt() throws Exception {
        StubServer.start();
        post("/mobile/v3/login_step1", "{\"mobile\":\"15552000070\"}", null);
        post("/mobile/v3/login_step2",
                "{\"mobile\":\"15552000070\",\"auth_code\":\"" + StubServer.pinFor("15552000070") + "\"}", null);

        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        RegistrationFragment form = fillRegistration(dwApp, "5552000070", "other-5552000070@example.com");
        App.view(form, R.id.register_button).performClick();

        TextView message = (TextView) App.view(form, R.id.errorSummaryTextView);
        App.waitFor("the error message", message::isShown);
        assertEquals(dwApp.getResources().getStringArray(R.array.appserver_error_code_strings)[31],
                message.getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * From Welcome: Log in, the number, Continue; then the PIN the server sent, unless pinPrefix is given, in
     * which case only that is typed. Returns the PIN the server sent.
     */
    private static String enterPin(FragmentActivity dwApp, String mobile, String pinPrefix) throws Exception {
        if (App.visibleFragment(dwApp) instanceof WelcomeFragment) {
            App.view(App.visibleFragment(dwApp), R.id.login).performClick();
        }
        LoginRequestPinFragment requestPin = App.waitForFragment(dwApp, LoginRequestPinFragment.class);
        ((EditText) App.view(requestPin, R.id.loginEmailEditText)).setText(mobile);
        App.view(requestPin, R.id.standardButtonLayout).performClick();
        LoginAuthPinFragment authPin = App.waitForFragment(dwApp, LoginAuthPinFragment.class);
        String pin = StubServer.pinFor("1" + mobile);
        ((EditText) App.view(authPin, R.id.loginPinEditText)).setText(pinPrefix != null ? pinPrefix : pin);
        if (pinPrefix == null) App.view(authPin, R.id.standardButtonLayout).performClick();
        return pin;
    }

    private static RegistrationFragment fillRegistration(FragmentActivity dwApp, String mobile, String email)
            throws Exception {
        App.view(App.waitForFragment(dwApp, WelcomeFragment.class), R.id.register).performClick();
        RegistrationFragment form = App.waitForFragment(dwApp, RegistrationFragment.class);
        ((EditText) App.view(form, R.id.registerPhoneEditText)).setText(mobile);
        ((EditText) App.view(form, R.id.registerEmailEditText)).setText(email);
        return form;
    }

    /** Taps the More menu row with this title. */
    private static void tapRow(MoreFragment more, String title) {
        ListView list = (ListView) App.view(more, R.id.more_list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.contentEquals(((TextView) row.findViewById(R.id.row_name)).getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * What another phone of the driver sends the server (this test's device id "other-phone"): POSTs the JSON
     * and returns the answer's body.
     */
    private static String post(String path, String json, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.url(path)).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Cmt-Deviceid", "other-phone");
        if (session != null) c.setRequestProperty("X-Cmt-Session-id", session);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String session(String loginAnswer) {
        Matcher m = Pattern.compile("\"session_id\":\"([^\"]+)\"").matcher(loginAnswer);
        assertTrue(loginAnswer, m.find());
        return m.group(1);
    }
}
