package com.talvario.drivewell.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;
import com.talvario.drivewell.testing.Trips;
import com.talvario.sdk.types.ProcessedTripSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 20-33: the dashboard cards, each with data the server stand-in computed from the driver's trips. */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class DashboardJobTest {
    private static final long DAY = 86_400_000L;

    /** Job 20: the dashboard shows the driver's score and the latest trip, which opens the trip detail. */
    @Test
    public void dashboardShowsScoreAndLatestTrip() throws Exception {
        Trips.upload("5555000020", Trips.drive("dash-1", Trips.today(), 600, 50));
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        DashboardFragment dashboard = App.signIn(dwApp, "5555000020");

        waitForText(dashboard.getView(), R.id.speedoScoreTextView, "100");
        View latest = card(dashboard, R.string.card_id_latest_trip);
        waitForText(latest, R.id.driveDistanceForDurationTextView, "5.2 mi in 10 min");
        latest.findViewById(R.id.navigate_arrow).performClick();
        android.content.Intent detail = org.robolectric.Shadows.shadowOf(dwApp).getNextStartedActivity();
        assertEquals("dash-1", ((ProcessedTripSummary) detail.getParcelableExtra("processedTripSummary")).driveId);
    }

    // ------------------------------------------------------------------ helpers

    private static View card(DashboardFragment dashboard, int cardId) {
        return dashboard.getCardManager(cardId).getCardView();
    }

    private static void waitForText(View root, int id, String expected) throws Exception {
        App.waitFor(expected, () -> expected.equals(((TextView) root.findViewById(id)).getText().toString()));
    }

    /** The visible view showing exactly this text, or null. */
    private static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = withText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing this text, as a finger does: the nearest clickable view takes the tap. */
    private static void tap(View root, String text) throws Exception {
        App.waitFor(text, () -> withText(root, text) != null);
        View v = withText(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static void selectTab(FragmentActivity dwApp, String title) {
        TabLayout tabs = dwApp.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
    }
}
