package com.talvario.drivewell.jobs;

import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;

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
        DashboardFragment dashboard = App.signIn(dwApp, "5551230001");
        assertTrue(dashboard.isVisible());
    }
}
