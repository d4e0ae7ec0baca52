package com.talvario.drivewell.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.talvario.drivewell.R;
import com.talvario.drivewell.app.TabFragment;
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
        List<String> tabs = java.util.Arrays.asList(current.getResources().getStringArray(R.array.tab_fragment_tags));
        List<String> missed = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // the driver left the app and taps a link, e.g. in an email
            App.controller(current).pause().stop().destroy();
            current = (FragmentActivity) open(current, "driveright://open?view=" + values[i]);
            Class<? extends Fragment> screen = screenOf(tags[i]);
            int tab = tabs.indexOf(tags[i]);
            FragmentActivity shown = current;
            try {
                if (tab >= 0) { // a tab: the tab bar selects it
                    TabLayout bar = (TabLayout) App.view(App.waitForFragment(shown, TabFragment.class), R.id.tabs);
                    App.waitFor(values[i] + " tab", () -> bar.getSelectedTabPosition() == tab);
                } else {
                    App.waitForFragment(shown, screen);
                }
            } catch (AssertionError e) {
                missed.add(values[i] + " -> " + e.getMessage());
            }
        }
        assertEquals(new ArrayList<String>(), missed);
    }

    @Test
    public void openLinksWaitForSignIn() throws Exception {
        FragmentActivity welcome = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.waitForFragment(welcome, com.talvario.drivewell.app.WelcomeFragment.class);
        App.controller(welcome).pause().stop().destroy();
        // signed out, a link to a screen is not followed (only auto-login links are)
        FragmentActivity linked = (FragmentActivity) open(welcome, "driveright://open?view=settings");
        App.waitForFragment(linked, com.talvario.drivewell.app.WelcomeFragment.class);
        for (int i = 0; i < 20; i++) App.idle();
        assertEquals(null, linked.getSupportFragmentManager().findFragmentByTag("SettingsFragment"));
    }

    /** A link with no authority part (driveright:open) is dropped: the signed-in driver lands on the tabs. */
    @Test
    public void linkWithoutAuthorityLeavesTheDashboard() throws Exception {
        FragmentActivity current = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(current, "5558000311");
        App.controller(current).pause().stop().destroy();
        FragmentActivity linked = (FragmentActivity) open(current, "driveright:open");
        App.waitForFragment(linked, TabFragment.class);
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
