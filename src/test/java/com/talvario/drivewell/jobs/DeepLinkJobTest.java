package com.talvario.drivewell.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Deep links (DwApp.handleLink): a driveright:// link opens the app at the screen it names.
 */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class DeepLinkJobTest {

    @Test
    public void openLinksShowTheirScreens() throws Exception {
        FragmentActivity current = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(current, "5558000301");
        String[] values = current.getResources().getStringArray(R.array.deepLinkPossibleVals);
        String[] tags = current.getResources().getStringArray(R.array.deepLinkTags);
        List<String> missed = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // the driver left the app and taps a link, e.g. in an email
            App.controller(current).pause().stop().destroy();
            current = (FragmentActivity) open(current, "driveright://open?view=" + values[i]);
            Class<? extends Fragment> screen = screenOf(tags[i]);
            try {
                App.waitForFragment(current, screen);
            } catch (AssertionError e) {
                missed.add(values[i] + " -> " + e.getMessage());
            }
        }
        assertEquals(new ArrayList<String>(), missed);
    }

    private static Activity open(Activity app, String link) throws Exception {
        return App.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(app, app.getClass().getName()));
    }

    /** The screen class a deep-link tag names (two tags are spelled apart from their classes). */
    @SuppressWarnings("unchecked")
    private static Class<? extends Fragment> screenOf(String tag) throws ClassNotFoundException {
        String name = "FaqFragment".equals(tag) ? "FAQFragment" : "AchiementsFragment".equals(tag) ? "AchievementsFragment" : tag;
        return (Class<? extends Fragment>) Class.forName("com.talvario.drivewell.app." + name);
    }
}
