package com.talvario.drivewell.jobs;

import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.app.LoginAuthPinFragment;
import com.talvario.drivewell.app.LoginRequestPinFragment;
import com.talvario.drivewell.app.WelcomeFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class SignInJobTest {

    @Test
    public void signsInByPinAndReachesTheDashboard() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        WelcomeFragment welcome = App.waitForFragment(dwApp, WelcomeFragment.class);
        App.view(welcome, R.id.login).performClick();

        LoginRequestPinFragment requestPin = App.waitForFragment(dwApp, LoginRequestPinFragment.class);
        ((EditText) App.view(requestPin, R.id.loginEmailEditText)).setText("5551230001");
        App.view(requestPin, R.id.standardButtonLayout).performClick();

        LoginAuthPinFragment authPin = App.waitForFragment(dwApp, LoginAuthPinFragment.class);
        ((EditText) App.view(authPin, R.id.loginPinEditText)).setText(StubServer.pinFor("15551230001"));
        App.view(authPin, R.id.standardButtonLayout).performClick();

        DashboardFragment dashboard = App.waitForFragment(dwApp, DashboardFragment.class);
        assertTrue(dashboard.isVisible());
    }
}
