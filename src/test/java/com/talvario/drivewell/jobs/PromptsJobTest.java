package com.talvario.drivewell.jobs;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.ContactUsByEmailFragment;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.UpdateChecker;
import com.talvario.drivewell.managers.AppExperienceManager;
import com.talvario.drivewell.testing.App;
import com.talvario.drivewell.testing.HostRunner;
import com.talvario.drivewell.testing.StubServer;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 58: the app-experience prompt (AppExperienceManager) appears on the dashboard once the counters the
 * company config names are reached (here: the third time the driver comes back to the app), and its answers
 * lead on to feedback. The update notice: the app's store page (the server stand-in's) lists a newer version.
 */
@RunWith(HostRunner.class)
@LazyApplication(LazyLoad.ON)
public class PromptsJobTest {

    @Test
    public void experiencePromptAppearsOnTheThirdReturn() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5558000601");
        for (int visit = 1; visit <= 2; visit++) {
            leaveAndComeBack(dwApp);
            assertNull("prompt after " + visit + " returns", prompt(dwApp));
        }
        leaveAndComeBack(dwApp);
        App.waitFor("the experience prompt", () -> prompt(dwApp) != null);

        // an unhappy face asks for feedback, which goes to the email form
        Dialog faces = prompt(dwApp).getDialog();
        faces.findViewById(R.id.ratingOptionOne).performClick(); // happy face on the right (R.bool.happy_face_left)
        App.waitFor("the feedback question", () -> dialog(dwApp, "FeedbackDialog") != null);
        dialog(dwApp, "FeedbackDialog").getDialog().findViewById(R.id.positive).performClick();
        App.waitForFragment(dwApp, ContactUsByEmailFragment.class);

        // shown once: the next return brings no prompt
        leaveAndComeBack(dwApp);
        assertNull(prompt(dwApp));
    }

    /** Job 58: the prompt shows at most max_times_to_show (3) times, even 30 days after the last show. */
    @Test
    public void experiencePromptStopsAfterTheConfiguredMaximum() throws Exception {
        FragmentActivity dwApp = (FragmentActivity) App.launch(10, App.PERMISSIONS);
        App.signIn(dwApp, "5558000602");
        AppPrefs.get(dwApp).edit()
                .putInt(AppExperienceManager.RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD, 3)
                .putString(AppExperienceManager.RATING_DIALOG_SHOWN_DATE_IN_DASHBOARD,
                        String.valueOf(new DateTime().minusDays(31)))
                .apply();
        for (int visit = 1; visit <= 3; visit++) {
            leaveAndComeBack(dwApp);
            assertNull("prompt after " + visit + " returns", prompt(dwApp));
        }
    }

    /** Job 58, the update notice: the store lists a newer version than the installed 1.0; opening the app posts it. */
    @Test
    public void newerVersionInTheStorePostsTheUpdateNotice() throws Exception {
        StubServer.backOffice("/backoffice/store", "{\"id\":\"com.talvario.enterprise.driveright\",\"version\":\"1.1\"}");
        DwApp dwApp = (DwApp) App.launch(10, App.PERMISSIONS);
        App.waitFor("the update notice", () -> updateNotice(dwApp) != null);
        assertEquals("Update available", updateNotice(dwApp).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new version of DriveRight is available: 1.1",
                updateNotice(dwApp).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The store listing the installed version: the check reads the page and posts nothing. */
    @Test
    public void sameVersionInTheStorePostsNoNotice() throws Exception {
        StubServer.backOffice("/backoffice/store", "{\"id\":\"com.talvario.enterprise.driveright\",\"version\":\"1.0\"}");
        int mark = StubServer.mark();
        DwApp dwApp = (DwApp) App.launch(10, App.PERMISSIONS);
        App.waitFor("the store page", () -> !StubServer.since(mark, "GET /store/details").isEmpty());
        App.waitFor("the end of the check", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> UpdateChecker.TAG.equals(t.getName())));
        App.idle();
        assertNull(updateNotice(dwApp));
    }

    private static Notification updateNotice(DwApp dwApp) {
        return shadowOf((NotificationManager) dwApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(dwApp.UPDATE_NOTIFICATION);
    }

    private static void leaveAndComeBack(FragmentActivity dwApp) throws Exception {
        ActivityController<?> controller = App.controller(dwApp);
        controller.pause().stop();
        App.idle();
        controller.restart().resume();
        for (int i = 0; i < 50; i++) App.idle();
    }

    private static DialogFragment prompt(FragmentActivity dwApp) {
        return dialog(dwApp, "AppExperienceDialog");
    }

    private static DialogFragment dialog(FragmentActivity dwApp, String tag) {
        DialogFragment d = (DialogFragment) dwApp.getSupportFragmentManager().findFragmentByTag(tag);
        return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
    }
}
